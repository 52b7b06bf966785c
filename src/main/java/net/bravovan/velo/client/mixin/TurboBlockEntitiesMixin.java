/*
 * Client-only Mixin aimed at class_310; @Environment(EnvType.CLIENT) keeps it off dedicated
 * servers, and its empty body injects nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_310.class) @Environment(EnvType.CLIENT) public abstract class TurboBlockEntitiesMixin {
	}
