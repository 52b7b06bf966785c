/*
 * Mixin interface on class_8113.class_8123 that lets outside code reach the instance's
 * method_48915 result and its field_42442 value.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes a text display's composed text component and its layout.
@Environment(EnvType.CLIENT)
@Mixin(class_8113.class_8123.class)
public interface HologramAccessor
{
	/**
	 * Because this is an invoker, velo$text runs method_48915 on each call rather than reading a
	 * stored field.
	 */
	@Invoker("method_48915")
	class_2561 velo$text();

	@Accessor("field_42442")
	class_8113.class_8123.class_8125 velo$layout();
}
