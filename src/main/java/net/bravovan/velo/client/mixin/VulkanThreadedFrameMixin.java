/*
 * A mixin on the Minecraft class that needs a Vulkan backend; VeloMixinPlugin refuses it when
 * RenderPearl's backend is found.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/client/Minecraft")
public abstract class VulkanThreadedFrameMixin {
}
