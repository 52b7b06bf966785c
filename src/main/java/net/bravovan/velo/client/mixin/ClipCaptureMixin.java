package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Hands each finished frame to the clip recorder and the frame dumper, at the
 * return of {@code GameRenderer.render} ({@code method_3192}).
 *
 * @see net.bravovan.velo.client.clips
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class ClipCaptureMixin {

    /**
     * RETURN fires at every exit of the render method, so each finished frame is handed over once.
     */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void velo$captureClipFrame(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The recorder sees each frame before the frame dump does.
        net.bravovan.velo.client.clips.ClipRecorder.onFrameRendered();
        net.bravovan.velo.client.devtools.FrameDump.onFrame();
    }
}
