package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the block-break effect at a position when Anti Farm Lag says to drop
 * it. The block itself still disappears.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class AntiFarmLagBreakMixin {

    @Inject(method = "method_31595", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$budget(class_2338 pos, class_2680 state, CallbackInfo ci) {
        // The block's centre is passed, so the decision is made on the middle of the block rather
        // than its corner.
        if (AntiFarmLagModule.dropBreakEffect(
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5)) {
            // Only the effect is cancelled; the block change itself is handled elsewhere.
            ci.cancel();
        }
    }
}
