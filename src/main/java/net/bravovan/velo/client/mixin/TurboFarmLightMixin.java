/*
 * While AntiFarmLagModule is active, each call to class_3568.method_15513 is first offered to
 * AntiFarmLagModule.deferLightCheck together with a per-instance flusher. An accepted position
 * skips the original body. The flusher later reaches the same method again with the position
 * rebuilt from its packed key.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_3568;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Deferred light checks: while AntiFarmLagModule is active, light checks are handed to it and
 * run later through the flusher instead of inline when it accepts them.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_3568.class)
public abstract class TurboFarmLightMixin {

    /**
     * Built lazily on the first deferred call and then reused, so each instance holds at most one
     * lambda.
     */
    @Unique private AntiFarmLagModule.LightFlusher velo$flusher;

    @Inject(method = "method_15513", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$defer(class_2338 pos, CallbackInfo ci) {
        if (!AntiFarmLagModule.active()) return;
        if (velo$flusher == null) {
            class_3568 self = (class_3568) (Object) this;
            velo$flusher = key -> self.method_15513(class_2338.method_10092(key));
        }
        // The shifts by 4 give floored section coordinates: x = 17 gives 1 and x = -1 gives -1.
        if (AntiFarmLagModule.deferLightCheck(pos.method_10063(), pos.method_10263() >> 4,
                pos.method_10264() >> 4, pos.method_10260() >> 4, velo$flusher)) {
            ci.cancel();
        }
    }
}
