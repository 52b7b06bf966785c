// Stand-in for the host game's net.minecraft.class_2415: only what the client code names; no game logic.
package net.minecraft;

public class class_2415 {
    /** FRONT_BACK */
    public static final class_2415 field_11301 = new class_2415();
}
