/*
 * Makes the hooked layer check return true while the hit-color tint-armor option is on.
 */
package net.bravovan.legacy.mixin;

import net.minecraft.unmapped.C_02954055;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Forces this layer check to true while the hit-color tint-armor option is on. */
@Mixin(C_02954055.class)
public abstract class ArmorLayerTintMixin {

    @Inject(method = "m_88635831", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$tintArmor(CallbackInfoReturnable<Boolean> cir) {
        // Replacing the return value at the head means the check's own code is not run.
        if (PvpFeatures.HitColor.tintArmor()) cir.setReturnValue(true);
    }
}
