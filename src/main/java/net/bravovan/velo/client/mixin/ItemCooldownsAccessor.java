package net.bravovan.velo.client.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1796;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the private cooldown map + tick counter from ItemCooldowns so the overlay can show the
// full duration (not just the remaining percentage).
@Environment(EnvType.CLIENT)
@Mixin(class_1796.class)
public interface ItemCooldownsAccessor
{
	/**
	 * The value type is wildcarded because the entry type is not referenced here.
	 */
	@Accessor("field_8024")
	Map<class_2960, ?> velo$entries();

	/**
	 * Tick counter that the entries are measured against.
	 */
	@Accessor("field_8025")
	int velo$tick();
}
