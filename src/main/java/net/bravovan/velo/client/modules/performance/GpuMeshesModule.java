package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Keeps big item models on the graphics card instead of rebuilding them every frame.
 *
 * <p>Gate = {@link #active}, which follows the module's enabled state. Enabled by default.
 */
@Environment(EnvType.CLIENT)
public final class GpuMeshesModule extends AbstractModule {
    /**
     * Volatile so that render-thread readers see a toggle from the module system without a lock.
     * It starts true to match the module's default-enabled flag.
     */
    public static volatile boolean active = true;

    public GpuMeshesModule() {
        // The final true argument turns the module on by default, matching the initial value of
        // active.
        super("gpu-item-meshes", "GPU Item Meshes",
                "Keeps big item models (custom 3D items from server packs - in hands, on the ground, on display) on the graphics card instead of rebuilding them every frame. Much higher FPS on busy server spawns; looks the same.",
                ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, true);
    }

    @Override
    public void onEnable() {
        active = true;
    }

    @Override
    public void onDisable() {
        active = false;
    }
}
