/*
 * Skips class_11532's terrain chunk pass, method_72170, for as long as RewindApply.hideTerrain()
 * reports true.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11532;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_11532.class)
public abstract class RewindChunkMixin {

    // Draw no terrain chunks while terrain is hidden — non-breaking: just skip this pass.
    @Inject(method = "method_72170", at = @At("HEAD"), cancellable = true)
    private void velo$rewindNoTerrain(CallbackInfo ci) {
        // The check runs on every call and nothing is cached here, so terrain draws again on the
        // next pass once hideTerrain() turns false.
        if (RewindApply.hideTerrain()) ci.cancel();
    }
}
