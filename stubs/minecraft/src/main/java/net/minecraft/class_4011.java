// Stand-in for the host game's net.minecraft.class_4011: only what the client code names; no game logic.
package net.minecraft;

public class class_4011 {
    /** The part done, 0..1: stored. */
    public float progress;

    /** getProgress() */
    public float method_18229() { return progress; }

    /** Whether the reload has finished: stored. */
    public boolean complete;

    /** isComplete() */
    public boolean method_18787() { return complete; }
}
