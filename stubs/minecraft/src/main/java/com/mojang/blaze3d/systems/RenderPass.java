// Stand-in for the host game's com.mojang.blaze3d.systems.RenderPass: records what it is asked to draw.
package com.mojang.blaze3d.systems;

/**
 * Logs calls as text; the game's pass draws.
 */
public class RenderPass implements AutoCloseable {
    /** What the pass was asked to do, in order (the stand-in draws nothing). */
    public final java.util.List<String> log = new java.util.ArrayList<>();
    public boolean closed;

    public void setPipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) { log.add("pipeline " + pipeline.location); }
    public void bindTexture(String name, com.mojang.blaze3d.textures.GpuTextureView view, com.mojang.blaze3d.textures.GpuSampler sampler) { log.add("texture " + name); }
    public void enableScissor(int x, int y, int width, int height) { log.add("scissor " + x + " " + y + " " + width + " " + height); }
    public void draw(int first, int count) { log.add("draw " + first + " " + count); }

    @Override
    public void close() { closed = true; }
}
