/*
 * Mixin interface on the Minecraft client class; it declares no methods, so it exposes nothing.
 */
package net.bravovan.velo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.Minecraft")
public interface TurboEntityPartAccessor {

}
