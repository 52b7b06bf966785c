/*
 * Declares an empty, client-only mixin on class_310; having no members, it changes nothing in that
 * class.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class ItemPhysicsRendererMixin {}
