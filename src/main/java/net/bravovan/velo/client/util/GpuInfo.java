package net.bravovan.velo.client.util;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One-line GPU description, cached once; never throws.
 */
@Environment(EnvType.CLIENT)
public final class GpuInfo {

    private static String cached;

    private GpuInfo() {
    }

    /** Renderer, backend and version, or null before the device exists. */
    public static String describe() {
        // An empty string marks an earlier failure, so null is returned without trying again.
        if (cached != null) return cached.isEmpty() ? null : cached;
        try {
            GpuDevice device = RenderSystem.tryGetDevice();
            if (device == null) return null; // not cached, so a later call retries
            // Only a full success is cached; later calls return this string directly.
            cached = device.getRenderer() + " (" + device.getBackendName()
                    + " " + device.getVersion() + ")";
        } catch (Throwable t) {
            cached = ""; // don't retry after a failure
        }
        return cached == null || cached.isEmpty() ? null : cached;
    }
}
