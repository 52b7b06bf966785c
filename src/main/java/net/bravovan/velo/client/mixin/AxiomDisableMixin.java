/*
 * Makes Axiom's AxiomClient.isAxiomActive return false whenever AxiomCompat.suppressed() is true;
 * otherwise the original check runs.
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

/** Force Axiom off while Velo's redstone mode is on (Axiom isActive gate class). */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com.moulberry.axiom.AxiomClient", remap = false)
public abstract class AxiomDisableMixin {

    /**
     * Pseudo with require = 0 lets the game start when Axiom or this method is absent; the hook
     * then simply applies nowhere.
     */
    @Inject(method = "isAxiomActive", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void velo$offInRedstoneMode(CallbackInfoReturnable<Boolean> cir) {
        // Only a suppressed state overrides the result; this never forces Axiom on.
        if (AxiomCompat.suppressed()) {
            cir.setReturnValue(false);
        }
    }
}
