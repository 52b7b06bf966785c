package net.bravovan.velo.client.mixin;

import net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Locks the client clock instance while a fixed time of day is set:
 * {@code totalTicks()} is replaced by the locked value and
 * {@code partialTick()} is pinned to 0 so no interpolation happens.
 * Both injections use {@code require = 0}, so a missing target leaves
 * vanilla behaviour.
 */
@Mixin(targets = "net.minecraft.client.ClientClockManager$ClientClockInstance")
public abstract class TimeFixMixin {

    /**
     * Runs at RETURN so the vanilla value is passed to lockClock; a negative fixedTimeOfDay means
     * no lock.
     */
    @Inject(method = "totalTicks", at = @At("RETURN"),
            cancellable = true, require = 0)
    private void velo$lockedTicks(CallbackInfoReturnable<Long> cir) {
        if (TimeWeatherFogModule.fixedTimeOfDay() >= 0) {
            cir.setReturnValue(TimeWeatherFogModule.lockClock(cir.getReturnValue()));
        }
    }

    /**
     * Pinning the partial tick to 0 stops the sky moving between ticks while the time is locked.
     */
    @Inject(method = "partialTick", at = @At("RETURN"),
            cancellable = true, require = 0)
    private void velo$lockedPartial(CallbackInfoReturnable<Float> cir) {
        if (TimeWeatherFogModule.fixedTimeOfDay() >= 0) {
            cir.setReturnValue(0.0f);
        }
    }
}
