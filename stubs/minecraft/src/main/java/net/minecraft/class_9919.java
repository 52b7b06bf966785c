// Stand-in for the host game's net.minecraft.class_9919: only what the client code names; no game logic.
package net.minecraft;

public class class_9919 {
    /** maxFps: the frame-rate limit set in the options (stored; 120 by default as in the options). */
    private int field_52732 = 120;
}
