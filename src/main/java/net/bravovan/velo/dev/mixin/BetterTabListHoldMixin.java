/*
 * Passes the boolean that method_55804 of class_329 gets from its method_1434 call to
 * BetterTabListModule.holdOpen, and the game uses whatever holdOpen returns in its place.
 */
package net.bravovan.velo.dev.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.bravovan.velo.dev.tweaks.BetterTabListModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class BetterTabListHoldMixin {

    // Lets the module keep the tab list open regardless of the key state.
    @ModifyExpressionValue(
        method = "method_55804",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_304;method_1434()Z"),
        require = 0
    )
    private boolean velo$holdOpen(boolean down) {
        // Because require is 0, a missing call site leaves vanilla behavior and raises no error.
        return BetterTabListModule.holdOpen(down);
    }
}
