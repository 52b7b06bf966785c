/*
 * Short-circuits class_1144.method_4873 at its head by returning class_11518.field_60956 instead
 * of running the original. A sound is dropped when NoTotemPopModule mutes its id, or when
 * AntiFarmLagModule is active and its dropSound accepts the id and a second value read from the
 * sound.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;
import net.bravovan.velo.client.modules.pvp.NoTotemPopModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** NoTotemPop sound mute + AntiFarmLag sound dropping. */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public abstract class AntiFarmLagSoundMixin {

    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$limit(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> cir) {
        // The mute test runs first and short-circuits, so dropSound is only consulted for unmuted
        // sounds while the module is active; String.valueOf turns a null id into the text "null"
        // rather than throwing.
        if (NoTotemPopModule.muteSound(String.valueOf(sound.method_4775()))
                || (AntiFarmLagModule.active()
                    && AntiFarmLagModule.dropSound(String.valueOf(sound.method_4775()),
                        sound.method_4774().method_14840()))) {
            cir.setReturnValue(class_1140.class_11518.field_60956);
        }
    }
}
