package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * GPU-resident static models switch.
 *
 * <p>Gated behind the JVM flag {@code -Dvelo.gpuModels=true}; default off.</p>
 */
@Environment(EnvType.CLIENT)
public final class GpuModelMeshes {
    /**
     * Unlike the other switches here, this one is off unless the property is exactly "true",
     * ignoring case.
     */
    public static final boolean ON = Boolean.getBoolean("velo.gpuModels");

    private GpuModelMeshes() {
    }

    /**
     * Nothing is cached yet, so this does nothing.
     */
    public static void clear() {
    }
}
