package net.bravovan.legacy.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.unmapped.C_97866173;
import net.bravovan.legacy.dev.LegacyTour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Tour hooks. With forceTab off each is a pass-through of stock behaviour.
 *  - tab key: treated as held while the tour forces the tab list.
 *  - integrated server check: treated as false while the tour forces the tab list, so it shows in
 *    singleplayer too.
 */
@Mixin(C_97866173.class)
public abstract class TourGameGuiMixin {

    @ModifyExpressionValue(method = "m_94668477",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23708450;m_70603120()Z"))
    private boolean velo$tabKey(boolean pressed) {
        // This only widens the check to true; a real key press still works.
        return pressed || LegacyTour.forceTab;
    }

    @ModifyExpressionValue(method = "m_94668477",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_16222516()Z"))
    private boolean velo$integrated(boolean integrated) {
        // This can only make the value false, so multiplayer behaviour is unchanged.
        return integrated && !LegacyTour.forceTab;
    }
}
