// Stand-in for the host game's net.minecraft.class_8916: only what the client code names; no game logic.
package net.minecraft;

public class class_8916 {
    /** Whether the world ticks normally: stored. */
    public boolean runsNormally = true;

    /** shouldTick() */
    public boolean method_54751() { return runsNormally; }
}
