package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class RewindBackgroundMixin {

    // Replace the clear fog colour (the void / sky backdrop) while a background colour is set.
    @ModifyVariable(method = "method_22710", at = @At("HEAD"), argsOnly = true)
    private Vector4f velo$rewindClear(Vector4f fog) {
        // A negative value means no background colour is set, and the game's fog colour passes
        // through unchanged.
        int rgb = RewindApply.backgroundColor();
        // Unpacks 0xRRGGBB into 0–1 channels, e.g. 0x336699 gives 0.2, 0.4, 0.6; alpha is forced
        // to 1, and any bits above the low 24 are ignored.
        if (rgb >= 0)
            fog.set(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
        return fog;
    }

    // Stop drawing the sky while a background colour is set.
    @Inject(method = {"method_62200", "method_62204", "method_62203"}, at = @At("HEAD"), cancellable = true)
    private void velo$rewindNoSky(CallbackInfo ci) {
        // Uses the same rule as the clear colour, so the sky is skipped exactly when the plain
        // backdrop replaces it.
        if (RewindApply.backgroundColor() >= 0) ci.cancel();
    }
}
