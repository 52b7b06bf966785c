/*
 * Routes four input entry points of the client class through RmInput, each hooked at the head so
 * the decision comes before any vanilla work. A true answer from RmInput skips the action: the
 * attack entry point is made to return false at once, while the use, breaking and pick entry
 * points are cancelled. No state is kept here, so each call is decided afresh.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.redstone.RmInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link RmInput} intercept the client's attack, use, block-breaking and
 * pick-block input; each handler cancels the vanilla action when it consumed it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class RedstoneClickMixin {
    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void velo$attack(CallbackInfoReturnable<Boolean> cir) {
        // Cancelling with setReturnValue(false) hands the caller a false result, because this
        // target returns a boolean.
        if (RmInput.onAttack()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void velo$use(CallbackInfo ci) {
        if (RmInput.onUse()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void velo$breaking(boolean breaking, CallbackInfo ci) {
        if (RmInput.blocksBreaking()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1511", at = @At("HEAD"), cancellable = true)
    private void velo$pick(CallbackInfo ci) {
        if (RmInput.onPick()) {
            ci.cancel();
        }
    }
}
