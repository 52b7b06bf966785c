package net.bravovan.velo.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2394;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the static tracked-data key of a living entity's effect particles (potion swirls).
@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public interface LivingEntityEffectsAccessor
{
	/**
	 * Static accessor; the body is replaced by Mixin and throws only if the mixin did not apply.
	 */
	@Accessor("field_49792")
	static class_2940<List<class_2394>> velo$effectParticles()
	{
		throw new AssertionError();
	}
}
