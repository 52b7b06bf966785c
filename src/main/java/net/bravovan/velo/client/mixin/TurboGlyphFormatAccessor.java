/*
 * Client-only accessor interface on class_310 that declares nothing, so it has no effect.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_310")
public interface TurboGlyphFormatAccessor {
}
