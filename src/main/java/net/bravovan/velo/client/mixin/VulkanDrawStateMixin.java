/*
 * A mixin on ChunkSectionsToRender that VeloMixinPlugin applies with any detected Vulkan backend,
 * including RenderPearl's, and never without one.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/client/renderer/chunk/ChunkSectionsToRender")
public abstract class VulkanDrawStateMixin {
}
