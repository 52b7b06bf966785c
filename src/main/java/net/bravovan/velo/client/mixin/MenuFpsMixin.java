package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9919;
import net.bravovan.velo.client.util.MenuFps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Menu frame-rate limit: the vanilla menu limit of 60 is replaced by
 * {@link MenuFps#cap()}, never above the configured maximum, and while the
 * pause menu is open the computed limit is clamped to the same cap. Both hooks
 * are {@code require = 0} so a missing target only disables the feature.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9919.class)
public abstract class MenuFpsMixin {

    /**
     * The replacement ignores the vanilla 60 and is capped by field_52732. Example: cap 144 and
     * field 120 give 120.
     */
    @ModifyConstant(method = "method_61937", constant = @Constant(intValue = 60), require = 0)
    private int velo$menuFps(int vanilla) {
        // Reads the shadowed field at call time, so a changed setting applies on the next call.
        return Math.min(MenuFps.cap(), field_52732);
    }

    @Shadow
    private int field_52732;

    @Inject(method = "method_61937", at = @At("RETURN"), cancellable = true, require = 0)
    private void velo$pauseMenuFps(CallbackInfoReturnable<Integer> cir) {
        // Only lowers the result, never raises it: a computed 30 stays 30 under a cap of 60.
        if (MenuFps.pauseMenuOpen()) {
            cir.setReturnValue(Math.min(cir.getReturnValueI(), MenuFps.cap()));
        }
    }

}
