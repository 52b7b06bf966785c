package net.bravovan.legacy.mixin;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23527099;
import net.bravovan.legacy.cape.Capes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Velo capes: when Capes has a texture for this player, the hooked texture lookup returns it
 * instead of the vanilla one.
 */
@Mixin(C_23527099.class)
public abstract class ClientPlayerEntityMixin {

    @Inject(method = "m_73214921", at = @At("HEAD"), cancellable = true)
    private void velo$cape(CallbackInfoReturnable<C_22168528> cir) {
        // A null result means this player has no Velo cape, so the vanilla lookup proceeds.
        C_22168528 velo = Capes.textureFor((C_23527099) (Object) this);
        if (velo != null) cir.setReturnValue(velo);
    }
}
