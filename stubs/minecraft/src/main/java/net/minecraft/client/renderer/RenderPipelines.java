// Stand-in for the host game's net.minecraft.client.renderer.RenderPipelines: only what the client code names; no game logic.
package net.minecraft.client.renderer;

public class RenderPipelines {
    /** The shared snippets pipelines are built from. */
    private static final com.mojang.blaze3d.pipeline.RenderPipeline.Snippet GLOBALS_SNIPPET = new com.mojang.blaze3d.pipeline.RenderPipeline.Snippet(),
            ITEM_SNIPPET = new com.mojang.blaze3d.pipeline.RenderPipeline.Snippet(),
            ENTITY_SNIPPET = new com.mojang.blaze3d.pipeline.RenderPipeline.Snippet();
}
