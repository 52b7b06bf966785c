package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;
import net.bravovan.velo.client.util.WindowFront;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back the mouse grab while the game window is not in front, marking it
 * as waiting instead.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class WindowFrontGrabMixin {
    /**
     * Runs at HEAD so a cancel skips the whole grab method.
     */
    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void velo$onlyInFront(CallbackInfo ci) {
        if (!WindowFront.inFront()) {
            // The grab is deferred, not lost: the flag records that one was asked for while the
            // window was not in front.
            WindowFront.grabWaiting = true;
            ci.cancel();
        }
    }
}
