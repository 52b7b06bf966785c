/*
 * Hooks the ends of RenderTypeFeatureRenderer's executeGroup and finishExecute to hand pending
 * cosmetics to GpuCosmetics. Per group, only a CustomFeatureRenderer calls flush with a blending
 * flag. finishExecute then calls flushAll so nothing stays queued. Because both hooks use require
 * = 0, a missing target skips them.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.bravovan.velo.client.cosmetics.render.GpuCosmetics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class GpuCosmeticsMixin {

    // Flush pending cosmetics after each custom-feature group, noting whether it used blending
    @Inject(method = "executeGroup", at = @At("TAIL"), require = 0)
    private void velo$drawGpuCosmetics(FeatureFrameContext frame, int slotCount,
                                       List<?> submits, boolean depthPass, CallbackInfo ci) {
        // The mixin applies to every RenderTypeFeatureRenderer, so other subclasses pass through
        // without flushing.
        if ((Object) this instanceof CustomFeatureRenderer) {
            boolean translucent = false;
            for (Object submit : submits) {
                // Entries that are not Submit are skipped. One blending submit marks the whole
                // group translucent: for example, [opaque, blended, opaque] gives true, and an
                // empty list gives false.
                if (submit instanceof CustomFeatureRenderer.Submit typed
                        && typed.renderType().hasBlending()) {
                    translucent = true;
                    break;
                }
            }
            GpuCosmetics.flush(translucent);
        }
    }

    // Flush anything still pending once the renderer finishes
    @Inject(method = "finishExecute", at = @At("TAIL"), require = 0)
    private void velo$drawLeftoverGpuCosmetics(FeatureFrameContext frame, CallbackInfo ci) {
        GpuCosmetics.flushAll();
    }
}
