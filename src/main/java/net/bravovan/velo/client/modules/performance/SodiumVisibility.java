package net.bravovan.velo.client.modules.performance;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Frustum checks against Sodium's renderer. Point checks are answered per section and memoized for the current pass
 * in a small direct-mapped cache; a miss asks the renderer again.
 */
@Environment(EnvType.CLIENT)
public final class SodiumVisibility {
    private SodiumVisibility() {
    }

    private static final int SLOTS = 512;

    private static final long[] KEYS = new long[SLOTS];

    private static final int[] STAMPS = new int[SLOTS];

    private static final boolean[] VISIBLE = new boolean[SLOTS];

    /**
     * Starts at 1 so the zero-filled STAMPS never match before the first write.
     */
    private static int stamp = 1;

    public static void newPass() {
        // Bumping the stamp invalidates every slot at once without clearing the arrays.
        stamp++;
    }

    public static boolean pointVisible(double x, double y, double z) {
        // Floor, not truncate: -0.5 must land in section -1.
        int sx = (int) Math.floor(x) >> 4, sy = (int) Math.floor(y) >> 4, sz = (int) Math.floor(z) >> 4;
        // Pack the section coordinates into one key and hash it to a slot.
        long key = (sx & 0x3FFFFFL) << 42 | (sy & 0xFFFFFL) << 22 | (sz & 0x3FFFFFL);
        // Fibonacci hashing: the top 9 bits of the product pick one of 512 slots.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 55) & (SLOTS - 1);

        // Both the stamp and the full key must match; a colliding section simply overwrites the
        // slot.
        if (STAMPS[slot] == stamp && KEYS[slot] == key) return VISIBLE[slot];

        boolean visible = sectionVisible(sx, sy, sz);
        KEYS[slot] = key;
        STAMPS[slot] = stamp;
        VISIBLE[slot] = visible;
        return visible;
    }

    public static boolean boxVisible(double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ) {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) {
            // With no renderer or on an error, everything counts as visible, so a failure only
            // costs drawing work.
            return true;
        }

        try {
            return renderer.isBoxVisible(minX, minY, minZ, maxX, maxY, maxZ);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static boolean sectionVisible(int sx, int sy, int sz) {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) {
            return true;
        }

        try {
            // Inset the corners slightly so the box stays inside the section.
            double x0 = sx * 16.0, y0 = sy * 16.0, z0 = sz * 16.0;
            return renderer.isBoxVisible(x0 + 0.01, y0 + 0.01, z0 + 0.01, x0 + 15.99, y0 + 15.99, z0 + 15.99);
        } catch (RuntimeException e) {
            return true;
        }
    }
}
