/*
 * Watches sounds as class_1144's method_4873 starts them, and forwards each shield-break sound to
 * ShieldIndicatorModule while an indicator is active.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.bravovan.velo.devbuild.ShieldIndicatorModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public abstract class ShieldSoundMixin {

    // Pass the position of each shield-break sound to the active shield indicator.
    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;", at = @At("HEAD"))
    private void velo$shieldBreak(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> cir) {
        // Checked first, so the sound's id is not read at all when no indicator is active.
        if (ShieldIndicatorModule.active() == null) return;
        // With the literal on the left, a null path gives false instead of throwing.
        if (!"item.shield.break".equals(sound.method_4775().method_12832())) return;
        // method_4784, method_4779 and method_4778 are passed in that order as the sound's
        // position.
        ShieldIndicatorModule.onShieldBreakSound(sound.method_4784(), sound.method_4779(), sound.method_4778());
    }
}
