/*
 * Brackets GameRenderer.processBlurEffect: SharpFrame.capture runs before the blur and
 * SharpFrame.captureBlurred after it, so each pass records the frame in that order.
 */
package net.bravovan.velo.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.bravovan.velo.client.gui.glass.SharpFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GlassBlurCaptureMixin {

    /**
     * Because of require = 0, the game still loads if processBlurEffect is absent, and then
     * neither capture runs.
     */
    @Inject(method = "processBlurEffect", at = @At("HEAD"), require = 0)
    private void velo$keepSharpFrame(CallbackInfo ci) {
        SharpFrame.capture();
    }

    /**
     * TAIL fires before the method's final return, so an early return would skip this capture.
     */
    @Inject(method = "processBlurEffect", at = @At("TAIL"), require = 0)
    private void velo$keepBlurredFrame(CallbackInfo ci) {
        SharpFrame.captureBlurred();
    }
}
