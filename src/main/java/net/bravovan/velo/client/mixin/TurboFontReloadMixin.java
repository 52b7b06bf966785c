/*
 * At the head of class_378.method_51614, FontPrepareMemo, GpuHeldMeshes and GpuModelMeshes are
 * emptied. This happens before the reload body runs, so entries built from the old fonts are gone
 * first.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_378;
import net.bravovan.velo.client.modules.performance.FontPrepareMemo;
import net.bravovan.velo.client.modules.performance.GpuHeldMeshes;
import net.bravovan.velo.client.modules.performance.GpuModelMeshes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops memoized prepared text and cached GPU meshes when fonts reload.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_378.class)
public abstract class TurboFontReloadMixin {

    @Inject(method = "method_51614(Lnet/minecraft/class_378$class_8536;Lnet/minecraft/class_3695;)V",
            at = @At("HEAD"))
    private void velo$dropPreparedText(CallbackInfo ci) {
        // The three clears run on every call, with no module toggle checked.
        FontPrepareMemo.clear();
        GpuHeldMeshes.clear();
        GpuModelMeshes.clear();
    }
}
