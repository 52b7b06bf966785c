package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The entity-side parts of the <b>Old Animations</b> module, applied to the
 * local player only: the swing duration scale and the fixed hurt tilt.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class OldAnimationsEntityMixin {

    /**
     * Scales the swing duration by the module setting; the result is at
     * least 1.
     */
    @Inject(method = "method_6028", at = @At("RETURN"), cancellable = true, require = 0)
    private void velo$swingDuration(CallbackInfoReturnable<Integer> cir) {
        // Other entities keep their vanilla swing duration.
        if ((Object) this == PvpCompat.localPlayer()) {
            // Math.max keeps the duration at least 1 even when the scale rounds it to 0. Example:
            // 6 at scale 0.5 gives 3.
            cir.setReturnValue(Math.max(1, Math.round(cir.getReturnValueI() * OldAnimationsModule.swingScale())));
        }
    }

    /** Fixed Hurt Tilt: the hurt tilt reads as zero. */
    @Inject(method = "method_48157", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$fixedTilt(CallbackInfoReturnable<Float> cir) {
        // Cancelling at the head skips the vanilla tilt calculation entirely for the local player.
        if (OldAnimationsModule.fixedHurtTilt()
                && (Object) this == PvpCompat.localPlayer()) {
            cir.setReturnValue(0.0f);
        }
    }
}
