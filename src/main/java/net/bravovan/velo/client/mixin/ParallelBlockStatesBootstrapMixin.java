package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.performance.ParallelBlockStates;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Arms deferred block-state work before class_2358.method_10199 and flushes it right after. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_2966.class)
public abstract class ParallelBlockStatesBootstrapMixin {

    // require = 0 throughout: if a hook cannot be applied it is skipped instead of failing the load.
    @Inject(method = "method_12851", require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_2358;method_10199()V"))
    private static void velo$arm(CallbackInfo ci) {
        // Runs just before the call, so work queued during it can be deferred instead of run
        // inline.
        ParallelBlockStates.arm();
    }

    /**
     * Same target as the arm hook but shifted AFTER, so flush always follows arm around one call.
     */
    @Inject(method = "method_12851", require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_2358;method_10199()V",
                     shift = At.Shift.AFTER))
    private static void velo$flush(CallbackInfo ci) {
        // Deferred work must be done here, or states queued while armed would never be processed.
        ParallelBlockStates.flush();
    }
}
