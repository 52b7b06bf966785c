// Stand-in for the host game's com.mojang.blaze3d.systems.CommandEncoder: opens render passes and keeps them for inspection.
package com.mojang.blaze3d.systems;

public class CommandEncoder {
    /** Every pass opened, in order. */
    public final java.util.List<RenderPass> passes = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Every texture copy asked for, as "source -> target". */
    public final java.util.List<String> copies = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** copyTextureToTexture(source, target, mip, dstX, dstY, srcX, srcY, width, height) */
    public void copyTextureToTexture(com.mojang.blaze3d.textures.GpuTexture source, com.mojang.blaze3d.textures.GpuTexture target,
            int mip, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        copies.add(source.getLabel() + " -> " + target.getLabel());
    }

    /** copyTextureToBuffer(source, target, offset, callback, mip): recorded; the callback runs as the copy is done. */
    public void copyTextureToBuffer(com.mojang.blaze3d.textures.GpuTexture source, com.mojang.blaze3d.buffers.GpuBuffer target,
            long offset, Runnable callback, int mip) {
        copies.add(source.getLabel() + " -> " + target.label());
        // Runs the callback at once and copies no pixels, unlike the game, which runs it only
        // after the GPU copy has finished.
        callback.run();
    }

    /** Every clear asked for, by the colour texture's label. */
    public final java.util.List<String> clears = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** clearColorAndDepthTextures(color, clearColor, depth, clearDepth) */
    public void clearColorAndDepthTextures(com.mojang.blaze3d.textures.GpuTexture color, int clearColor,
            com.mojang.blaze3d.textures.GpuTexture depth, double clearDepth) {
        clears.add(color == null ? "none" : color.getLabel());
    }

    /** mapBuffer(buffer, read, write) */
    public com.mojang.blaze3d.buffers.GpuBuffer.MappedView mapBuffer(com.mojang.blaze3d.buffers.GpuBuffer buffer, boolean read, boolean write) {
        return new com.mojang.blaze3d.buffers.GpuBuffer.MappedView(buffer.contents());
    }

    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color,
            java.util.OptionalInt clearColor, com.mojang.blaze3d.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        RenderPass pass = new RenderPass();
        pass.log.add("pass " + label.get());
        passes.add(pass);
        return pass;
    }
}
