/*
 * After method_19321 of class_4184 finishes, while PetsModule.riding() is true, it sets the camera
 * to the position from method_71156 raised by PetsModule.seatHeight(), with x and z kept.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.bravovan.velo.dev.pets.PetsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class PetRideCameraMixin {

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow public abstract class_243 method_71156();

    // While riding a pet, raise the camera by the seat height.
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void velo$rideCamera(CallbackInfo ci) {
        if (PetsModule.riding()) {
            class_243 p = this.method_71156();
            // field_1351 goes in as y, so a seat height of 0.5 with y at 64.0 puts the camera at
            // 64.5.
            method_19327(p.field_1352, p.field_1351 + PetsModule.seatHeight(), p.field_1350);
        }
    }
}
