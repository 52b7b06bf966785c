/*
 * A mixin on the Minecraft class that VeloMixinPlugin applies with either Vulkan backend and
 * refuses when none is detected.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/client/Minecraft")
public abstract class VulkanCheckpointMixin {
}
