package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_835;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Anti Farm Lag adjust the distance value returned by the piston renderer.
 * The piston itself still works. require 0.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_835.class)
public abstract class AntiFarmLagPistonMixin {

    @Inject(method = "method_33893", at = @At("RETURN"), cancellable = true, require = 0)
    private void velo$distance(CallbackInfoReturnable<Integer> cir) {
        // Runs at RETURN so the module sees the vanilla value and may pass it through unchanged.
        cir.setReturnValue(AntiFarmLagModule.pistonDistance(cir.getReturnValueI()));
    }
}
