/*
 * Targets the client class by name but declares no members, so it adds nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_310")
public abstract class SkyboxFrameMixin {
}
