/*
 * Keeps the static ShieldTint.holder set to owner.method_72393() while class_10455's method_65584
 * runs, and resets it to null when the call returns. This way, code reached during that one
 * item-model update reads the value for this owner.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_10455;
import net.minecraft.class_11566;
import net.minecraft.class_1799;
import net.minecraft.class_638;
import net.minecraft.class_811;
import net.bravovan.velo.devbuild.ShieldTint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_10455.class)
public abstract class ShieldHolderMixin {

    // Scope the shield-tint holder to the duration of one item-model update,
    // and clear it again when the update returns.
    @Inject(method = "method_65584", at = @At("HEAD"))
    private void velo$holder(class_10444 state, class_1799 stack, class_10442 resolver,
                             class_811 mode, class_638 world, class_11566 owner, int seed, CallbackInfo ci) {
        // A null owner stores null rather than calling method_72393 on it, so updates without an
        // owner still proceed.
        ShieldTint.holder = (owner == null) ? null : owner.method_72393();
    }

    @Inject(method = "method_65584", at = @At("RETURN"))
    private void velo$holderDone(class_10444 state, class_1799 stack, class_10442 resolver,
                                 class_811 mode, class_638 world, class_11566 owner, int seed, CallbackInfo ci) {
        // Clearing the holder here stops one update's value from carrying over into later updates.
        ShieldTint.holder = null;
    }
}
