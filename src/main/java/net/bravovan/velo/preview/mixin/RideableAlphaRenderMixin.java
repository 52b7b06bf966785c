/*
 * Declares a mixin on class_310 for the client environment only; it has no members, so it changes
 * nothing in its target.
 */
package net.bravovan.velo.preview.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class RideableAlphaRenderMixin {
}
