package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Scale-to-fit for the dense GUI: draws every screen that
 *  {@link net.bravovan.velo.client.gui.window.DenseGui} applies to scaled by the
 *  inverse of its factor. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_437.class)
public abstract class DenseGuiScreenMixin {

    /**
     * Records whether this render pushed a matrix, so RETURN pops exactly once.
     */
    @org.spongepowered.asm.mixin.Unique
    private boolean velo$densePushed;

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void velo$denseBegin(net.minecraft.class_332 context, int mouseX, int mouseY, float delta,
                                 org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Decided once at HEAD. RETURN uses the stored flag, so a change during the render can't
        // unbalance the matrix stack.
        velo$densePushed = net.bravovan.velo.client.gui.window.DenseGui.appliesTo(this);
        if (velo$densePushed) {
            // For example, factor 2 gives s = 0.5, undoing the mouse mixin's doubling of the
            // cursor.
            float s = 1f / net.bravovan.velo.client.gui.window.DenseGui.factor();
            // Inverse of the factor the mouse mixin applies, about the origin,
            // so geometry and hit-tests stay in agreement.
            context.method_51448().pushMatrix();
            context.method_51448().scale(s, s);
        }
    }

    @Inject(method = "method_47413", at = @At("RETURN"))
    private void velo$denseEnd(net.minecraft.class_332 context, int mouseX, int mouseY, float delta,
                               org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The flag is cleared before the pop, ready for the next render.
        if (velo$densePushed) { velo$densePushed = false;
            context.method_51448().popMatrix(); }
    }
}
