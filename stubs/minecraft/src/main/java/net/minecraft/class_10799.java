// Stand-in for the host game's net.minecraft.class_10799 (the game's render pipelines, as markers): only what the client code names; no game logic.
package net.minecraft;

public class class_10799 {
    public static final com.mojang.blaze3d.pipeline.RenderPipeline.Snippet field_56838 = new com.mojang.blaze3d.pipeline.RenderPipeline.Snippet();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_56879 = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_56883 = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_56887 = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_59968 = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_61741 = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_61742 = new com.mojang.blaze3d.pipeline.RenderPipeline();
}
