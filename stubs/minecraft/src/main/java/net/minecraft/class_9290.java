// Stand-in for the host game's net.minecraft.class_9290: only what the client code names; no game logic.
package net.minecraft;

/** LoreComponent: the lore lines. */
public class class_9290 {
    private final java.util.List<class_2561> lines;

    public class_9290(java.util.List<class_2561> lines) { this.lines = lines; }

    /** lines() */
    public java.util.List<class_2561> comp_2400() { return lines; }
}
