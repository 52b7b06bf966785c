/*
 * Cancels the particle-taking method before it runs whenever AntiFarmLagModule.dropParticle()
 * returns true, so that particle is never added; otherwise the call continues unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops new particles when Anti Farm Lag says the particle budget is spent. require 0.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class AntiFarmLagParticleMixin {

    @Inject(method = "method_3058(Lnet/minecraft/class_703;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$budget(class_703 particle, CallbackInfo ci) {
        // The decision is asked for on each call with no state kept here, so every particle in a
        // burst is checked on its own.
        if (AntiFarmLagModule.dropParticle()) ci.cancel();
    }
}
