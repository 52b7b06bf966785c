// Stand-in for the host game's net.minecraft.class_11658: only what the client code names; no game logic.
package net.minecraft;

public class class_11658 {
    /** Whether entity outlines are drawn this frame: stored. */
    public boolean field_61736;
}
