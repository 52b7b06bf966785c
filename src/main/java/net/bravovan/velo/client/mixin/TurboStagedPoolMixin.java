/*
 * Mixes into the Minecraft client class with an empty body, leaving its code unmodified.
 */
package net.bravovan.velo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.Minecraft")
public abstract class TurboStagedPoolMixin {

}
