package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the biome water color uniform while the module asks for it, so the
 * water tint stops varying by biome.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1959.class)
public abstract class AntiCoordsWaterMixin {

    // 0x3F76E4, the default water tint.
    @Inject(method = "method_8687", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$sameWater(CallbackInfoReturnable<Integer> cir) {
        // The value is returned before the biome's own colour is read, so every biome gives the
        // same tint.
        if (AntiCoordsLeakModule.uniformWater()) cir.setReturnValue(4159204);
    }
}
