/*
 * Before each call to method_75807 on the nested class_338$class_12333, it passes that object's
 * class_332 field, the line index, the opacity and the text to ChatHeadsModule.drawHead.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.bravovan.velo.dev.tweaks.ChatHeadsModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_338$class_12333")
public abstract class ChatHeadsBackendMixin {

    @Shadow @Final private class_332 field_64427;

    @Inject(method = "method_75807", at = @At("HEAD"), require = 0)
    private void velo$head(int lineIndex, float opacity, class_5481 text,
                           CallbackInfoReturnable<Boolean> cir) {
        // The hook never cancels, so the original method still runs after drawHead and its boolean
        // result is left unchanged.
        ChatHeadsModule.drawHead(this.field_64427, lineIndex, opacity, text);
    }
}
