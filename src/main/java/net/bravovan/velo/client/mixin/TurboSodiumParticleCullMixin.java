package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.performance.SodiumVisibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-section particle culling using Sodium's section visibility. Gated
 * {@code require = 0}: if the target shape shifts it silently does nothing
 * (particles draw un-culled, never crash).
 */
@Mixin(value = QuadParticleGroup.class, priority = 1500)
public abstract class TurboSodiumParticleCullMixin {

    // Start a new visibility pass for each group's extraction.
    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0)
    private void velo$newPass(CallbackInfoReturnable<?> cir) {
        // Runs once per group extraction, before any particle is tested.
        SodiumVisibility.newPass();
    }

    // Wrap the per-particle frustum test rather than cancelling the method, so the
    // loop still runs; particles in sections Sodium reports as not visible are rejected.
    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/culling/Frustum;pointInFrustum(DDD)Z"),
            require = 0)
    private boolean velo$sectionCull(Frustum frustum, double x, double y, double z, Operation<Boolean> original) {
        // Only rejects particles. A visible section still goes through the vanilla frustum test.
        if (PerformanceBoostModule.turboParticleCull && PerformanceBoostModule.turbo && !SodiumVisibility.pointVisible(x, y, z)) {
            return false;
        }
        return original.call(frustum, x, y, z);
    }
}
