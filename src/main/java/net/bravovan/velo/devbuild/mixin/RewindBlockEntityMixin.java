/*
 * Lets the replay hide block entities by cancelling class_824's method_74348 whenever
 * RewindApply.hideTerrain() reports true.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_824;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public abstract class RewindBlockEntityMixin {

    // Draw no block entities (chests, signs, …) while terrain is hidden.
    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
    private void velo$rewindNoBlockEntities(CallbackInfoReturnable<Object> cir) {
        // Setting a return value at HEAD cancels the call, so the original body never runs and
        // null is returned. When hideTerrain() is false, the call runs unchanged.
        if (RewindApply.hideTerrain()) cir.setReturnValue(null);
    }
}
