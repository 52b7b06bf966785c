/*
 * Scales sound volume on class_1140 by AntiFarmLagModule.redstoneVolume, keyed by the sound's id.
 * It scales both the raw volume read when a sound starts in method_4854 and the value returned by
 * the per-sound volume query method_4853.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Redstone volume: scaled at play time and again on each adjusted-volume query. */
@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public abstract class AntiFarmLagVolumeMixin {

    @Redirect(method = "method_4854(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1113;method_4781()F"), require = 0)
    private float velo$startVolume(class_1113 sound) {
        // Replaces the raw volume read with the product; a scale of 0.5 turns a volume of 0.8 into
        // 0.4.
        return sound.method_4781() * AntiFarmLagModule.redstoneVolume(String.valueOf(sound.method_4775()));
    }

    @Inject(method = "method_4853(Lnet/minecraft/class_1113;)F", at = @At("RETURN"),
            cancellable = true, require = 0)
    private void velo$redstoneVolume(class_1113 sound, CallbackInfoReturnable<Float> cir) {
        float scale = AntiFarmLagModule.redstoneVolume(String.valueOf(sound.method_4775()));
        // A scale of 1.0 or more returns vanilla's value unchanged; only scales below 1 rewrite
        // it.
        if (scale < 1.0F) {
            cir.setReturnValue(cir.getReturnValueF() * scale);
        }
    }
}
