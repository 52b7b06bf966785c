/*
 * Intercepts each chunk-section rebuild request and lets AntiFarmLagModule decide by a code: 2
 * drops it, 1 replaces it with a non-important request issued at once, and anything else lets it
 * through. The module also gets a flusher, so it can issue held-back requests later through the
 * same path.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_761;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Anti Farm Lag hold back or merge repeated chunk-section rebuild requests. require 0.
 * Does nothing when Sodium is loaded.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class AntiFarmLagSectionMixin {

    /**
     * Read once at class load; when true, every request proceeds untouched.
     */
    @Unique private static final boolean VELO_SODIUM = FabricLoader.getInstance().isModLoaded("sodium");

    /**
     * Calling this from velo$flush reaches the real method, which re-enters velo$coalesce.
     */
    @Shadow private void method_3295(int x, int y, int z, boolean important) {}

    @Inject(method = "method_3295(IIIZ)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$coalesce(int x, int y, int z, boolean important, CallbackInfo ci) {
        if (VELO_SODIUM) return;
        // Handed over on each request, so the flusher stays bound to the current renderer.
        AntiFarmLagModule.setFlusher(this::velo$flush);
        int decision = AntiFarmLagModule.sectionDecision(x, y, z, important);
        if (decision == 2) ci.cancel();                 // drop this rebuild
        else if (decision == 1) { ci.cancel(); velo$flush(x, y, z); } // rebuild now as a non-important request
    }

    @Unique
    private void velo$flush(int x, int y, int z) {
        // The previous value is restored rather than cleared, so a nested flush keeps the outer
        // flag set.
        boolean prev = AntiFarmLagModule.flushing;
        AntiFarmLagModule.flushing = true;
        try {
            method_3295(x, y, z, false);
        } finally {
            AntiFarmLagModule.flushing = prev;
        }
    }
}
