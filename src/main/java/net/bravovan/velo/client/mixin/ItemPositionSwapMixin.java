package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.bravovan.velo.client.modules.pvp.ItemPositionModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Routes method_3228's main-arm read through ItemPositionModule so the hands can be swapped.
// require = 0: a miss leaves the hands unswapped.
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class ItemPositionSwapMixin
{
	@Redirect(
		method = "method_3228",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_742;method_6068()Lnet/minecraft/class_1306;"
		),
		require = 0
	)
	private class_1306 velo$swap(class_742 player)
	{
		// The real main arm goes in and the module returns the arm to use, possibly the opposite
		// one.
		return ItemPositionModule.arm(player.method_6068());
	}
}
