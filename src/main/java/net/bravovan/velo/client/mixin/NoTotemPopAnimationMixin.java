package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_757;
import net.bravovan.velo.client.modules.pvp.NoTotemPopModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the fullscreen totem-pop animation when the module hides it.
 * Only the totem item is affected; other items keep their animation.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class NoTotemPopAnimationMixin {

    @Inject(method = "method_3189", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$noTotem(class_1799 stack, CallbackInfo ci) {
        // The null check keeps the item test from running on a missing stack; only the totem item
        // stops the animation.
        if (NoTotemPopModule.hideAnimation()
                && stack != null && stack.method_31574(class_1802.field_8288)) {
            ci.cancel();
        }
    }
}
