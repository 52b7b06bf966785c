/*
 * Lets VeloBridgeClient choose the value method_22861 returns for any class_1297; when it has no
 * color for the entity, the original method runs unchanged.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class BridgeGlowColorMixin {

    // Replaces the outline color for entities the bridge knows as teammates.
    @Inject(method = "method_22861", at = @At("HEAD"), cancellable = true)
    private void velo$teammateColor(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object compiles because the mixin is not a class_1297 itself; at
        // runtime this is the target entity.
        Integer color = VeloBridgeClient.teammateColor(((class_1297) (Object) this).method_5667());
        // Null means no override, so the handler returns without setting a value and the vanilla
        // body continues.
        if (color != null) {
            cir.setReturnValue(color);
        }
    }
}
