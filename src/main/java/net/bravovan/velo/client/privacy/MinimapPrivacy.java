package net.bravovan.velo.client.privacy;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;

/**
 * Minimap privacy styles: "Normal" (unchanged), "Fake" (generated terrain),
 * "Blurred" (the real map, smoothed) and "Hidden" (a plain fill). Applied to
 * minimap images while coordinates are being hidden.
 */
@Environment(EnvType.CLIENT)
public final class MinimapPrivacy {
    public static final String NORMAL = "Normal";
    public static final String BLURRED = "Blurred";
    public static final String FAKE = "Fake";
    public static final String HIDDEN = "Hidden";

    /** The current minimap style. */
    public static volatile String style = BLURRED;

    /** A random world offset fixed for this launch: the Fake map is stable, but not your real one. */
    private static final int OFFSET_X = new Random().nextInt(2_000_000) - 1_000_000;
    private static final int OFFSET_Z = new Random().nextInt(2_000_000) - 1_000_000;

    private MinimapPrivacy() {
    }

    public static void apply(class_1011 image, int centerX, int centerZ) {
        apply(image, centerX, centerZ, 1);
    }

    /** Whether the current style replaces the terrain view entirely. */
    public static boolean replacesAll() {
        var s = style;
        // Both checks are needed: a Fake or Hidden style has no effect while coordinates aren't
        // being hidden.
        return AntiCoordsLeakModule.hiding() && (HIDDEN.equals(s) || FAKE.equals(s));
    }

    /**
     * Transforms the pixels in place. {@code pixelsPerBlock} is the image's
     * scale, so every cell lines up with one block.
     */
    public static void apply(class_1011 image, int centerX, int centerZ, int pixelsPerBlock) {
        if (!AntiCoordsLeakModule.hiding()) {
            return;
        }
        var s = style;
        var size = image.method_4307();
        // Clamping to at least 1 keeps the divisions below safe for zero or negative scales.
        var ppb = Math.max(1, pixelsPerBlock);
        // Half the view width in blocks. For example, size 128 at 2 pixels per block gives 32.
        var radius = size / ppb / 2;

        switch (s) {
            case HIDDEN -> {
                for (var y = 0; y < size; y++) {
                    for (var x = 0; x < size; x++) {
                        image.method_61941(x, y, 0xFF16161C);
                    }
                }
            }

            case FAKE -> {
                // A fake landscape around the offset center, drawn in
                // block-aligned cells from a grid that can be reused while the
                // viewport pans.
                var blocks = (size + ppb - 1) / ppb;
                // The grid starts at the top-left corner of the view, shifted by the launch
                // offset.
                var grid = fakeGrid(centerX - radius + OFFSET_X, centerZ - radius + OFFSET_Z, blocks);
                for (var by = 0; by * ppb < size; by++) {
                    for (var bx = 0; bx * ppb < size; bx++) {
                        var c = grid[by * blocks + bx];
                        // The bounds checks clip the last cell when the size isn't a multiple of
                        // the scale.
                        for (var j = 0; j < ppb && by * ppb + j < size; j++) {
                            for (var i = 0; i < ppb && bx * ppb + i < size; i++) {
                                image.method_61941(bx * ppb + i, by * ppb + j, c);
                            }
                        }
                    }
                }
            }

            case BLURRED -> blur(image, size, ppb);

            default -> {
            }
        }
    }

    /** Average-colored 8-block cells, smoothed by bilinear blending of the cell averages. */
    private static void blur(class_1011 image, int size, int ppb) {
        // Cells are 8 blocks wide in pixels. For example, 128 pixels at scale 1 gives 8-pixel
        // blocks and 16 cells per side.
        var block = 8 * ppb;
        var cells = (size + block - 1) / block;
        // Cell averages.
        var r = new float[cells * cells];
        var g = new float[cells * cells];
        var b = new float[cells * cells];
        var n = new int[cells * cells];
        for (var y = 0; y < size; y++) {
            for (var x = 0; x < size; x++) {
                var argb = image.method_61940(x, y);
                var c = (y / block) * cells + (x / block);
                r[c] += (argb >> 16) & 0xFF;
                g[c] += (argb >> 8) & 0xFF;
                b[c] += argb & 0xFF;
                n[c]++;
            }
        }
        for (var c = 0; c < n.length; c++) {
            // Math.max keeps an empty cell from dividing by zero.
            r[c] /= Math.max(1, n[c]);
            g[c] /= Math.max(1, n[c]);
            b[c] /= Math.max(1, n[c]);
        }
        // Per-pixel bilinear interpolation between the four nearest cell
        // averages: smooth color transitions instead of blocky rectangles.
        for (var y = 0; y < size; y++) {
            for (var x = 0; x < size; x++) {
                // The "- 0.5" centres samples on the cells. The upper clamp keeps x0 at most
                // cells-2, so x0+1 stays inside the grid. With one cell the value clamps to 0.
                var fx = Math.max(0f, Math.min(cells - 1.001f, (x + 0.5f) / block - 0.5f));
                var fy = Math.max(0f, Math.min(cells - 1.001f, (y + 0.5f) / block - 0.5f));
                var x0 = (int) fx;
                var y0 = (int) fy;
                // The index is clamped as well, for the single-cell case where both neighbours are
                // cell 0.
                var x1 = Math.min(cells - 1, x0 + 1);
                var y1 = Math.min(cells - 1, y0 + 1);
                var tx = fx - x0;
                var ty = fy - y0;
                var c00 = y0 * cells + x0;
                var c10 = y0 * cells + x1;
                var c01 = y1 * cells + x0;
                var c11 = y1 * cells + x1;
                var rr = Math.round(lerp(lerp(r[c00], r[c10], tx), lerp(r[c01], r[c11], tx), ty));
                var gg = Math.round(lerp(lerp(g[c00], g[c10], tx), lerp(g[c01], g[c11], tx), ty));
                var bb = Math.round(lerp(lerp(b[c00], b[c10], tx), lerp(b[c01], b[c11], tx), ty));
                image.method_61941(x, y, 0xFF000000 | (rr << 16) | (gg << 8) | bb);
            }
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Cached block grid for {@link #FAKE}, keyed by the viewport origin (only reused in turbo mode). */
    private static int[] cachedGrid;
    /**
     * MIN_VALUE marks that no grid has been built yet.
     */
    private static int cachedX = Integer.MIN_VALUE;
    private static int cachedZ;
    private static int cachedSize;

    /** Grid-aligned fake terrain for the viewport starting at ({@code x0},{@code z0}); in turbo mode panning reuses the overlap. */
    private static synchronized int[] fakeGrid(int x0, int z0, int blocks) {
        // Always regenerate when not in turbo.
        var old = cachedGrid;

        // Outside turbo mode the cache is ignored, so the grid is rebuilt every call.
        if (!PerformanceBoostModule.turbo) {
            old = null;
        }

        // The view is unchanged, so the whole grid is returned as it is.
        if (old != null && cachedSize == blocks && cachedX == x0 && cachedZ == z0) {
            return old;
        }

        var grid = new int[blocks * blocks];
        // Overlap can be reused only when the size is the same. A panned view copies the columns
        // it shares and generates only the new ones.
        var reuse = old != null && cachedSize == blocks;
        for (var by = 0; by < blocks; by++) {
            // These are offsets of this row and column in the old grid. Anything outside 0 to
            // blocks-1 gets generated.
            var oy = (z0 + by) - cachedZ;
            for (var bx = 0; bx < blocks; bx++) {
                var ox = (x0 + bx) - cachedX;
                grid[by * blocks + bx] = reuse && ox >= 0 && ox < blocks && oy >= 0 && oy < blocks
                        ? old[oy * blocks + ox]
                        : fakeColumn(x0 + bx, z0 + by);
            }
        }
        cachedGrid = grid;
        cachedX = x0;
        cachedZ = z0;
        cachedSize = blocks;
        return grid;
    }

    /** One fake landscape column: layered value noise picks the biome, faint grain keeps it organic. */
    private static int fakeColumn(int x, int z) {
        // The octave weights add up to 1, so h stays in [0,1].
        var h = noise(x / 64.0, z / 64.0) * 0.6 + noise(x / 23.0, z / 23.0) * 0.3 + noise(x / 7.0, z / 7.0) * 0.1;
        var forest = noise(x / 31.0 + 91.7, z / 31.0 - 13.3);
        // The grain is between -9 and +9 per channel.
        var shade = (int) ((noise(x / 3.0, z / 3.0) - 0.5) * 18);
        if (h < 0.36) {
            // Below the threshold the delta is negative, down to about -43 at h=0. rgb() clamps it
            // to the 0 to 255 range.
            return rgb(0x3F76E4, (int) ((h - 0.36) * 120)); // ocean, darker with depth
        }
        if (h < 0.39) {
            return rgb(0xD8CB8C, shade); // beach
        }
        if (forest > 0.58) {
            return rgb(0x3C6B2A, shade); // forest
        }
        return rgb(0x6FA34A, shade); // plains
    }

    private static int rgb(int base, int delta) {
        var r = Math.max(0, Math.min(255, ((base >> 16) & 0xFF) + delta));
        var g = Math.max(0, Math.min(255, ((base >> 8) & 0xFF) + delta));
        var b = Math.max(0, Math.min(255, (base & 0xFF) + delta));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Lattice value noise: hashed corner cells, smoothly interpolated in [0,1]. */
    private static double noise(double x, double z) {
        var x0 = (int) Math.floor(x);
        var z0 = (int) Math.floor(z);
        var tx = x - x0;
        var tz = z - z0;
        // A smoothstep curve removes visible creases at the lattice lines.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        var a = hash(x0, z0) + (hash(x0 + 1, z0) - hash(x0, z0)) * tx;
        var b = hash(x0, z0 + 1) + (hash(x0 + 1, z0 + 1) - hash(x0, z0 + 1)) * tx;
        return a + (b - a) * tz;
    }

    /** Integer hash -> [0,1]. */
    private static double hash(int x, int z) {
        // The maths is done in long, so the products don't overflow int before mixing.
        var h = x * 374761393L + z * 668265263L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        // The low 24 bits are scaled to [0,1], both ends included.
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / (double) 0xFFFFFF;
    }
}
