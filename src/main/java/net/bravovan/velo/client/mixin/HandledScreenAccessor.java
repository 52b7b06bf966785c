package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes where a container screen's panel starts, so slot positions (relative to the panel) can
// be turned into screen positions.
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface HandledScreenAccessor
{
	/**
	 * Left edge of the panel, in GUI pixels.
	 */
	@Accessor("field_2776")
	int velo$left();

	/**
	 * Top edge of the panel, in GUI pixels.
	 */
	@Accessor("field_2800")
	int velo$top();
}
