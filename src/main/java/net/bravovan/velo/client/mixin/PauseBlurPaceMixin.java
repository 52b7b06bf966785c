/*
 * Lets PauseMenu drop the pause screen's background pass for a frame. The mixin sits on class_437,
 * the shared screen base, so the instanceof check limits it to class_433 and every other screen
 * draws its background normally.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.gui.title.PauseMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the pause screen's background pass while PauseMenu asks to skip the blur. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_437.class)
public abstract class PauseBlurPaceMixin {

    /**
     * Runs at HEAD so a cancel skips the whole background draw.
     */
    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void velo$paceBlur(net.minecraft.class_332 context, int mouseX, int mouseY,
                               float delta, CallbackInfo ci) {
        // The (Object) cast is needed because the mixin class is not a class_433 at compile time.
        if ((Object) this instanceof net.minecraft.class_433 && PauseMenu.skipBlur()) ci.cancel();
    }
}
