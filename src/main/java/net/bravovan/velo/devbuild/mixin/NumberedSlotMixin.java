/*
 * Hooks slot drawing in class_465 so that NumberedInventoryModule can paint a number for each
 * slot, underneath that slot's contents.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.bravovan.velo.devbuild.slots.NumberedInventoryModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class NumberedSlotMixin {

    // Draw the slot number before the slot itself, so the item paints over it.
    @Inject(method = "method_2385", at = @At("HEAD"))
    private void velo$slotNumber(class_332 context, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        // The screen is passed in as this, along with the draw context and the slot. The mouse
        // position is not used.
        NumberedInventoryModule.drawBehind(this, context, slot);
    }
}
