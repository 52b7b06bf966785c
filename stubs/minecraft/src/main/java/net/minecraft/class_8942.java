// Stand-in for the host game's net.minecraft.class_8942: only what the client code names; no game logic.
package net.minecraft;

public class class_8942 {
    /** EMPTY */
    public static final class_8942 field_60348 = new class_8942();
}
