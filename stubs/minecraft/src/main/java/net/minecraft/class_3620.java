// Stand-in for the host game's net.minecraft.class_3620 (MapColor): the stored RGB colour.
package net.minecraft;

public class class_3620 {
    /** color (0xRRGGBB; 0 = clear) */
    public final int field_16011;

    public class_3620(int rgb) { this.field_16011 = rgb; }
}
