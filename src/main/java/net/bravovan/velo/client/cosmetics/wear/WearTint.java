package net.bravovan.velo.client.cosmetics.wear;

import java.util.Locale;

/**
 * Tint codes and recolouring for wearables. A tinted item ships a mask image: where it reads
 * 255 the item takes the chosen colour at full strength, where it reads 0 it keeps its own
 * texture, and in between the two blend.
 *
 * <p>The repaint keys on luminance rather than hue: it carries the item's own brightness onto
 * the chosen colour, and so keeps its shading.
 *
 * <p>A code is 0 for no tint, 1-360 for a hue, or a literal RGB colour with bit 24 ({@link #RGB}) set.
 */
public final class WearTint {

    private WearTint() {}

    /** Bit 24: the code carries literal RGB rather than a hue. */
    public static final int RGB = 0x1000000;

    /** The preset colours of the tint picker. */
    public static final int[] PRESETS = {
            0x1C1C20, 0xF2F2F2, 0x8C8C94, 0xD62E3A, 0xF07A1F,
            0xF4C21A, 0x7FD13B, 0x2E9E4F, 0x1FB5A8, 0x2F6FE0,
            0x8A46D8, 0xF06BB0, 0x7A4A2A, 0xD9A83A };

    public static final String[] PRESET_NAMES = {
            "Black", "White", "Grey", "Red", "Orange", "Yellow",
            "Lime", "Green", "Teal", "Blue", "Purple", "Pink", "Brown", "Gold" };

    /** A code carrying plain RGB (bit 24 set). */
    public static int ofRgb(int rgb) {
        return RGB | (rgb & 0xFFFFFF);
    }

    /** The 0xRRGGBB colour a code paints with, or -1 for no tint. */
    public static int rgb(int code) {
        if (code <= 0) return -1;                        // no tint
        if ((code & RGB) != 0) return code & 0xFFFFFF;  // literal colour
        // HSV with 0.85 saturation and full value.
        float h = ((Math.min(360, code) - 1)) / 60f;
        float s = 0.85f, v = 1f;
        // The % 6 keeps h from falling outside the six sectors of the switch.
        int i = (int) Math.floor(h) % 6;
        float f = h - (float) Math.floor(h);
        float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float[] c = switch (i) {
            case 0 -> new float[]{v, t, p};
            case 1 -> new float[]{q, v, p};
            case 2 -> new float[]{p, v, t};
            case 3 -> new float[]{p, q, v};
            case 4 -> new float[]{t, p, v};
            default -> new float[]{v, p, q};
        };
        return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    /** True for 0-360 or a literal 24-bit colour with only bit 24 set above it. */
    public static boolean valid(int code) {
        // Negative codes and codes over 360 without the RGB bit are invalid, as is a literal
        // colour with stray high bits.
        return (code >= 0 && code <= 360) || (code & ~0xFFFFFF) == RGB;
    }

    /** The 6-digit lowercase hex a colour crosses the wire as, or null for no tint. */
    public static String encode(int code) {
        int rgb = rgb(code);
        // Hue codes also cross as their RGB hex, so a receiver always decodes them as literal
        // colours.
        return rgb < 0 ? null : String.format(Locale.ROOT, "%06x", rgb);
    }

    /** Reads a code back: 6-digit hex text is a literal colour, other text a 1-360 hue;
     *  anything else is 0. */
    public static int decode(String text) {
        if (text == null) return 0;
        try {
            // Exactly 6 characters read as hex first, so a 6-digit decimal can't be a hue; shorter
            // text is a decimal hue.
            if (text.length() == 6) return ofRgb(Integer.parseInt(text, 16));
            int hue = Integer.parseInt(text);
            return hue >= 1 && hue <= 360 ? hue : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Recolours ARGB pixels in place toward {@code rgb}, each by its mask value (0-255);
     *  pixels with a mask value of 5 or less are left alone.
     *
     *  <p>The reference is the mask-weighted mean luminance of the masked region. Pixels darker
     *  than it scale the tint down, keeping their shade; brighter pixels are lifted toward white,
     *  keeping their highlights. Alpha is kept. */
    public static void colorize(int[] argb, int[] mask, int rgb) {
        // Mask-weighted mean luminance of the masked region.
        double sum = 0;
        double weight = 0;
        for (int i = 0; i < argb.length; i++) {
            // Mask values of 5 or less count for neither the average nor the repaint, which
            // ignores faint noise in the mask.
            if (mask[i] <= 5) continue;
            double w = mask[i] / 255.0;
            sum += lum(argb[i]) * w;
            weight += w;
        }
        // No pixel over the cutoff means nothing to recolour.
        if (weight <= 0) return;
        // A floor of 0.03 keeps a nearly black region from dividing by almost zero.
        float base = (float) Math.max(0.03, sum / weight);
        float tr = ((rgb >> 16) & 0xFF) / 255f;
        float tg = ((rgb >> 8) & 0xFF) / 255f;
        float tb = (rgb & 0xFF) / 255f;
        for (int i = 0; i < argb.length; i++) {
            if (mask[i] <= 5) continue;
            int p = argb[i];
            float ratio = lum(p) / base;
            float r, g, b;
            if (ratio <= 1f) {
                // Darker than the reference: scale the tint, keeping the shade.
                r = tr * ratio; g = tg * ratio; b = tb * ratio;
            } else {
                // Brighter than the reference: lift toward white, keeping the highlight.
                float lift = Math.min(1f, (ratio - 1f) * 0.45f);
                r = tr + (1f - tr) * lift;
                g = tg + (1f - tg) * lift;
                b = tb + (1f - tb) * lift;
            }
            float amount = mask[i] / 255f;
            float or = ((p >> 16) & 0xFF) / 255f, og = ((p >> 8) & 0xFF) / 255f, ob = (p & 0xFF) / 255f;
            // Blends between the original and the repaint by mask strength: 128 is about halfway.
            r = or + (r - or) * amount;
            g = og + (g - og) * amount;
            b = ob + (b - ob) * amount;
            argb[i] = (p & 0xFF000000) | channel(r) << 16 | channel(g) << 8 | channel(b);
        }
    }

    /** Approximate pixel luminance, 0-1. */
    private static float lum(int p) {
        return (0.30f * ((p >> 16) & 0xFF) + 0.59f * ((p >> 8) & 0xFF) + 0.11f * (p & 0xFF)) / 255f;
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
