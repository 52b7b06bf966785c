/*
 * Makes Axiom's BuilderToolManager.isToolSlotActive return false whenever AxiomCompat.suppressed()
 * is true; otherwise the original check runs.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.redstone.AxiomCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disable Axiom's builder-tool hotbar slot in redstone mode. */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com.moulberry.axiom.buildertools.BuilderToolManager", remap = false)
public abstract class AxiomToolSlotMixin {

    /**
     * Pseudo with require = 0 lets the game start when Axiom or this method is absent; the hook
     * then applies nowhere.
     */
    @Inject(method = "isToolSlotActive", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void velo$noAxiomSlot(CallbackInfoReturnable<Boolean> cir) {
        // Only a suppressed state overrides the result; this never marks the slot active.
        if (AxiomCompat.suppressed()) {
            cir.setReturnValue(false);
        }
    }
}
