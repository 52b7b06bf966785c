/*
 * A Pseudo mixin on the Minecraft class, so Mixin tolerates an absent target; VeloMixinPlugin
 * requires both a Vulkan backend and Sodium.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/minecraft/client/Minecraft")
public abstract class VeloShadowSodiumMixin {
}
