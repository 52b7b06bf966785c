/*
 * Client-only mixin on class_310 that rewrites the Integer result of method_16009 each time that
 * method returns.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Framerate cap: passes the framerate limit vanilla returns through FrameCaps.
@Environment(EnvType.CLIENT) @Mixin(net.minecraft.class_310.class) public abstract class FrameCapMixin {

    /**
     * With require = 0, the mixin still applies when method_16009 cannot be found, and the cap is
     * then simply not applied.
     */
    @Inject(method = "method_16009", at = @At("RETURN"), cancellable = true, require = 0) private void velo$frameCap (CallbackInfoReturnable <Integer> cir) {
        cir.setReturnValue (net.bravovan.velo.client.util.FrameCaps.apply (cir.getReturnValue ()));
    }
}
