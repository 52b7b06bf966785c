// Stand-in for the host game's net.minecraft.class_12259: only what the client code names; no game logic.
package net.minecraft;

public class class_12259 {
    /** The entity-load mode the client code passes. */
    public static final class_12259 field_64130 = new class_12259();
}
