package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.window.DenseGui;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While DenseGui is active, maps the point of a scissor hover test through the
 * current pose matrix, so hover tests agree with what is drawn under a
 * transformed pose. An identity pose is left to the vanilla check.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public abstract class ScissorHoverMixin {
    /**
     * Guards against recursion. The mapped point is tested by calling this same method again.
     */
    @Unique
    private boolean velo$mapping;

    @Inject(method = "method_58135", at = @At("HEAD"), cancellable = true)
    private void velo$mapThroughPose(int x, int y, CallbackInfoReturnable<Boolean> cir) {
        if (velo$mapping || !DenseGui.active()) {
            return;
        }
        class_332 self = (class_332) (Object) this;
        Matrix3x2f pose = new Matrix3x2f(self.method_51448());
        // An exact identity pose, with no scale, shear or translation, needs no mapping. The exact
        // float comparisons mean a near-identity pose is still mapped.
        if (pose.m00 == 1.0F && pose.m11 == 1.0F
                && pose.m01 == 0.0F && pose.m10 == 0.0F
                && pose.m20 == 0.0F && pose.m21 == 0.0F) {
            return;
        }
        // The pose is copied above, so the transform cannot alter the context's own matrix.
        Vector2f point = pose.transformPosition(x, y, new Vector2f());
        // The flag keeps the re-entrant call below on the vanilla path.
        velo$mapping = true;
        try {
            // Coordinates are rounded to the nearest int. For example, 10.5 becomes 11 and 10.4
            // becomes 10.
            cir.setReturnValue(self.method_58135(Math.round(point.x), Math.round(point.y)));
        } finally {
            velo$mapping = false;
        }
    }
}
