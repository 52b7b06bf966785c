/*
 * Mirrors the backend hook for the nested class_338$class_12235, whose class_332 field is named
 * field_63876; each method_75807 call first sends line index, opacity and text to
 * ChatHeadsModule.drawHead.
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
@Mixin(targets = "net/minecraft/class_338$class_12235")
public abstract class ChatHeadsFocusedMixin {

    @Shadow @Final private class_332 field_63876;

    @Inject(method = "method_75807", at = @At("HEAD"), require = 0)
    private void velo$head(int lineIndex, float opacity, class_5481 text,
                           CallbackInfoReturnable<Boolean> cir) {
        // No cancel and no return value are set here, so drawing a head never stops the original
        // line from drawing.
        ChatHeadsModule.drawHead(this.field_63876, lineIndex, opacity, text);
    }
}
