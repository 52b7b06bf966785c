package net.bravovan.legacy.mixin;

import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_42232651;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Make the camera face the freelook yaw/pitch instead of the entity's own while freelook is active.
 *
 * The yaw, previous yaw, pitch and previous pitch reads in m_30033001 are each redirected; with
 * freelook off they return the entity's values unchanged. require = 0 so a missed field read is
 * skipped instead of failing.
 */
@Mixin(C_03140863.class)
public abstract class GameRendererFreelookMixin {

    @Redirect(method = "m_30033001",
              at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_42232651;f_80130373:F"),
              require = 0)
    private float velo$yaw(C_42232651 entity) {
        // While freelook is active, the previous and current values are the same, so the camera
        // does not interpolate between them.
        return PvpFeatures.Freelook.active ? PvpFeatures.Freelook.yaw : entity.f_80130373;
    }

    @Redirect(method = "m_30033001",
              at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_42232651;f_74900774:F"),
              require = 0)
    private float velo$lastYaw(C_42232651 entity) {
        // This matches the current yaw, to avoid a swing from partial-tick interpolation.
        return PvpFeatures.Freelook.active ? PvpFeatures.Freelook.yaw : entity.f_74900774;
    }

    @Redirect(method = "m_30033001",
              at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_42232651;f_03549461:F"),
              require = 0)
    private float velo$pitch(C_42232651 entity) {
        return PvpFeatures.Freelook.active ? PvpFeatures.Freelook.pitch : entity.f_03549461;
    }

    @Redirect(method = "m_30033001",
              at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_42232651;f_45219594:F"),
              require = 0)
    private float velo$lastPitch(C_42232651 entity) {
        // The previous pitch mirrors the current freelook pitch, as the yaw does.
        return PvpFeatures.Freelook.active ? PvpFeatures.Freelook.pitch : entity.f_45219594;
    }
}
