/*
 * Client-only mixin on class_310 with no members, so it changes nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_310")
public abstract class TurboHudBarsMixin {
}
