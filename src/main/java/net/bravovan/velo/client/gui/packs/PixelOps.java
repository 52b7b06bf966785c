package net.bravovan.velo.client.gui.packs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pixel work for the texture editor on packed ARGB arrays ({@code px[y * w + x]}): colour maths,
 * transforms, filters, painting and selection masks. A mask is a {@code boolean[w * h]}; a null
 * mask means the whole picture.
 */
@Environment(EnvType.CLIENT)
public final class PixelOps {

    /** How a brush stamp changes the pixels under it. */
    @Environment(EnvType.CLIENT)
    public enum Mode { PAINT, ERASE, DARKEN, LIGHTEN, DITHER }

    /** A per-pixel colour change; gets the colour and its position. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface PixelFilter {
        int apply(int argb, int x, int y);
    }

    private PixelOps() {
    }

    // ---- colour ----

    private static int a(int c) { return c >>> 24; }
    private static int r(int c) { return (c >> 16) & 0xFF; }
    private static int g(int c) { return (c >> 8) & 0xFF; }
    private static int b(int c) { return c & 0xFF; }

    private static int argb(int a, int r, int g, int b) {
        // Every channel is clamped, so callers may pass sums out of range; for example, r 290
        // becomes 255.
        return (clamp255(a) << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static float clamp01(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    /** {@code top} drawn over {@code bottom} ("source over"), with the top's alpha scaled by {@code opacity}. */
    public static int over(int bottom, int top, float opacity) {
        // The effective top alpha: an opaque top at opacity 0.5 gives 0.5. At 0 the bottom is
        // returned unchanged.
        float ta = a(top) / 255.0F * clamp01(opacity);
        if (ta <= 0.0F) return bottom;
        float ba = a(bottom) / 255.0F;
        // The result alpha: 0.5 over an opaque bottom gives 1.0, and over a clear bottom gives
        // 0.5.
        float oa = ta + ba * (1.0F - ta);
        if (oa <= 0.0F) return 0;
        // Each colour is weighted by its share of coverage, then divided by oa. Opaque red at 0.5
        // over opaque blue gives r 128 and b 128.
        int rr = Math.round((r(top) * ta + r(bottom) * ba * (1.0F - ta)) / oa);
        int gg = Math.round((g(top) * ta + g(bottom) * ba * (1.0F - ta)) / oa);
        int bb = Math.round((b(top) * ta + b(bottom) * ba * (1.0F - ta)) / oa);
        return argb(Math.round(oa * 255.0F), rr, gg, bb);
    }

    /** Channel-wise blend from {@code a} (t = 0) to {@code b} (t = 1). */
    public static int lerp(int a, int b, float t) {
        t = clamp01(t);
        // The result is rounded per channel: 0 to 255 at t 0.5 gives 128 (127.5 rounds up).
        return argb(Math.round(a(a) + (a(b) - a(a)) * t), Math.round(r(a) + (r(b) - r(a)) * t),
                Math.round(g(a) + (g(b) - g(a)) * t), Math.round(b(a) + (b(b) - b(a)) * t));
    }

    /** {hue 0-360, saturation 0-1, value 0-1}. */
    public static float[] hsv(int c) {
        float rf = r(c) / 255.0F, gf = g(c) / 255.0F, bf = b(c) / 255.0F;
        float max = Math.max(rf, Math.max(gf, bf)), min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        // Black (max 0) gets saturation 0 rather than dividing by zero.
        return new float[]{hue(rf, gf, bf, max, d), max <= 0 ? 0 : d / max, max};
    }

    /** {hue 0-360, saturation 0-1, lightness 0-1}. */
    public static float[] hsl(int c) {
        float rf = r(c) / 255.0F, gf = g(c) / 255.0F, bf = b(c) / 255.0F;
        float max = Math.max(rf, Math.max(gf, bf)), min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        float l = (max + min) / 2.0F;
        // Grey (d 0) gets saturation 0. clamp01 catches float overshoot near l 0 or 1.
        float s = d == 0 ? 0 : d / (1.0F - Math.abs(2.0F * l - 1.0F));
        return new float[]{hue(rf, gf, bf, max, d), clamp01(s), l};
    }

    private static float hue(float rf, float gf, float bf, float max, float d) {
        if (d == 0) return 0;
        float h;
        // Java's % keeps the sign, so a negative result is fixed at the end by adding 360.
        if (max == rf) h = ((gf - bf) / d) % 6.0F;
        else if (max == gf) h = (bf - rf) / d + 2.0F;
        else h = (rf - gf) / d + 4.0F;
        h *= 60.0F;
        return h < 0 ? h + 360.0F : h;
    }

    public static int fromHsv(float h, float s, float v, int alpha) {
        s = clamp01(s);
        v = clamp01(v);
        float c = v * s;
        return fromChroma(h, c, v - c, alpha);
    }

    public static int fromHsl(float h, float s, float l, int alpha) {
        s = clamp01(s);
        l = clamp01(l);
        float c = (1.0F - Math.abs(2.0F * l - 1.0F)) * s;
        return fromChroma(h, c, l - c / 2.0F, alpha);
    }

    private static int fromChroma(float h, float c, float m, int alpha) {
        // Any hue is wrapped into 0..360: -30 becomes 330, and 390 becomes 30.
        h = ((h % 360.0F) + 360.0F) % 360.0F;
        float x = c * (1.0F - Math.abs((h / 60.0F) % 2.0F - 1.0F));
        float rf, gf, bf;
        // The sector is 0 to 5. The default arm covers sector 5, hues 300 to 360.
        int sector = (int) (h / 60.0F);
        switch (sector) {
            case 0 -> { rf = c; gf = x; bf = 0; }
            case 1 -> { rf = x; gf = c; bf = 0; }
            case 2 -> { rf = 0; gf = c; bf = x; }
            case 3 -> { rf = 0; gf = x; bf = c; }
            case 4 -> { rf = x; gf = 0; bf = c; }
            default -> { rf = c; gf = 0; bf = x; }
        }
        return argb(alpha, Math.round((rf + m) * 255), Math.round((gf + m) * 255), Math.round((bf + m) * 255));
    }

    // ---- transforms ----

    /** Nearest-neighbour resize. */
    public static int[] resample(int[] src, int w, int h, int nw, int nh) {
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Source rows and columns are scaled in integers. Going from 16 to 32 wide, x 5 reads
            // 5 * 16 / 32 = 2.
            int sy = Math.min(h - 1, y * h / nh);
            for (int x = 0; x < nw; x++) out[y * nw + x] = src[sy * w + Math.min(w - 1, x * w / nw)];
        }
        return out;
    }

    /** A square picture turned a quarter clockwise. */
    public static int[] rotate(int[] px, int w) {
        int[] out = new int[px.length];
        for (int y = 0; y < w; y++) {
            // Only square pictures. (x, y) moves to (w-1-y, x); with w 4 the top-left pixel ends
            // up top-right.
            for (int x = 0; x < w; x++) out[x * w + (w - 1 - y)] = px[y * w + x];
        }
        return out;
    }

    /** The picture shifted by (dx, dy), wrapping around the edges (to check tiling). */
    public static int[] offset(int[] px, int w, int h, int dx, int dy) {
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            // floorMod handles negative shifts: dx -1 moves x 0 to w-1.
            for (int x = 0; x < w; x++) out[Math.floorMod(y + dy, h) * w + Math.floorMod(x + dx, w)] = px[y * w + x];
        }
        return out;
    }

    /** Mirrors the masked area (its bounding box) left-right or top-bottom, in place. */
    public static void flip(int[] px, int w, int h, boolean[] mask, boolean horizontal) {
        int[] box = bounds(mask, w, h);
        // Reads come from the copy, so a pixel is never read after it has been overwritten.
        int[] copy = px.clone();
        for (int y = box[1]; y <= box[3]; y++) {
            for (int x = box[0]; x <= box[2]; x++) {
                int sx = horizontal ? box[0] + box[2] - x : x;
                int sy = horizontal ? y : box[1] + box[3] - y;
                int i = y * w + x;
                // A pixel changes only when both it and its mirror are selected, so with a
                // non-rectangular mask some pixels stay as they were.
                if (in(mask, i) && in(mask, sy * w + sx)) px[i] = copy[sy * w + sx];
            }
        }
    }

    // ---- filters ----

    private static boolean in(boolean[] mask, int i) {
        return mask == null || mask[i];
    }

    /** Applies {@code f} to every masked pixel, in place. */
    public static void filter(int[] px, int w, int h, boolean[] mask, PixelFilter f) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (in(mask, i)) px[i] = f.apply(px[i], x, y);
            }
        }
    }

    /** A 3x3 box blur over the masked pixels (alpha-weighted, so clear pixels don't darken), in place. */
    public static void blur(int[] px, int w, int h, boolean[] mask) {
        // Reads come from a snapshot, so already blurred pixels don't feed their neighbours.
        int[] src = px.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!in(mask, i)) continue;
                float sa = 0, sr = 0, sg = 0, sb = 0;
                int n = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int nx = x + ox, ny = y + oy;
                        // Pixels on the border average fewer neighbours: 4 in a corner and 6 on a
                        // side.
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        int c = src[ny * w + nx];
                        float ca = a(c);
                        sa += ca;
                        sr += r(c) * ca;
                        sg += g(c) * ca;
                        sb += b(c) * ca;
                        n++;
                    }
                }
                // Colour is averaged by alpha weight and alpha by count. One opaque red pixel
                // among 8 clear ones gives red at alpha round(255 / 9) = 28. An all-clear area
                // stays 0.
                px[i] = sa == 0 ? 0 : argb(Math.round(sa / n), Math.round(sr / sa), Math.round(sg / sa), Math.round(sb / sa));
            }
        }
    }

    /**
     * Paints {@code color} on the clear masked pixels that touch an opaque one: side neighbours,
     * and with {@code diagonal} also corner neighbours.
     */
    public static void outline(int[] px, int w, int h, boolean[] mask, int color, boolean diagonal) {
        int[] src = px.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Only fully clear pixels get the outline. Tests read the copy, so new outline
                // pixels don't grow the outline further.
                if (!in(mask, i) || a(src[i]) != 0) continue;
                boolean edge = false;
                for (int oy = -1; oy <= 1 && !edge; oy++) {
                    for (int ox = -1; ox <= 1 && !edge; ox++) {
                        // Skips the pixel itself, and without diagonal also the four corner
                        // neighbours.
                        if ((ox == 0 && oy == 0) || (!diagonal && ox != 0 && oy != 0)) continue;
                        int nx = x + ox, ny = y + oy;
                        edge = nx >= 0 && ny >= 0 && nx < w && ny < h && a(src[ny * w + nx]) != 0;
                    }
                }
                if (edge) px[i] = color;
            }
        }
    }

    /** Hue shift in degrees, saturation and brightness shifts in -1..1. */
    public static PixelFilter hsb(float hueShift, float satShift, float briShift) {
        return (c, x, y) -> {
            float[] v = hsv(c);
            // fromHsv clamps saturation and value and wraps the hue, so shifts can pass the ends.
            return fromHsv(v[0] + hueShift, v[1] + satShift, v[2] + briShift, a(c));
        };
    }

    /** Recolours by lightness: every pixel takes the hue and saturation, its lightness moved by {@code light}. */
    public static PixelFilter colorize(float hue, float sat, float light) {
        return (c, x, y) -> {
            float l = (0.299F * r(c) + 0.587F * g(c) + 0.114F * b(c)) / 255.0F;
            // A positive light moves l that fraction of the way to 1, and a negative one toward 0.
            // With l 0.5, light 0.5 gives 0.75 and light -0.5 gives 0.25.
            return fromHsl(hue, sat, l + light * (light > 0 ? 1.0F - l : l), a(c));
        };
    }

    /** Pixels close to {@code from} (within {@code tolerance} 0-1) become {@code to}, keeping their alpha. */
    public static PixelFilter replace(int from, int to, float tolerance) {
        // Clear pixels are never replaced. The RGB comes from to, and the pixel keeps its own
        // alpha.
        return (c, x, y) -> a(c) != 0 && distance(c, from) <= tolerance ? (c & 0xFF000000) | (to & 0x00FFFFFF) : c;
    }

    /** Contrast -1 (flat grey) to 1 (hard). */
    public static PixelFilter contrast(float amount) {
        // The gain k is 4 at amount 1, 1 at 0, and 0 at -1, where every channel becomes 128.
        float k = amount >= 0 ? 1.0F + amount * 3.0F : 1.0F + amount;
        return (c, x, y) -> argb(a(c), Math.round((r(c) - 128) * k + 128), Math.round((g(c) - 128) * k + 128),
                Math.round((b(c) - 128) * k + 128));
    }

    /** Each channel cut to {@code levels} steps. */
    public static PixelFilter posterize(int levels) {
        // At least 2 levels, so step() never divides by zero.
        int n = Math.max(2, levels);
        return (c, x, y) -> argb(a(c), step(r(c), n), step(g(c), n), step(b(c), n));
    }

    private static int step(int v, int levels) {
        // With 4 levels, v 100 gives round(1.18) = 1, which becomes 85.
        return Math.round(Math.round(v / 255.0F * (levels - 1)) * 255.0F / (levels - 1));
    }

    /** Brightness noise up to {@code amount} (0-1), the same pattern for the same seed and position. */
    public static PixelFilter noise(float amount, long seed) {
        return (c, x, y) -> {
            // The hash depends only on the seed and position, so the pattern doesn't depend on
            // visiting order.
            long hsh = seed * 0x9E3779B97F4A7C15L + x * 0xBF58476D1CE4E5B9L + y * 0x94D049BB133111EBL;
            hsh ^= hsh >>> 31;
            hsh *= 0x9E3779B97F4A7C15L;
            hsh ^= hsh >>> 29;
            // The low 16 bits map to -1..1, scaled to ±amount * 255. All three channels get the
            // same offset.
            float n = ((hsh & 0xFFFF) / 65535.0F * 2.0F - 1.0F) * amount * 255.0F;
            int d = Math.round(n);
            return a(c) == 0 ? c : argb(a(c), r(c) + d, g(c) + d, b(c) + d);
        };
    }

    public static PixelFilter invertColors() {
        return (c, x, y) -> (c & 0xFF000000) | (~c & 0x00FFFFFF);
    }

    public static PixelFilter grayscale() {
        return (c, x, y) -> {
            int l = Math.round(0.299F * r(c) + 0.587F * g(c) + 0.114F * b(c));
            return argb(a(c), l, l, l);
        };
    }

    public static PixelFilter sepia() {
        // Sums can pass 255; argb clamps them.
        return (c, x, y) -> argb(a(c),
                Math.round(0.393F * r(c) + 0.769F * g(c) + 0.189F * b(c)),
                Math.round(0.349F * r(c) + 0.686F * g(c) + 0.168F * b(c)),
                Math.round(0.272F * r(c) + 0.534F * g(c) + 0.131F * b(c)));
    }

    /** Colour distance 0-1 over the four channels. */
    private static float distance(int c1, int c2) {
        int dr = r(c1) - r(c2), dg = g(c1) - g(c2), db = b(c1) - b(c2), da = a(c1) - a(c2);
        // The root mean square of the four channel differences over 255. Opaque black against
        // opaque white gives about 0.866; 1 is reached only when alpha differs too.
        return (float) Math.sqrt((dr * dr + dg * dg + db * db + da * da) / 4.0) / 255.0F;
    }

    // ---- painting ----

    /**
     * A brush dab centred on (x, y), {@code size} pixels across (round or square), within the
     * mask. A {@code guard} mask (when given) records touched pixels and skips them, so one
     * stroke doesn't build up over itself.
     */
    public static void stamp(int[] px, int w, int h, boolean[] mask, int x, int y, int size, boolean round, int color,
                             float opacity, Mode mode, boolean[] guard) {
        int s = Math.max(1, size);
        // The dab is centred, and even sizes lean up and left: size 4 at x 10 covers 9 to 12.
        int x0 = x - (s - 1) / 2;
        int y0 = y - (s - 1) / 2;
        float c = (s - 1) / 2.0F;
        for (int oy = 0; oy < s; oy++) {
            for (int ox = 0; ox < s; ox++) {
                // Sizes 1 and 2 are always square.
                if (round && s > 2) {
                    float dx = ox - c, dy = oy - c;
                    // Keeps offsets within radius s/2 of the centre. Size 5 drops its four corner
                    // pixels.
                    if (dx * dx + dy * dy > (s / 2.0F) * (s / 2.0F)) continue;
                }
                int px1 = x0 + ox, py1 = y0 + oy;
                if (px1 < 0 || py1 < 0 || px1 >= w || py1 >= h) continue;
                int i = py1 * w + px1;
                if (!in(mask, i)) continue;
                if (guard != null) {
                    // With a guard, each pixel is changed once per stroke even where dabs overlap.
                    if (guard[i]) continue;
                    guard[i] = true;
                }
                px[i] = apply(px[i], color, opacity, mode, px1, py1);
            }
        }
    }

    private static int apply(int under, int color, float opacity, Mode mode, int x, int y) {
        return switch (mode) {
            // Near-full opacity writes the colour outright, replacing alpha as well.
            case PAINT -> opacity >= 0.999F ? color : over(under, color, opacity);
            // Erase scales alpha down by opacity and keeps the RGB.
            case ERASE -> (Math.round(a(under) * (1.0F - clamp01(opacity))) << 24) | (under & 0x00FFFFFF);
            // Darken and lighten move 12% of the way to black or white at full opacity, keeping
            // alpha.
            case DARKEN -> lerp(under, (under & 0xFF000000), 0.12F * opacity);
            case LIGHTEN -> lerp(under, (under & 0xFF000000) | 0x00FFFFFF, 0.12F * opacity);
            // A checkerboard: only pixels where x + y is even are painted.
            case DITHER -> ((x + y) & 1) == 0 ? (opacity >= 0.999F ? color : over(under, color, opacity)) : under;
        };
    }

    /**
     * Flood fill from (x, y) with {@code color}: pixels within {@code tolerance} of the start
     * colour, connected to it or (not {@code contiguous}) anywhere, within the mask.
     */
    public static void fill(int[] px, int w, int h, boolean[] mask, int x, int y, int color, float tolerance,
                            boolean contiguous, float opacity) {
        // The area is found over the whole picture, then limited by the mask. A contiguous fill
        // can therefore connect through unselected pixels.
        boolean[] area = similar(px, w, h, x, y, tolerance, contiguous);
        for (int i = 0; i < px.length; i++) {
            if (area[i] && in(mask, i)) px[i] = opacity >= 0.999F ? color : over(px[i], color, opacity);
        }
    }

    /**
     * A linear gradient from c0 at (x0, y0) to c1 at (x1, y1) over the mask; {@code steps} > 1
     * bands it into that many flat steps.
     */
    public static void gradient(int[] px, int w, int h, boolean[] mask, int x0, int y0, int x1, int y1, int c0, int c1,
                                int steps) {
        float dx = x1 - x0, dy = y1 - y0;
        float len2 = dx * dx + dy * dy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!in(mask, i)) continue;
                // t is the pixel's position along the line, clamped, so pixels before the start
                // get c0 and pixels past the end get c1. Equal endpoints give c0 everywhere.
                float t = len2 == 0 ? 0 : clamp01(((x - x0) * dx + (y - y0) * dy) / len2);
                // With steps 3, t snaps to 0, 0.5 or 1.
                if (steps > 1) t = Math.round(t * (steps - 1)) / (float) (steps - 1);
                // Gradient colours with alpha are composited over the existing pixel.
                px[i] = over(px[i], lerp(c0, c1, t), 1.0F);
            }
        }
    }

    /** Every point of a straight line (Bresenham), ends included. */
    public static void line(int x0, int y0, int x1, int y1, BiConsumer<Integer, Integer> plot) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            plot.accept(x0, y0);
            // The end point is plotted before the loop stops, and equal points plot once.
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /** A rectangle between two corners: its outline, or (filled) every point inside. */
    public static void rect(int x0, int y0, int x1, int y1, boolean filled, BiConsumer<Integer, Integer> plot) {
        int lx = Math.min(x0, x1), hx = Math.max(x0, x1), ly = Math.min(y0, y1), hy = Math.max(y0, y1);
        for (int y = ly; y <= hy; y++) {
            for (int x = lx; x <= hx; x++) {
                if (filled || x == lx || x == hx || y == ly || y == hy) plot.accept(x, y);
            }
        }
    }

    /** An ellipse inside the box of two corners: its outline, or (filled) every point inside. */
    public static void ellipse(int x0, int y0, int x1, int y1, boolean filled, BiConsumer<Integer, Integer> plot) {
        boolean[] inside = ellipseArea(x0, y0, x1, y1);
        int lx = Math.min(x0, x1), ly = Math.min(y0, y1);
        int bw = Math.abs(x1 - x0) + 1, bh = Math.abs(y1 - y0) + 1;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                if (!inside[y * bw + x]) continue;
                // Pixels on the box border count as edge. The short circuit keeps the neighbour
                // reads inside the array.
                boolean edge = x == 0 || y == 0 || x == bw - 1 || y == bh - 1
                        || !inside[y * bw + x - 1] || !inside[y * bw + x + 1]
                        || !inside[(y - 1) * bw + x] || !inside[(y + 1) * bw + x];
                if (filled || edge) plot.accept(lx + x, ly + y);
            }
        }
    }

    private static boolean[] ellipseArea(int x0, int y0, int x1, int y1) {
        int bw = Math.abs(x1 - x0) + 1, bh = Math.abs(y1 - y0) + 1;
        boolean[] out = new boolean[bw * bh];
        float rx = bw / 2.0F, ry = bh / 2.0F;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                // Tests each pixel's centre against the unit circle, so a 1x1 box is inside.
                float nx = (x + 0.5F - rx) / rx, ny = (y + 0.5F - ry) / ry;
                out[y * bw + x] = nx * nx + ny * ny <= 1.0F;
            }
        }
        return out;
    }

    // ---- masks ----

    /** The pixels within {@code tolerance} of the colour at (x, y): connected to it, or anywhere. */
    public static boolean[] similar(int[] px, int w, int h, int x, int y, float tolerance, boolean contiguous) {
        boolean[] out = new boolean[w * h];
        // (x, y) must lie inside the picture; there is no bounds check.
        int start = px[y * w + x];
        if (!contiguous) {
            for (int i = 0; i < px.length; i++) out[i] = distance(px[i], start) <= tolerance;
            return out;
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Breadth-first over four neighbours. Each pixel is marked when queued, so it is queued at
        // most once.
        queue.add(y * w + x);
        out[y * w + x] = true;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int cx = i % w, cy = i / w;
            int[][] next = {{cx - 1, cy}, {cx + 1, cy}, {cx, cy - 1}, {cx, cy + 1}};
            for (int[] n : next) {
                if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h) continue;
                int j = n[1] * w + n[0];
                if (!out[j] && distance(px[j], start) <= tolerance) {
                    out[j] = true;
                    queue.add(j);
                }
            }
        }
        return out;
    }

    public static boolean[] rectMask(int w, int h, int x0, int y0, int x1, int y1) {
        boolean[] out = new boolean[w * h];
        rect(x0, y0, x1, y1, true, (x, y) -> {
            // Parts of the shape outside the picture are dropped.
            if (x >= 0 && y >= 0 && x < w && y < h) out[y * w + x] = true;
        });
        return out;
    }

    public static boolean[] ellipseMask(int w, int h, int x0, int y0, int x1, int y1) {
        boolean[] out = new boolean[w * h];
        ellipse(x0, y0, x1, y1, true, (x, y) -> {
            if (x >= 0 && y >= 0 && x < w && y < h) out[y * w + x] = true;
        });
        return out;
    }

    /** Pixels whose centre lies inside the polygon {@code pts} (x0, y0, x1, y1, ...), even-odd rule. */
    public static boolean[] polygonMask(int w, int h, float[] pts) {
        boolean[] out = new boolean[w * h];
        int n = pts.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float px = x + 0.5F, py = y + 0.5F;
                boolean inside = false;
                // Even-odd crossing test. The (yi > py) != (yj > py) check skips horizontal edges,
                // so the division never hits zero. Fewer than three points select nothing.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    float xi = pts[i * 2], yi = pts[i * 2 + 1], xj = pts[j * 2], yj = pts[j * 2 + 1];
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inside = !inside;
                }
                out[y * w + x] = inside;
            }
        }
        return out;
    }

    /** The other pixels; with no mask (nothing selected) everything. */
    public static boolean[] invert(boolean[] mask, int size) {
        boolean[] out = new boolean[size];
        for (int i = 0; i < size; i++) out[i] = mask == null || !mask[i];
        return out;
    }

    /** Combines a selection with a new one: 0 new, 1 add, 2 subtract, 3 intersect. */
    public static boolean[] combine(boolean[] current, boolean[] added, int op) {
        // A null current or op 0 returns a copy of the new mask. Any op other than 1 or 2 acts as
        // intersect.
        if (current == null || op == 0) return added.clone();
        boolean[] out = new boolean[added.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = switch (op) {
                case 1 -> current[i] || added[i];
                case 2 -> current[i] && !added[i];
                default -> current[i] && added[i];
            };
        }
        return out;
    }

    /** Whether the mask selects anything. */
    public static boolean any(boolean[] mask) {
        if (mask == null) return false;
        for (boolean b : mask) {
            if (b) return true;
        }
        return false;
    }

    /** {minX, minY, maxX, maxY} of the selected pixels; the whole picture without a mask or selection. */
    public static int[] bounds(boolean[] mask, int w, int h) {
        // An empty mask is treated as the whole picture, the same as null.
        if (!any(mask)) return new int[]{0, 0, w - 1, h - 1};
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!mask[y * w + x]) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        return new int[]{minX, minY, maxX, maxY};
    }

    /** Up to {@code max} opaque colours of the picture, most used first. */
    public static int[] palette(int[] px, int max) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int c : px) {
            // Alpha is forced to 255, so one RGB at different alphas counts once.
            if (a(c) != 0) counts.merge(c | 0xFF000000, 1, Integer::sum);
        }
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Most used first. The order among equal counts follows the HashMap.
        entries.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        int[] out = new int[Math.min(max, entries.size())];
        for (int i = 0; i < out.length; i++) out[i] = entries.get(i).getKey();
        return out;
    }
}
