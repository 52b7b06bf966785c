package net.bravovan.velo.client.namestyle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The animation maths for name styles, as pure functions of time and letter position.
 *
 * <p>A style is a recipe, and every glyph separately asks "what colour am I, right now?"
 * Because the result depends only on the style, the letter and the time, the same recipe
 * always produces the same animation.
 */
@Environment(EnvType.CLIENT)
public final class NameStyleEffects {
    private NameStyleEffects() {}

    /**
     * The opaque RGB colour of letter {@code index} (0..{@code length-1}) at {@code seconds}.
     * Animation time runs at {@code speed/10}, so speed 10 is real time.
     */
    public static int color(NameStyle style, int index, int length, double seconds) {
        // For example, speed 20 at 3 seconds gives t = 6, which is double real time.
        double t = seconds * style.speed() / 10.0;
        // A one-letter name sits at position 0, which avoids dividing by zero.
        double pos = length <= 1 ? 0.0 : (double) index / (length - 1);
        if (style.reverse()) pos = 1.0 - pos;
        int[] c = style.colors();
        return switch (style.effect()) {
            case SOLID -> c[0];
            // Spread rescales the palette's travel; at 5 the palette spans the name exactly.
            case GRADIENT -> gradient(c, 0.5 + (pos - 0.5) / spreadOf(style));
            // A fixed-length ribbon of the palette sliding along the name, cycling seamlessly.
            case WAVE -> cyclic(c, frac(pos * 0.7 / spreadOf(style) - t * 0.35));
            case RAINBOW -> hsv(frac(pos * 0.6 / spreadOf(style) - t * 0.25), 0.72, 1.0);
            // This uses the raw index rather than pos, so the hue step per letter does not depend
            // on the name's length.
            case CHROMA -> hsv(frac(index * 0.085 / spreadOf(style) - t * 0.9), 0.9, 1.0);
            case PULSE -> gradient(c, 0.5 + 0.5 * Math.sin(t * 2.4 - pos * 1.3 / spreadOf(style)));
            case SHIMMER -> {
                // A bright sweep slides across the name, starting and ending off both ends.
                double width = 0.28 * spreadOf(style);
                // Center runs from -1.5·width to 1.5·width past the end, so the sweep fully enters
                // and leaves the name.
                double center = frac(t * 0.42) * (1.0 + 3.0 * width) - 1.5 * width;
                double k = Math.max(0.0, 1.0 - Math.abs(pos - center) / width);
                yield mix(gradient(c, pos), 0xFFFFFF, k * k * 0.9);
            }
            case NEON -> {
                // Broken-neon: steady light with rare dips and the odd flicker passing through.
                long slot = (long) Math.floor(t * 9.0);
                // The whole name dims for about 7% of the 1/9-second slots; the index is not part
                // of this hash.
                double brightness = hash(slot, 7) < 0.07 ? 0.3 : 1.0;
                // The per-letter flicker is capped at 0.45, so it never brightens a slot that is
                // already dim.
                if (hash(slot * 31 + index, 3) < 0.035) brightness = Math.min(brightness, 0.45);
                yield scale(gradient(c, pos), brightness);
            }
            case SPARKLE -> {
                // Every glyph owns a personal clock, so twinkles desynchronize naturally.
                double phase = t * 2.2 + hash(index, 11) * 7.0;
                long epoch = (long) Math.floor(phase);
                double k = hash(epoch * 17 + index, 5) < 0.22
                        ? Math.sin(frac(phase) * Math.PI) : 0.0;
                yield mix(gradient(c, pos), 0xFFFFFF, k * 0.95);
            }
            case FIRE -> {
                // Value noise plus a flicker, mapped onto the palette, with noisy brightness.
                double heat = noise(index * 0.9, t * 3.1) * 0.75
                        + 0.25 * (0.5 + 0.5 * Math.sin(t * 9.0 + index * 1.7));
                yield scale(gradient(c, Math.max(0.0, Math.min(1.0, heat))),
                        0.75 + 0.25 * noise(index * 2.3 + 40.0, t * 6.0));
            }
            case AURORA -> {
                // Two overlapping sine waves drifting over the colours at different rates.
                double x = 0.5
                        + 0.3 * Math.sin(pos * 2.3 / spreadOf(style) + t * 0.55)
                        + 0.2 * Math.sin(pos * 4.1 / spreadOf(style) - t * 0.33);
                yield cyclic(c, frac(x));
            }
            case STRIPES -> {
                // Hard seams: one colour fills each band.
                double band = frac(index * 0.5 / spreadOf(style) - t * 0.6);
                // The Math.min guard covers band values just below 1 that would otherwise index
                // one past the end.
                yield c[Math.min(c.length - 1, (int) (band * c.length))];
            }
            case SCANNER -> {
                // A light runs back and forth along the name.
                double head = 0.5 - 0.5 * Math.cos(t * 1.6);
                double k = Math.max(0.0, 1.0 - Math.abs(pos - head) * (2.2 + 4.0 / spreadOf(style)));
                yield mix(c[0], c.length > 1 ? c[c.length - 1] : 0xFFFFFF, k);
            }
            case HEARTBEAT -> {
                // A lub-dub toward the last colour, falling back to the first between beats.
                double beat = frac(t * 0.8);
                // Two Gaussian bumps at beat 0.1 and 0.28; the second is 70% as tall, and their
                // sum is clamped to 1.
                double k = Math.exp(-Math.pow((beat - 0.1) * 18.0, 2))
                        + 0.7 * Math.exp(-Math.pow((beat - 0.28) * 18.0, 2));
                yield mix(c[0], c.length > 1 ? c[c.length - 1] : 0xFFFFFF, Math.min(1.0, k));
            }
            case STROBE -> {
                // Hard-cut disco flashes: the whole name steps through the palette together.
                yield c[(int) Math.floor(t * 3.0) % c.length];
            }
            case LAVA -> {
                // Slow, thick blobs rising on a walking palette position.
                double heat = noise(index * 0.35 + 9.0, t * 0.8) * 0.7
                        + 0.3 * (0.5 + 0.5 * Math.sin(t * 1.3 + pos * 2.0));
                yield gradient(c, Math.max(0.0, Math.min(1.0, heat)));
            }
            case ELECTRIC -> {
                // Quiet gradient with occasional forks of white tearing across.
                int base = gradient(c, pos);
                long slot = (long) Math.floor(t * 7.0);
                if (hash(slot, 17) < 0.14) {
                    double strike = hash(slot, 23);
                    yield mix(base, 0xFFFFFF, Math.max(0.0, 1.0 - Math.abs(pos - strike) * 3.0));
                }
                yield scale(base, 0.8 + 0.2 * noise(index * 3.0, t * 12.0));
            }
            case REVEAL -> {
                // Letters switch on left to right, then the whole name darkens to start over.
                double cycle = frac(t * 0.35) * (length + 6);
                int dim = c[0];
                int lit = c.length > 1 ? c[c.length - 1] : 0xFFFFFF;
                double k = Math.max(0.0, Math.min(1.0, cycle - index));
                // Once the wipe is past the last letter, everything fades back to dim.
                yield cycle > length + 3
                        ? mix(lit, dim, (cycle - length - 3) / 3.0)
                        : mix(dim, lit, k);
            }
            case MATRIX -> {
                // Each letter rains its own drop, leaving a fading trail.
                double drop = frac(t * 0.9 + hash(index, 29));
                int bright = c[0];
                int dark = c.length > 1 ? c[c.length - 1] : scale(c[0], 0.35);
                // A white head fades into the bright colour, then into the dark trail.
                yield drop < 0.12
                        ? mix(0xFFFFFF, bright, drop / 0.12)
                        : mix(bright, dark, (drop - 0.12) / 0.88);
            }
            case DUO -> {
                // Two colours trading places, neighbouring letters in opposite phase.
                int a = c[0];
                int b = c.length > 1 ? c[1] : 0xFFFFFF;
                // Adding index·π puts neighbouring letters in opposite phase, so adjacent letters
                // always show the two colours swapped.
                double k = 0.5 + 0.5 * Math.sin(t * 2.0 + index * Math.PI);
                yield mix(a, b, k);
            }
            case GLITCH -> {
                // Mostly clean; every so often the name corrupts for a beat of time.
                int base = gradient(c, pos);
                if (!glitching(t)) yield base;
                double roll = hash((long) Math.floor(t * 30.0) * 13 + index, 9);
                // Because roll is below 0.33, roll·1000 stays under 330 and picks a palette colour
                // from a hashed value.
                yield roll < 0.33 ? c[(int) (roll * 1000) % c.length]
                        : roll < 0.45 ? 0xFFFFFF
                        : base;
            }
        };
    }

    /**
     * True while this glyph should be drawn scrambled (a momentary noise character in place of
     * the real one). Deterministic in {@code seconds}, so each frame agrees with the next.
     */
    public static boolean scrambled(NameStyle style, int index, double seconds) {
        if (style.effect() != NameStyle.Effect.GLITCH) return false;
        double t = seconds * style.speed() / 10.0;
        // This uses the same glitching(t) window as the GLITCH colour, so scrambled glyphs appear
        // only during a coloured glitch.
        return glitching(t) && hash((long) Math.floor(t * 24.0) * 7 + index, 13) < 0.16;
    }

    /** Glow adds this much light on top of the animated colour. */
    public static int glow(int rgb) {
        return mix(rgb, 0xFFFFFF, 0.15);
    }

    // -------- Building blocks --------

    /** Pattern scale: 5 is neutral, lower packs the pattern in, higher stretches it out. */
    private static double spreadOf(NameStyle style) {
        // For example, spread 1 gives about 0.30, spread 5 gives 1 and spread 9 gives about 3.32.
        return Math.pow(1.35, style.spread() - 5);
    }

    private static boolean glitching(double t) {
        return hash((long) Math.floor(t * 5.0), 21) < 0.2;
    }

    /** Colour of position {@code x} in [0,1] across {@code colors} left to right, clamped. */
    public static int gradient(int[] colors, double x) {
        if (colors.length == 1) return colors[0];
        double scaled = Math.max(0.0, Math.min(1.0, x)) * (colors.length - 1);
        // Clamping i to length-2 makes x = 1 land on the last colour with weight 1 instead of
        // indexing past the end.
        int i = Math.min(colors.length - 2, (int) scaled);
        return mix(colors[i], colors[i + 1], scaled - i);
    }

    /** Colour at {@code x} in a CYCLE: the last colour eases back into the first. */
    public static int cyclic(int[] colors, double x) {
        if (colors.length == 1) return colors[0];
        double scaled = frac(x) * colors.length;
        // The modulo guards against scaled rounding up to length when frac is just below 1.
        int i = (int) scaled % colors.length;
        return mix(colors[i], colors[(i + 1) % colors.length], scaled - Math.floor(scaled));
    }

    /** Linear blend of two opaque colours; both may carry junk alpha, never kept. */
    public static int mix(int a, int b, double k) {
        k = Math.max(0.0, Math.min(1.0, k));
        int r = (int) Math.round(((a >> 16) & 255) * (1 - k) + ((b >> 16) & 255) * k);
        int g = (int) Math.round(((a >> 8) & 255) * (1 - k) + ((b >> 8) & 255) * k);
        int bl = (int) Math.round((a & 255) * (1 - k) + (b & 255) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Brightness multiplier, clamped per channel. */
    public static int scale(int rgb, double k) {
        // Scaling truncates toward zero, and k above 1 saturates at 255 per channel.
        int r = (int) Math.min(255, ((rgb >> 16) & 255) * k);
        int g = (int) Math.min(255, ((rgb >> 8) & 255) * k);
        int b = (int) Math.min(255, (rgb & 255) * k);
        return (r << 16) | (g << 8) | b;
    }

    /** HSV to opaque RGB. {@code h,s,v} in [0,1]. */
    public static int hsv(double h, double s, double v) {
        h = frac(h) * 6.0;
        // Because frac() is below 1, sector is 0..5, and the default case handles 5.
        int sector = (int) h;
        double f = h - sector;
        double p = v * (1 - s);
        double q = v * (1 - s * f);
        double u = v * (1 - s * (1 - f));
        double r;
        double g;
        double b;
        switch (sector) {
            case 0 -> {
                r = v;
                g = u;
                b = p;
            }
            case 1 -> {
                r = q;
                g = v;
                b = p;
            }
            case 2 -> {
                r = p;
                g = v;
                b = u;
            }
            case 3 -> {
                r = p;
                g = q;
                b = v;
            }
            case 4 -> {
                r = u;
                g = p;
                b = v;
            }
            default -> {
                r = v;
                g = p;
                b = q;
            }
        }
        return ((int) Math.round(r * 255) << 16) | ((int) Math.round(g * 255) << 8) | (int) Math.round(b * 255);
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /** Deterministic pseudo-random in [0,1) from two integers. Stable across frames by design. */
    private static double hash(long n, int salt) {
        // These are 64-bit mixing constants; overflow wraps by design, and the unsigned shifts
        // keep the result non-negative.
        long x = n * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        x ^= x >>> 31;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 29;
        // The top 53 bits are mapped into [0,1), so 1.0 is never returned.
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    /** Smooth value noise in [0,1], hashed lattice with smoothstep easing between corners. */
    private static double noise(double x, double y) {
        long xi = (long) Math.floor(x);
        long yi = (long) Math.floor(y);
        double xf = x - xi;
        double yf = y - yi;
        double u = xf * xf * (3 - 2 * xf);
        double v = yf * yf * (3 - 2 * yf);
        // The lattice corners are hashed with salt 1, so noise values are independent of the other
        // hash uses.
        double a = hash(xi * 73856093L ^ yi * 19349663L, 1);
        double b = hash((xi + 1) * 73856093L ^ yi * 19349663L, 1);
        double c = hash(xi * 73856093L ^ (yi + 1) * 19349663L, 1);
        double d = hash((xi + 1) * 73856093L ^ (yi + 1) * 19349663L, 1);
        // This is a bilinear blend of the four corners using smoothstepped weights, so the result
        // stays within [0,1].
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }
}
