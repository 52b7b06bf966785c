package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import net.bravovan.velo.client.modules.rendering.NoBreakParticlesModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The <b>No Break Particles</b> module: cancels the client world's block
 * break particles ({@code method_31595}) and block mining particles
 * ({@code method_74254}), each under its own module switch. Every injection
 * is {@code require = 0}, so a missing target only disables the module.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class NoBreakParticlesMixin {

    @Inject(method = "method_31595", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$noBreak(class_2338 pos, class_2680 state, CallbackInfo ci) {
        // Cancelling at the head skips all break particles for this position and state; the block
        // change itself is handled elsewhere.
        if (NoBreakParticlesModule.hideBreak()) ci.cancel();
    }

    @Inject(method = "method_74254", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$noMining(class_2338 pos, class_2350 side, CallbackInfo ci) {
        // The mining switch is separate, so break and mining particles can be hidden on their own.
        if (NoBreakParticlesModule.hideMining()) ci.cancel();
    }

}
