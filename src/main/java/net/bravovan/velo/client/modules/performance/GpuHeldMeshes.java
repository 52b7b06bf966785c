/*
 * Exposes a GPU-held mesh switch: ON is true unless the velo.gpuHeld system property is exactly
 * "false", yet supported() returns false whatever ON holds.
 */
package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * GPU-held mesh switch; {@link #supported()} currently always reports false.
 */
@Environment(EnvType.CLIENT)
public final class GpuHeldMeshes {
    public static final boolean ON =
            !"false".equals(System.getProperty("velo.gpuHeld"));

    private static final int MIN_QUADS = 48;

    private GpuHeldMeshes() {
    }

    /**
     * Has an empty body, so calling it at any time changes no state.
     */
    public static void clear() {
    }

    public static boolean supported() {
        return false;
    }

}
