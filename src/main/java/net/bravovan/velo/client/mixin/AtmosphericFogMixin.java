/*
 * Overrides the vanilla atmospheric fog on class_11398 through two hooks, each gated by its own
 * TimeWeatherFogModule switch. When the color override is active, the int returned by method_71654
 * is replaced outright with the module's value. When the distance override is active, the two
 * distance fields on the class_7285 input are divided by the module's thickness after vanilla has
 * filled them in.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11398;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;
import net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fog color/distance overrides on the vanilla atmospheric fog.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11398.class)
public abstract class AtmosphericFogMixin {

    @Inject(method = "method_71654", at = @At("RETURN"), cancellable = true)
    private void velo$overrideColor(class_638 world, class_4184 camera, int viewDistance,
                                    float skyDarkness, CallbackInfoReturnable<Integer> cir) {
        if (TimeWeatherFogModule.isFogColorOverrideActive()) {
            cir.setReturnValue(TimeWeatherFogModule.fogColorOverrideValue());
        }
    }

    /**
     * Runs at TAIL so vanilla has already written the distances and the division acts on its
     * values.
     */
    @Inject(method = "method_42591", at = @At("TAIL"))
    private void velo$overrideDistance(class_7285 input, class_4184 camera, class_638 world,
                                       float viewDistance, class_9779 tickCounter, CallbackInfo ci) {
        if (!TimeWeatherFogModule.isFogDistanceOverrideActive()) {
            return;
        }
        double m = TimeWeatherFogModule.fogThicknessValue();
        // Both fields are divided by the same factor, so a thickness of 2 takes a distance of 96
        // down to 48 and brings the fog closer, while values between 0 and 1 push it farther out.
        input.field_60582 = (float) (input.field_60582 / m);
        input.field_60584 = (float) (input.field_60584 / m);
    }
}
