package net.bravovan.legacy.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_42232651;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freelook: while active, turning the local player goes to the freelook angles instead of the
 * player's own rotation.
 */
@Mixin(C_42232651.class)
public abstract class FreelookMixins {

    @Inject(method = "m_74052865", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$freelookTurn(float yaw, float pitch, CallbackInfo ci) {
        // Only the local player is affected; turns of other entities go through.
        if (PvpFeatures.Freelook.active && (Object) this == Minecraft.m_20213497().f_28396371) {
            PvpFeatures.Freelook.turn(yaw, pitch);
            ci.cancel();
        }
    }
}
