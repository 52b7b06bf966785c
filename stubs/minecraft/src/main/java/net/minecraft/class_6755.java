// Stand-in for the host game's net.minecraft.class_6755: only what the client code names; no game logic.
package net.minecraft;

public class class_6755<T> {
    private final java.util.List<class_6760<?>> ticks;

    public class_6755(java.util.List<class_6760<?>> ticks) { this.ticks = ticks; }

    /** getQueueAsStream() */
    public java.util.stream.Stream<class_6760<?>> method_39372() { return ticks.stream(); }
}
