package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.rendering.ParticleSizeModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales the size every particle renders at. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_3940.class)
public abstract class ParticleSizeMixin {

    /**
     * Applied at RETURN, so the factor multiplies whatever the size method computed, e.g. 0.2F
     * with a factor of 2.0F gives 0.4F.
     */
    @Inject(method = "method_18132", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void velo$size(float tickProgress, CallbackInfoReturnable<Float> cir) {
        // A factor of 0 makes every particle size 0.
        float f = ParticleSizeModule.factor();
        // 1.0F means no scaling, so the vanilla value is left alone.
        if (f != 1.0F) cir.setReturnValue(cir.getReturnValueF() * f);
    }
}
