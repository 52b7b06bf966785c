// Stand-in for the host game's net.minecraft.class_9276: only what the client code names; no game logic.
package net.minecraft;

/** BundleContentsComponent: the stacks in a bundle. */
public class class_9276 {
    private final java.util.List<class_1799> stacks;

    public class_9276(java.util.List<class_1799> stacks) { this.stacks = stacks; }

    /** iterate() */
    public Iterable<class_1799> method_59708() { return stacks; }
}
