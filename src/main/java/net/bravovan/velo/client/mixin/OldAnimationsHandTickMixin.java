package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Drop the attack cooldown so the swing always runs at full strength. Redirects
 *  {@link net.minecraft.class_746#method_75194} inside {@code method_3220}, so nothing else that
 *  reads the cooldown changes. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_759.class)
public abstract class OldAnimationsHandTickMixin {

    // require = 0: if the redirect cannot be applied it is skipped instead of failing the load.
    @Redirect(method = "method_3220",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_746;method_75194(F)F"),
            require = 0)
    private float velo$noCooldownDrop(net.minecraft.class_746 player, float partialTick) {
        // Returning 1.0F makes the hand render as if the cooldown were complete; otherwise the
        // vanilla value is passed through unchanged.
        return OldAnimationsModule.noCooldownDrop() ? 1.0F : player.method_75194(partialTick);
    }
}
