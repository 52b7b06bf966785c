/*
 * Exposes GPU recording entry points that do no work: record and recordDynamic return false
 * without reading their arguments, and flush and flushAll return at once. Because enabled is
 * volatile, a write from one thread is seen by reads on others.
 */
package net.bravovan.velo.client.cosmetics.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value=EnvType.CLIENT)
public final class GpuCosmetics {
    public static volatile boolean enabled = true;

    private GpuCosmetics() {
    }

    /**
     * Offers a cuboid for recording; always declines (false).
     */
    public static boolean record(Object meshIdentity, int[] quads, float[] data, float scale, float squeeze, Object type, Object pose, int light, int overlay) {
        return false;
    }

    /**
     * Declines every dynamic mesh, whatever key, version or buffers are passed.
     */
    public static boolean recordDynamic(Object key, Object version, int[] quads, int vertexCount, float[] data, int stride, int posOff, int nrmOff, float[] uv, int uvStride, int uvOff, int[] colors, int argb, Object type, Object pose, int light, int overlay) {
        return false;
    }

    public static void flush(boolean translucentPhase) {
    }

    public static void flushAll() {
    }
}
