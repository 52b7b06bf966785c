package net.bravovan.velo.devbuild.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11658;
import net.minecraft.class_761;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Skips the entity outline pass while turbo is on, unless outlines are actually present. */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class TurboGlOutlineSkipMixin {
    /**
     * This shadows the target's field so its field_61736 flag can be read directly.
     */
    @Shadow
    @Final
    private class_11658 field_61737;

    /**
     * This applies to both listed methods, so the two places that make the outline decision stay
     * consistent.
     */
    @ModifyExpressionValue(
            method = {"method_62214", "method_3254"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3270()Z"))
    private boolean velo$onlyWithOutlines(boolean draw) {
        // With turbo off the vanilla decision is kept unchanged.
        return draw && (field_61737.field_61736 || !PerformanceBoostModule.turbo);
    }
}
