package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;
import net.bravovan.velo.client.pvp.OldAnimTransforms;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The first-person hand parts of the <b>Old Animations</b> module: records
 * which item and hand are being rendered for {@link OldAnimTransforms},
 * optionally hides an off-hand shield, and applies the extra transforms after
 * the equip and swing steps. Everything is {@code require = 0}, so a missing
 * target only disables the feature.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class OldAnimationsHandMixin {

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$begin(class_742 player, float tickProgress, float pitch,
                            class_1268 hand, float swingProgress, class_1799 item,
                            float equipProgress, class_4587 poseStack,
                            class_11659 nodes, int light, CallbackInfo ci) {
        // These statics are set before any cancellation, so the later equip and swing hooks always
        // read the item and hand of the current render.
        OldAnimTransforms.currentStack = item;
        OldAnimTransforms.currentIsMainHand = hand == class_1268.field_5808;
        // Only the off hand is checked, so a shield in the main hand still renders.
        if (hand == class_1268.field_5810
                && OldAnimationsModule.hideShield()
                && PvpCompat.isShield(item)) {
            ci.cancel();
        }
    }

    /**
     * Runs after the vanilla equip transform, so the extra transform stacks on top of it; the
     * boolean is true for the arm field_6183.
     */
    @Inject(method = "method_3224", at = @At("TAIL"), require = 0)
    private void velo$afterEquip(class_4587 poseStack, class_1306 arm,
                                 float equipProgress, CallbackInfo ci) {
        OldAnimTransforms.afterEquip(poseStack, arm == class_1306.field_6183);
    }

    /**
     * Runs after the vanilla swing transform, so its changes add to the swing instead of being
     * overwritten.
     */
    @Inject(method = "method_3217", at = @At("TAIL"), require = 0)
    private void velo$afterSwing(class_4587 poseStack, class_1306 arm,
                                 float swingProgress, CallbackInfo ci) {
        OldAnimTransforms.afterSwing(poseStack, arm == class_1306.field_6183);
    }

}
