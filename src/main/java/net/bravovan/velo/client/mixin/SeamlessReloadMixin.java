package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;
import net.bravovan.velo.client.modules.performance.SeamlessReloadModule;
import net.bravovan.velo.client.modules.qol.VeloLoadingScreenModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the splash overlay's rendering: on the initial load with the Velo
 * loading screen, and on a resource reload, while {@link SeamlessReloadModule}
 * is active, with the current screen plus a progress bar.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_425.class)
public abstract class SeamlessReloadMixin {
    /**
     * Overlay state shadowed from the splash overlay. A value of -1 in either timestamp means it
     * is unset.
     */
    @Shadow
    @Final
    private class_310 field_18217; // client
    @Shadow
    @Final
    private class_4011 field_17767; // reload
    @Shadow
    @Final
    private boolean field_18219; // reloading
    @Shadow
    private long field_17771; // reloadCompleteTime
    @Shadow
    private long field_18220; // reloadStartTime

    @Unique
    private float velo$progress;

    /**
     * require = 0 lets loading continue if the target method is not found; the vanilla splash then
     * renders as usual.
     */
    @Inject(method = "method_25394", at = {@At("HEAD")}, cancellable = true, require = 0)
    private void velo$seamless(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!field_18219) {
            // Initial load: the Velo loading screen replaces the splash.
            if (VeloLoadingScreenModule.active()) {
                // When the load has just completed, vanilla renders once to record the completion
                // time and run the finish handler.
                if (field_17771 == -1L && field_17767.method_18787()) {
                    return;
                }
                ci.cancel();
                // Seconds since the load completed, or -1 while it is still loading. For example,
                // completing 1500 ms ago gives 1.5.
                float doneFor = field_17771 > -1L ? (class_156.method_658() - field_17771) / 1000.0f : -1f;
                // A true result from safeRender removes the overlay, which hands control back to
                // the current screen.
                if (VeloLoadingScreenModule.safeRender(context, field_17767.method_18229(), doneFor,
                        offset -> {
                    // draws the current screen shifted by the given offset.
                    if (field_18217.field_1755 != null) {
                        context.method_51448().pushMatrix();
                        try {
                            context.method_51448().translate(0.0f, offset);
                            field_18217.field_1755.method_47413(context, mouseX, mouseY, delta);
                        } finally {
                            context.method_51448().popMatrix();
                        }
                    }
                })) {
                    field_18217.method_18502(null);
                }
            }
            return;
        }
        if (!SeamlessReloadModule.active()) {
            return;
        }

        // The start time is backdated by one second the first time it is seen unset. This keeps
        // vanilla fade timing from applying.
        if (field_18220 == -1L) {
            field_18220 = class_156.method_658() - 1000L;
        }
        // When the reload has just completed, vanilla renders once to record the completion time
        // and run the finish handler.
        if (field_17771 == -1L && field_17767.method_18787()) {
            return;
        }
        ci.cancel();
        // Once the reload is complete, the overlay is removed at once, without drawing a fade.
        if (field_17771 > -1L) {
            // The reload finished: let the old screen take over for good.
            field_18217.method_18502(null);
            return;
        }
        try {
            if (field_18217.field_1755 != null) {
                field_18217.field_1755.method_47413(context, mouseX, mouseY, delta);
            }
            // The bar never moves backwards, even if the reported progress drops.
            velo$progress = Math.max(velo$progress, field_17767.method_18229());
            SeamlessReloadModule.drawProgress(context, velo$progress);
        } catch (RuntimeException | LinkageError e) {
            // Any draw failure is handed to the module instead of crashing the client.
            SeamlessReloadModule.fail(e);
        }
    }
}
