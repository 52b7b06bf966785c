package net.bravovan.velo.client.worldmap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One map region: 256x256 blocks (16x16 chunks), one colour per block column as seen from above.
 * Colour 0 marks a column never seen.
 */
@Environment(EnvType.CLIENT)
final class MapRegion {
    final int rx;
    final int rz;
    /**
     * Indexed z * 256 + x, with both in 0..255.
     */
    final int[] colors;
    /** Bumped on every change, so MapLod and MapTextures can tell a stale tile from a current one. */
    volatile int version;
    /** Changed since it was last written to disk. */
    volatile boolean dirty;

    MapRegion(int rx, int rz, int[] colors) {
        this.rx = rx;
        this.rz = rz;
        this.colors = colors;
    }

    /** Packs region (or tile) coords into one key: x in the high half, z in the low half. */
    static long key(int x, int z) {
        // Masking z stops a negative z from filling the high half with ones; without it key(0, -1)
        // would equal key(-1, -1).
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
