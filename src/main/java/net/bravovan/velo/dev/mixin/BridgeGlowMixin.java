/*
 * Makes method_27022 of class_310 return true before its own logic for any entity that
 * VeloBridgeClient.teammateColor maps to a non-null color.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class BridgeGlowMixin {

    // Teammates known to the bridge always get an outline.
    // The outline color comes from BridgeGlowColorMixin.
    @Inject(method = "method_27022", at = @At("HEAD"), cancellable = true)
    private void velo$teammateOutline(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // This is the same lookup BridgeGlowColorMixin uses, so every entity forced to show an
        // outline here also gets its bridge color; for all others the vanilla check decides.
        if (VeloBridgeClient.teammateColor(entity.method_5667()) != null) {
            cir.setReturnValue(true);
        }
    }
}
