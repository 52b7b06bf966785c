/*
 * Brackets class_11681.method_72998 with a HEAD and a RETURN hook, so
 * AntiFarmLagModule.flatMovingBlocks can only be true between them.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11681;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets AntiFarmLagModule.flatMovingBlocks for the duration of the target method while the
 * module is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11681.class)
public abstract class TurboFarmMovingMixin {

    @Inject(method = "method_72998", at = @At("HEAD"), require = 0)
    private void velo$begin(CallbackInfo ci) {
        // The flag is assigned rather than only set to true, so an inactive module also forces it
        // false on entry.
        AntiFarmLagModule.flatMovingBlocks = AntiFarmLagModule.active();
    }

    @Inject(method = "method_72998", at = @At("RETURN"), require = 0)
    private void velo$end(CallbackInfo ci) {
        // RETURN hooks run before normal returns only, not when an exception leaves the method.
        AntiFarmLagModule.flatMovingBlocks = false;
    }
}
