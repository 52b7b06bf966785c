package net.bravovan.velo.devbuild.mixin;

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

/** Skips drawing the vignette while turbo is on if its color has zero strength. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class TurboGlVignetteMixin {
    @WrapOperation(
            method = "method_1735",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25291(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIFFIIIII)V"))
    private void velo$skipInvisibleVignette(
            class_332 context, RenderPipeline pipeline, net.minecraft.class_2960 texture, int x, int y,
            float u, float v, int width, int height, int texWidth, int texHeight, int color, Operation<Void> original) {
        // Only a vignette whose RGB channels are all zero gets skipped; any other color keeps drawing as vanilla.
        if (PerformanceBoostModule.turbo && (color & 0xFFFFFF) == 0) return;
        // Every argument, including color, is passed through unchanged.
        original.call(context, pipeline, texture, x, y, u, v, width, height, texWidth, texHeight, color);
    }
}
