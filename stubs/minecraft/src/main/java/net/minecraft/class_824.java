// Stand-in for the host game's net.minecraft.class_824: only what the client code names; no game logic.
package net.minecraft;

public class class_824 {
    /** The camera position of the frame (stored). */
    private class_243 field_63069;
}
