package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.rendering.VeloShadersModule;

/**
 * Deferred sky drawing: opt-in through {@code -Dvelo.deferredSky}, only with Turbo on
 * and Velo shaders off.
 */
@Environment(EnvType.CLIENT)
public final class DeferredSky {
    public static boolean drawing;

    private DeferredSky() {}

    public static boolean enabled() {
        // All three conditions must hold; the system property defaults to false.
        return PerformanceBoostModule.turbo && Boolean.getBoolean("velo.deferredSky")
            && !VeloShadersModule.active();
    }
}
