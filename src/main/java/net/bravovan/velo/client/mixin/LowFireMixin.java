package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;
import net.bravovan.velo.client.modules.pvp.LowFireModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Retunes the fire overlay: lowered by the module offset and scaled toward
 * the module opacity, or skipped outright when hidden. Everything is
 * {@code require = 0} so a missing target only disables the module.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public abstract class LowFireMixin {

    /** Whether the head pushed a matrix that the return has to pop. */
    @Unique
    private static boolean velo$pushed;

    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true, require = 0)
    private static void velo$lower(class_4587 matrices, class_4597 consumers,
                                   class_1058 sprite, CallbackInfo ci) {
        // Hiding cancels at the head before anything is pushed, so the return hook must see no
        // pending push; it still reads the last value of velo$pushed, which the previous call has
        // already cleared.
        if (LowFireModule.hide()) {
            ci.cancel();
            return;
        }
        float offset = LowFireModule.offset();
        // The flag is static and set per call, so the head and return of one render pair up only
        // because the calls do not nest or overlap.
        velo$pushed = offset > 0.0F;
        if (velo$pushed) {
            // Push before translating so the downward shift stays local to this overlay and is
            // undone by the matching pop.
            matrices.method_22903();
            matrices.method_46416(0.0F, -offset, 0.0F);
        }
    }

    @Inject(method = "method_23070", at = @At("RETURN"), require = 0)
    private static void velo$restore(class_4587 matrices, class_4597 consumers,
                                     class_1058 sprite, CallbackInfo ci) {
        // Cleared before popping so a failed pop cannot leave the flag set for the next call.
        if (velo$pushed) {
            velo$pushed = false;
            matrices.method_22909();
        }
    }

    /**
     * Example: with the module opacity at 0.5 the constant 0.9 becomes 0.45; at 1.0 the vanilla
     * value is kept.
     */
    @ModifyConstant(method = "method_23070",
            constant = @Constant(floatValue = 0.9F), require = 0)
    private static float velo$alpha(float alpha) {
        return alpha * LowFireModule.alpha();
    }
}
