package net.bravovan.velo.client.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.bravovan.velo.client.mixin.OverlayTextureAccessor;

/**
 * Repaints rows of the entity hurt overlay texture with custom tints, and writes the vanilla red
 * back when the effect is turned off.
 */
@Environment(EnvType.CLIENT)
public final class HitColorTexture {

    /** Vanilla hurt overlay colour, written back on restore. */
    private static final int VANILLA_RED = 0xB2FF0000;

    /** Stateless venue holder. */
    private HitColorTexture() {
    }

    /**
     * Paints one tint per overlay row; the tint's alpha sets the strength, capped at 230.
     *
     * @param rows   overlay texture rows to paint
     * @param colors one ARGB tint per row
     * @return true on success
     */
    public static boolean paint(int[] rows, int[] colors) {
        try {
            // Stored alpha is 255 minus the tint alpha capped at 230, so tint alpha 255 stores 25
            // and alpha 0 stores 255. The casts bind before the shift, so the result is (255 -
            // capped) << 24 OR the RGB.
            for (int i = 0; i < rows.length; i++) fillRow(rows[i], 255 - Math.min(230, colors[i] >>> 24 & 0xFF) << 24 | colors[i] & 0xFFFFFF);
            upload();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Writes the vanilla overlay red back over the first eight rows and re-uploads the texture.
     *
     * @return true on success
     */
    public static boolean restore() {
        try {
            // Only rows 0 to 7 are restored, whatever rows paint touched.
            for (int row = 0; row < 8; row++) fillRow(row, VANILLA_RED);
            upload();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static void fillRow(int row, int argb) {
        class_1043 texture =
                ((net.bravovan.velo.client.mixin.OverlayTextureAccessor)
                        net.minecraft.class_310.method_1551().field_1773.method_22975()).velo$texture();
        class_1011 image = texture.method_4525();
        // A texture with no image yet is skipped silently, and upload still runs.
        if (image == null) return;
        // Each overlay row is 16 pixels wide.
        for (int x = 0; x < 16; x++) image.method_61941(x, row, argb);
    }

    /**
     * Re-uploads the overlay texture.
     */
    private static void upload() {
        ((net.bravovan.velo.client.mixin.OverlayTextureAccessor)
                net.minecraft.class_310.method_1551().field_1773.method_22975()).velo$texture().method_4524();
    }
}
