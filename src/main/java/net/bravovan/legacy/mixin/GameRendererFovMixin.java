/*
 * Zoom: the FOV the game computes for each frame is replaced, on return, with whatever the zoom
 * hook makes of it.
 */
package net.bravovan.legacy.mixin;

import net.minecraft.unmapped.C_03140863;
import net.bravovan.legacy.feature.ZoomHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Zoom: the FOV the game computes is passed through {@link ZoomHook#fov} on return. */
@Mixin(C_03140863.class)
public abstract class GameRendererFovMixin {

    @Inject(method = "m_68068742", at = @At("RETURN"), cancellable = true)
    private void velo$zoom(float tickDelta, boolean fovChanged, CallbackInfoReturnable<Float> cir) {
        // The computed value goes through unboxed, and whatever the hook returns becomes the
        // result.
        cir.setReturnValue(ZoomHook.fov(cir.getReturnValueF()));
    }
}
