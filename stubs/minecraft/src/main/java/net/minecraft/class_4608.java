// Stand-in for the host game's net.minecraft.class_4608: only what the client code names; no game logic.
package net.minecraft;

public class class_4608 {
    /** texture: the overlay image (blank in the stand-in). */
    private final class_1043 field_21013 = new class_1043(() -> "overlay", 16, 16, false);
    /** DEFAULT_UV */
    public static final int field_21444 = 10 << 16;

    /** getUv(u, hurt): the packed overlay coordinates, u scaled to 0..15 and v = 10 (7 when hurt). */
    public static int method_23624(float u, boolean hurt) { return (int) (u * 15.0F) | (hurt ? 3 : 10) << 16; }
}
