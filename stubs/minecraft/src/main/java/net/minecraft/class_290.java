// Stand-in for the host game's net.minecraft.class_290: only what the client code names; no game logic.
package net.minecraft;

public class class_290 {
    /** LINES, POSITION_COLOR */
    public static final class_293 field_29337 = new class_293();
    public static final class_293 field_1576 = new class_293();
}
