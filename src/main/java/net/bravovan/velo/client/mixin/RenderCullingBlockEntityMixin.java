/*
 * Culls distant block entities in the block entity render dispatcher. Before each one is drawn,
 * the squared distance from its block centre to the shadowed camera position goes to
 * RenderCullingModule.cullBlockEntity together with a sign flag. A true answer cancels the render
 * with a null result.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11683;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_824;
import net.bravovan.velo.client.modules.performance.RenderCullingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Distance-culls far block entities; the rules are in
 * {@link RenderCullingModule#cullBlockEntity}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public abstract class RenderCullingBlockEntityMixin {
    /**
     * Camera position of the dispatcher, read on every call as the reference point for the
     * distance.
     */
    @Shadow
    private class_243 field_63069;

    /**
     * require = 0 lets the mixin load even if this target is absent, in which case nothing is
     * culled.
     */
    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$cullFarBlockEntities(class_2586 blockEntity, float tickDelta,
                                           class_11683.class_11792 breakingInfo,
                                           CallbackInfoReturnable<Object> cir) {
        if (field_63069 == null) {
            // unknown camera: cannot measure distance, render the BE.
            return;
        }
        class_2591<?> type = blockEntity.method_11017();
        if (type == class_2591.field_11890 || type == class_2591.field_11906) {
            // these two types are never culled.
            return;
        }
        // Two block entity types count as signs, which lets the module apply a separate rule to
        // them.
        boolean sign = type == class_2591.field_11911 || type == class_2591.field_40330;
        class_2338 pos = blockEntity.method_11016();
        // The 0.5 offsets measure from the block centre; for example, a block at x=10 with the
        // camera at x=4.5 gives dx=6.
        double dx = pos.method_10263() + 0.5 - field_63069.field_1352;
        double dy = pos.method_10264() + 0.5 - field_63069.field_1351;
        double dz = pos.method_10260() + 0.5 - field_63069.field_1350;
        // Passing the squared distance avoids a square root for every block entity.
        if (RenderCullingModule.cullBlockEntity(sign, dx * dx + dy * dy + dz * dz)) {
            cir.setReturnValue(null);
        }
    }
}
