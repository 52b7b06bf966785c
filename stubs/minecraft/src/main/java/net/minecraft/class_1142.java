// Stand-in for the host game's net.minecraft.class_1142 (MusicTracker): only what the client code names; no game logic.
package net.minecraft;

public class class_1142 {
    /** How often stop() was called. */
    public int stops;

    /** stop() */
    public void method_4859() { stops++; }
}
