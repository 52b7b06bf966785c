/*
 * Hooks the return of method_1523 on class_310 and makes one static call to
 * LowLatencyModule.frameEnd(); the mixin keeps no state of its own.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.modules.performance.LowLatencyModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the low-latency module when a rendered frame has ended.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class LowLatencyFrameMixin {

    /**
     * A RETURN injection runs after the method body on each normal exit, whatever the boolean
     * argument; require = 0 leaves it uninstalled if the target is absent.
     */
    @Inject(method = "method_1523", at = @At("RETURN"), require = 0)
    private void velo$frameEnd(boolean tick, CallbackInfo ci) {
        LowLatencyModule.frameEnd();
    }
}
