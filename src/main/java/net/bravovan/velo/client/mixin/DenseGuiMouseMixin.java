/*
 * Scales the cursor coordinates the mouse handler returns by DenseGui's factor while DenseGui is
 * active; DenseGuiScreenMixin draws screens with the inverse scale, so both must use the same
 * factor.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Reports the cursor in the scaled GUI coordinates the dense GUI uses, so
 *  hit-tests line up with the scaled drawing. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_312.class)
public abstract class DenseGuiMouseMixin {

    /**
     * RETURN plus cancellable lets the vanilla result be read from cir and replaced.
     */
    @Inject(method = "method_68879", at = @At("RETURN"), cancellable = true)
    private void velo$denseX(net.minecraft.class_1041 window,
                             org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Double> cir) {
        // Example: with a factor of 2, a returned x of 150.0 becomes 300.0; when inactive the
        // vanilla value passes through unchanged.
        if (net.bravovan.velo.client.gui.window.DenseGui.active())
            cir.setReturnValue(cir.getReturnValue() * net.bravovan.velo.client.gui.window.DenseGui.factor());
    }

    /**
     * Same treatment for the vertical coordinate.
     */
    @Inject(method = "method_68883", at = @At("RETURN"), cancellable = true)
    private void velo$denseY(net.minecraft.class_1041 window,
                             org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Double> cir) {
        if (net.bravovan.velo.client.gui.window.DenseGui.active())
            cir.setReturnValue(cir.getReturnValue() * net.bravovan.velo.client.gui.window.DenseGui.factor());
    }
}
