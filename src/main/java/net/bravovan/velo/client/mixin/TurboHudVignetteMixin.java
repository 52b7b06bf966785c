/*
 * Wraps the class_332.method_25291 call made inside class_329.method_1735. When turbo is on and
 * the last int argument carries no RGB bits, the draw is dropped. Otherwise the call passes
 * through with every argument unchanged. Because no require = 0 is given, this injection uses the
 * default requirement.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class TurboHudVignetteMixin {

    /**
     * Skip the vignette sprite draw in turbo mode when its RGB color is zero.
     */
    @WrapOperation(method = "method_1735",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/class_332;method_25291(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIFFIIIII)V"))
    private void velo$skipInvisibleVignette(class_332 graphics,
                                            RenderPipeline pipeline,
                                            class_2960 texture,
                                            int x,
                                            int y,
                                            float u,
                                            float v,
                                            int width,
                                            int height,
                                            int textureWidth,
                                            int textureHeight,
                                            int opacityRgb,
                                            Operation<Void> original) {
        // Masking with 0x00ffffff keeps only the low 24 bits and ignores the top byte. So
        // 0xFF000000 counts as zero and is skipped, while 0x00000001 is still drawn.
        if (PerformanceBoostModule.turbo && (opacityRgb & 0x00ffffff) == 0) {
            return;
        }

        // Arguments are forwarded unchanged and in their original order, so a non-zero color draws
        // exactly as it would without the wrapper.
        original.call(graphics, pipeline, texture, x, y, u, v, width, height,
                textureWidth, textureHeight, opacityRgb);
    }
}
