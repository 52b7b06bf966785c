/*
 * Adds the indicator tint to a shield's data and applies it while the shield is drawn. When
 * method_65706 returns, and a ShieldIndicatorModule is active and ShieldTint.holder is a
 * class_1297, the returned class_9323 is rebuilt with a class_9282 entry holding the module's
 * tint. The method_65707 draw is wrapped so that ShieldTint.drawing holds that entry's value while
 * the original runs. Inside that draw, ShieldTint.tintArg replaces argument 8 of the method_73494
 * call, so the tint reaches the draw only through the data and the static ShieldTint.drawing.
 */
package net.bravovan.velo.devbuild.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10509;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_811;
import net.minecraft.class_9282;
import net.minecraft.class_9323;
import net.minecraft.class_9334;
import net.bravovan.velo.devbuild.ShieldIndicatorModule;
import net.bravovan.velo.devbuild.ShieldTint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Delivers the indicator tint as the shield's dyed-color component and applies it while the shield model is drawn. */
@Environment(EnvType.CLIENT)
@Mixin(class_10509.class)
public abstract class ShieldTintMixin {
    @Inject(
            method = "method_65706(Lnet/minecraft/class_1799;)Lnet/minecraft/class_9323;",
            at = @At("RETURN"),
            cancellable = true)
    private void velo$tintData(class_1799 stack, CallbackInfoReturnable<class_9323> cir) {
        ShieldIndicatorModule module = ShieldIndicatorModule.active();
        // Returns early when there is no active module or when holder is null or another type,
        // since instanceof is false for null; the original data is then returned unchanged.
        if (module == null || !(ShieldTint.holder instanceof class_1297 holder)) return;

        int tint = module.tintFor(holder, stack);
        if (!ShieldIndicatorModule.hasTint(tint)) return;

        class_9323.class_9324 builder = class_9323.method_57827();
        // Copies every original entry first, so the rebuilt data differs only by the tint entry; a
        // null return gives data holding the tint alone.
        if (cir.getReturnValue() != null) builder.method_57839(cir.getReturnValue());
        builder.method_57840(class_9334.field_49644, new class_9282(tint));
        cir.setReturnValue(builder.method_57838());
    }

    @WrapMethod(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V")
    private void velo$draw(
            class_9323 data, class_811 context, class_4587 matrices, class_11659 queue, int light, int overlay, boolean glint, int outline, Operation<Void> original) {
        // Expose the dyed color to ShieldTint for the duration of this draw, restoring the previous value afterwards.
        class_9282 dyed = data != null && ShieldIndicatorModule.active() != null
                ? data.method_58694(class_9334.field_49644) : null;
        // Saving the previous value lets a nested draw hand back the outer draw's tint.
        int previous = ShieldTint.drawing;
        // Zero stands for no tint entry, or for no active module.
        ShieldTint.drawing = dyed == null ? 0 : dyed.comp_2384();
        try {
            // Light is adjusted by ShieldTint, and glint is forced on while a flash is active.
            original.call(data, context, matrices, queue, ShieldTint.light(light), overlay, glint || ShieldTint.flash() > 0, outline);
        } finally {
            // Runs in finally, so a draw that throws cannot leave a stale tint for later draws.
            ShieldTint.drawing = previous;
        }
    }

    @ModifyArg(
            method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_11659;method_73494(Lnet/minecraft/class_630;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IILnet/minecraft/class_1058;ZZILnet/minecraft/class_11683$class_11792;I)V"),
            index = 8)
    private int velo$tint(int vanilla) {
        // Called inside the wrapped draw, so ShieldTint.drawing holds this shield's tint at that
        // point.
        return ShieldTint.tintArg(vanilla);
    }
}
