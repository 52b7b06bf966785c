/*
 * Filters class_897's name-tag visibility check through RewindApply.showName. This can hide a tag
 * but never adds one.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_897;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class RewindNameMixin {

    // Suppress the name tags the replay does not show.
    @Inject(method = "method_3921", at = @At("RETURN"), cancellable = true)
    private void velo$rewindName(class_1297 entity, double distance, CallbackInfoReturnable<Boolean> cir) {
        // A vanilla false short-circuits, so showName is not called. A vanilla true becomes false
        // only when showName rejects the entity.
        if (cir.getReturnValueZ() && !RewindApply.showName(entity)) cir.setReturnValue(false);
    }
}
