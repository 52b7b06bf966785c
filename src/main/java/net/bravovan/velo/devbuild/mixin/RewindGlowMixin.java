/*
 * Overrides class_310's per-entity glow check, method_27022, with the value RewindApply recorded
 * for that entity, and leaves vanilla's answer alone when none exists.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class RewindGlowMixin {

    // Give entities their recorded Glowing flag (and so team outline color).
    @Inject(method = "method_27022", at = @At("RETURN"), cancellable = true)
    private void velo$rewindGlow(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // A null Boolean means there is no recorded flag, so the vanilla result stands.
        Boolean glow = RewindApply.glowing(entity);
        // This runs at RETURN, so a recorded value wins either way: vanilla true with a recorded
        // false gives false.
        if (glow != null) cir.setReturnValue(glow);
    }
}
