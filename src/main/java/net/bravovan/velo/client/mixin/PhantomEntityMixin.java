/*
 * Makes phantom players exempt from traps and vibrations. Both hooks run at the HEAD of a boolean
 * check on class_1297 and return true early when PhantomModule says the entity's method_5667 value
 * ignores redstone. Otherwise the vanilla body runs unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.qol.PhantomModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Phantom players avoid traps and vibrations. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_1297.class)
public abstract class PhantomEntityMixin {

    /**
     * Returning true from HEAD skips method_5696's own logic entirely for phantoms.
     */
    @Inject(method = "method_5696", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$phantomTraps(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object reaches the target entity from inside the mixin.
        if (PhantomModule.ignoresRedstone(((net.minecraft.class_1297) (Object) this).method_5667()))
            cir.setReturnValue(true);
    }

    /**
     * Same rule for method_33189, so vibrations are skipped as well.
     */
    @Inject(method = "method_33189", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$phantomVibrations(CallbackInfoReturnable<Boolean> cir) {
        if (PhantomModule.ignoresRedstone(((net.minecraft.class_1297) (Object) this).method_5667()))
            cir.setReturnValue(true);
    }
}
