package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11685;
import net.bravovan.velo.client.modules.pvp.LowFireModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Lowers the flames drawn on a burning entity by scaling the second float argument (ordinal 1) by
// LowFireModule's factor. require = 0: a miss leaves vanilla flames.
@Environment(EnvType.CLIENT)
@Mixin(class_11685.class)
public abstract class LowFireEntityMixin
{
	/**
	 * Ordinal 1 selects the second float argument; argsOnly restricts the match to parameters.
	 */
	@ModifyVariable(
		method = "method_73004",
		at = @At(
			value = "HEAD"
		),
		ordinal = 1,
		argsOnly = true,
		require = 0
	)
	private static float velo$lowFlames(float y)
	{
		// With a scale of 0.5, a value of 1.0 becomes 0.5; a scale of 1 leaves the flames
		// unchanged.
		return y * LowFireModule.entityFireScale();
	}
}
