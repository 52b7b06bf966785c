/*
 * A mixin on the vanilla VulkanRenderPipeline class that VeloMixinPlugin applies whenever a Vulkan
 * backend is detected, RenderPearl's included.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "com/mojang/blaze3d/vulkan/VulkanRenderPipeline")
public abstract class VulkanPipelineCacheMixin {
}
