/*
 * Scales class_1140's computed volume by a per-category gain from RewindSound, applied after
 * vanilla has produced its result.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1140;
import net.minecraft.class_3419;
import net.bravovan.velo.devbuild.rewind.RewindSound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public abstract class RewindSoundMixin {

    // Scale the computed volume by the replay's gain for the sound's category.
    @Inject(method = "method_43222(FLnet/minecraft/class_3419;)F", at = @At("RETURN"), cancellable = true)
    private void velo$rewindVolume(float volume, class_3419 category, CallbackInfoReturnable<Float> cir) {
        // The gain is looked up by enum ordinal, so gains are indexed in class_3419's declaration
        // order.
        float factor = RewindSound.categoryGain(category.ordinal());
        // A factor of exactly 1.0 leaves the result alone. Otherwise, a vanilla 0.8 with factor
        // 0.5 returns 0.4, and a factor of 0 mutes the sound.
        if (factor != 1.0F) cir.setReturnValue(cir.getReturnValueF() * factor);
    }
}
