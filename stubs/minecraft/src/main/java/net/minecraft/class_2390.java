// Stand-in for the host game's net.minecraft.class_2390 (DustParticleEffect): coloured dust.
package net.minecraft;

public class class_2390 implements class_2394 {
    /** The dust particle kind (DUST). */
    public static final class_2396<class_2390> TYPE = new class_2396<>();
    /** Colour 0xRRGGBB and size. */
    public final int color;
    public final float scale;

    public class_2390(int color, float scale) {
        this.color = color;
        // Stored as given, unlike the game, which clamps the size to between 0.01 and 4.
        this.scale = scale;
    }

    @Override
    public class_2396<?> method_10295() { return TYPE; }
}
