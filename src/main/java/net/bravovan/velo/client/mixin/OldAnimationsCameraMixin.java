package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The <b>Old Animations</b> camera eye-height tweaks:
 * <ul>
 * <li>Instant Sneak snaps the eye height to its target every tick.</li>
 * <li>Old Sneaked Height uses a sneaking eye height of {@code 1.54},
 * eased halfway toward it each tick unless Instant Sneak is on.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class OldAnimationsCameraMixin {

    @Shadow private class_1297 field_18711;
    @Shadow private float field_18721;
    @Shadow private float field_18722;

    @Inject(method = "method_19317", at = @At("TAIL"), require = 0)
    private void velo$sneakCamera(CallbackInfo ci) {
        // TAIL runs even when the camera has no focused entity, so the null check must come before
        // any use.
        if (field_18711 == null) return;
        float base = field_18711.method_5751();
        // The override applies only while sneaking; standing keeps the entity's own eye height.
        if (OldAnimationsModule.oldSneakHeight() && field_18711.method_18276()) base = 1.54f;
        if (OldAnimationsModule.instantSneak()) {
            // Setting both fields stops interpolation between the previous and current height,
            // which makes the sneak instant.
            field_18721 = base;
            field_18722 = base;
        } else if (OldAnimationsModule.oldSneakHeight() && field_18711.method_18276()) {
            // Moves halfway each tick. Example: from 1.62 toward 1.54 gives 1.58, then 1.56.
            field_18721 += (base - field_18721) * 0.5f;
        }
    }
}
