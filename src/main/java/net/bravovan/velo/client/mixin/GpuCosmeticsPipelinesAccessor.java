/*
 * Exposes three static RenderPipeline.Snippet fields of RenderPipelines as static getters.
 */
package net.bravovan.velo.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface GpuCosmeticsPipelinesAccessor {

    @Accessor("GLOBALS_SNIPPET")
    static RenderPipeline.Snippet velo$globals() { throw new AssertionError(); }

    @Accessor("ITEM_SNIPPET")
    static RenderPipeline.Snippet velo$heldBase() { throw new AssertionError(); }

    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet velo$entityBase() { throw new AssertionError(); }
}
