// Stand-in for the host game's net.minecraft.class_3730: only what the client code names; no game logic.
package net.minecraft;

public class class_3730 {
    /** LOAD */
    public static final class_3730 field_52444 = new class_3730();
}
