// Stand-in for the host game's net.minecraft.class_8673: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_8673 implements class_2547 {
    /** connection: stored, set by the launcher or a test. */
    protected class_2535 field_45589;
}
