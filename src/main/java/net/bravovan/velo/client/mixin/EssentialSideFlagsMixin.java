/*
 * Injects at the head of three Essential side bar methods and cancels each call, so none of their
 * bodies runs; require = 0 lets loading continue if a named method is absent.
 */
package net.bravovan.velo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels Essential's right side bar flags (beta, message and update).
 * No-op when Essential isn't loaded. */
@Pseudo
@Mixin(targets = "gg.essential.gui.menu.RightSideBarNew", remap = false)
public abstract class EssentialSideFlagsMixin {
    /**
     * Cancelling at HEAD returns before any code in betaFlag runs.
     */
    @Inject(method = "betaFlag", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void velo$noBetaFlag(CallbackInfo ci) { ci.cancel(); }

    /**
     * Same head cancel, applied to messageFlag.
     */
    @Inject(method = "messageFlag", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void velo$noMessageFlag(CallbackInfo ci) { ci.cancel(); }

    /**
     * Same head cancel, applied to updateFlag.
     */
    @Inject(method = "updateFlag", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void velo$noUpdateFlag(CallbackInfo ci) { ci.cancel(); }
}
