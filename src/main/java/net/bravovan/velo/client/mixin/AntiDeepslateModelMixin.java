package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_2680;
import net.minecraft.class_773;
import net.bravovan.velo.client.modules.rendering.AntiDeepslateModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps the model looked up for a block state with the model of the state the
 * Anti Deepslate module picks as its replacement. {@code require} stays 0, so a
 * mapping change only leaves the module inert.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_773.class)
public abstract class AntiDeepslateModelMixin {

    @Inject(method = "method_3335", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$antiDeepslate(class_2680 state, CallbackInfoReturnable<class_1087> cir) {
        // Null means keep the normal model for this state.
        Object replacement = AntiDeepslateModule.replace(state);
        if (replacement != null) {
            // Looks the replacement up through this same method, so the hook runs again for the
            // replacement state.
            cir.setReturnValue(((class_773) (Object) this).method_3335((class_2680) replacement));
        }
    }
}
