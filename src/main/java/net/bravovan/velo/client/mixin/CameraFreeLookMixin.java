package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.bravovan.velo.client.modules.qol.FreeLookModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hold-free-look: override the render camera's pitch/yaw and place the camera
 * at the orbit distance around the focused entity, clipping it to the nearest
 * block hit so it doesn't phase into walls. Applied at the tail of the camera
 * update.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraFreeLookMixin {

    /**
     * The shadowed values are passed to captureBaseIfNeeded as (field_18718, field_18717).
     */
    @Shadow private float field_18717;
    @Shadow private float field_18718;

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Shadow protected abstract void method_19327(double x, double y, double z);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void velo$applyFreeLook(class_1937 area, class_1297 focusedEntity, boolean thirdPerson,
                                    boolean inverseView, float tickDelta, CallbackInfo ci) {
        // Without a focused entity there is nothing to orbit, so vanilla placement stands.
        if (!FreeLookModule.isActive() || focusedEntity == null) return;

        // The vanilla orientation is recorded before it is overwritten below.
        FreeLookModule.captureBaseIfNeeded(field_18718, field_18717);
        float yaw = FreeLookModule.effectiveYaw();
        float pitch = FreeLookModule.effectivePitch();

        // Desired orbit-camera position relative to the eye, pulled in if a
        // block sits between the eye and that point (raycast by the focused entity).
        class_243 eye = focusedEntity.method_5836(tickDelta);
        double[] offset = FreeLookModule.cameraOffset(yaw, pitch, FreeLookModule.orbitDistance());
        class_243 desired = eye.method_1031(offset[0], offset[1], offset[2]);
        // The ray runs from the eye to the desired point and ignores the focused entity.
        class_3965 hit = area.method_17742(new class_3959(eye, desired,
                class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348,
                focusedEntity));
        // On a hit the camera sits 0.1 short of the impact, but never closer than 0.3; a hit 0.25
        // away still yields 0.3.
        if (hit.method_17783() != class_239.class_240.field_1333) {
            // Something was hit — stop just short of the impact point.
            double near = Math.max(0.3, eye.method_1022(hit.method_17784()) - 0.1);
            offset = FreeLookModule.cameraOffset(yaw, pitch, near);
        }

        // Move just the camera.
        method_19327(eye.field_1352 + offset[0], eye.field_1351 + offset[1], eye.field_1350 + offset[2]);
        // Orientation is set after position; both overwrite what the vanilla update computed.
        method_19325(yaw, pitch);
    }
}
