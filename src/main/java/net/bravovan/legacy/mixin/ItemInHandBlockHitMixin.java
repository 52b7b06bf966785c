package net.bravovan.legacy.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_35412243;
import net.bravovan.legacy.feature.PvpFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1.7 block hit: while it is on, the swing argument of the third {@code m_07123217(float, float)}
 * call in m_03415899 is replaced with the player's real swing progress.
 */
@Mixin(C_35412243.class)
public abstract class ItemInHandBlockHitMixin {

    @Inject(method = "m_03415899", at = @At("HEAD"), require = 0)
    private void velo$keepDelta(float tickDelta, CallbackInfo ci) {
        // The partial tick is stored here for the later argument hook, which cannot see the method
        // parameters.
        PvpFeatures.OldAnimations.tickDelta = tickDelta;
    }

    /**
     * ordinal = 2 selects the third matching call. A change in the call order silently targets a
     * different call.
     */
    @ModifyArg(method = "m_03415899",
               at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_35412243;m_07123217(FF)V", ordinal = 2),
               index = 1, require = 0)
    private float velo$blockSwing(float swing) {
        if (!PvpFeatures.OldAnimations.blockHit()) return swing;
        Minecraft mc = Minecraft.m_20213497();
        // With no local player, the swing stays at the original value.
        return mc.f_28396371 == null ? swing : mc.f_28396371.m_73829618(PvpFeatures.OldAnimations.tickDelta);
    }
}
