package net.bravovan.velo.client.mixin;

import com.mojang.blaze3d.systems.RenderPass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Guards against an empty scissor area: when the area to set has zero or negative
 * width or height, an off-screen 1×1 scissor is set on the render pass instead and
 * the original call is skipped.
 *
 * <p>The set still happens, so the previous scissor is not left bound, and an
 * off-screen scissor draws nothing.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_11228.class)
public abstract class EmptyScissorGuardMixin {

    // Far outside any window this renders into, so the clipped-to region is empty.
    @org.spongepowered.asm.mixin.injection.Inject(method = "method_70884", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void velo$guardEmptyScissor(net.minecraft.class_8030 scissor, RenderPass renderPass,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Zero-width or zero-height areas go here, as do negative ones. For example, a 0 × 40 area
        // is replaced.
        if (scissor.comp_1196() <= 0 || scissor.comp_1197() <= 0) {
            // A 1 × 1 area at 100000, 100000, far past the window, so nothing inside it is drawn.
            renderPass.enableScissor(100_000, 100_000, 1, 1);
            // Skips the original so the empty area never reaches it.
            ci.cancel();
        }
    }
}
