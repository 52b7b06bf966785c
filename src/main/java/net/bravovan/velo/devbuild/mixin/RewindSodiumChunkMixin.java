/*
 * Does for Sodium's world renderer what RewindChunkMixin does for vanilla: it cancels
 * drawChunkLayer while RewindApply.hideTerrain() is true.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer", remap = false)
public abstract class RewindSodiumChunkMixin {

    // Skip Sodium's chunk layer draw while terrain is hidden; require = 0 so nothing fails without Sodium.
    @Inject(method = "drawChunkLayer", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void velo$rewindNoTerrain(CallbackInfo ci) {
        // Checked on each drawChunkLayer call, with no state kept between calls.
        if (RewindApply.hideTerrain()) ci.cancel();
    }
}
