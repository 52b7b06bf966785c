/*
 * Changes the result of class_1007.method_23206 only when the render state's field_53528 equals
 * the local player's method_5628 value and PetsModule.riding() is true; every other call returns
 * the vanilla result untouched.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.dev.pets.PetsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PetRideMixin {

    // While the local player rides a pet, adjust its render state and lift
    // the returned position by the seat height.
    @Inject(method = "method_23206(Lnet/minecraft/class_10055;)Lnet/minecraft/class_243;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void velo$ride(class_10055 state, CallbackInfoReturnable<class_243> cir) {
        // field_1724 is null when no local player exists, and the following check returns early in
        // that case.
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || state.field_53528 != player.method_5628() || !PetsModule.riding()) {
            return;
        }
        // These writes change the state object itself, not just the returned position, so later
        // use of this state sees them.
        state.field_53413 = true;
        state.field_53451 = 0.0f;
        // method_1031 gets (0, seatHeight, 0), raising only the middle coordinate; for example, a
        // seat height of 0.5 turns a y of 70 into 70.5.
        cir.setReturnValue(cir.getReturnValue().method_1031(0.0, PetsModule.seatHeight(), 0.0));
    }
}
