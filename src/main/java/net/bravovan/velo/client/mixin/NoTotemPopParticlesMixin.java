package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_702;
import net.bravovan.velo.client.modules.pvp.NoTotemPopModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The <b>No Totem Pop</b> module's particle half: cancels the totem
 * particle emitter attached to an entity when the module hides the
 * particles. The injection is {@code require = 0}, so a missing target only
 * disables the feature.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class NoTotemPopParticlesMixin {

    @Inject(method = "method_3051(Lnet/minecraft/class_1297;Lnet/minecraft/class_2394;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$noTotemParticles(class_1297 entity, class_2394 effect, int maxAge,
                                       CallbackInfo ci) {
        // The effect is compared by its particle type, so only the totem particle is blocked and
        // other emitters still spawn.
        if (NoTotemPopModule.hideParticles()
                && effect != null
                && effect.method_10295() == class_2398.field_11220) {
            ci.cancel();
        }
    }
}
