// Stand-in for the host game's com.mojang.blaze3d.systems.GpuDevice: only what the client code names; no game logic.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() { return encoder; }
    /** createTexture(label, usage, format, width, height, depthOrLayers, mipLevels) */
    public com.mojang.blaze3d.textures.GpuTexture createTexture(java.util.function.Supplier<String> label, int usage,
            com.mojang.blaze3d.textures.TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        // Depth or layers and mip levels are dropped here; the game's texture keeps both.
        return new com.mojang.blaze3d.textures.GpuTexture(label.get(), usage, format, width, height);
    }
    /** createBuffer(label, usage, size) */
    public com.mojang.blaze3d.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, int size) {
        return new com.mojang.blaze3d.buffers.GpuBuffer(label == null ? null : label.get(), usage, size);
    }
    /** createTextureView(texture) */
    public com.mojang.blaze3d.textures.GpuTextureView createTextureView(com.mojang.blaze3d.textures.GpuTexture texture) {
        return new com.mojang.blaze3d.textures.GpuTextureView();
    }

    /** The renderer, backend and version names (the launcher or a test sets them). */
    public String renderer = "Stand-in renderer", backendName = "OpenGL", version = "3.3";

    public String getRenderer() { return renderer; }

    public String getBackendName() { return backendName; }

    public String getVersion() { return version; }
}
