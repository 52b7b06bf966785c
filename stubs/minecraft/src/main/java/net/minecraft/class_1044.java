// Stand-in for the host game's net.minecraft.class_1044: only what the client code names; no game logic.
package net.minecraft;

public class class_1044 {

    /** sampler */
    protected com.mojang.blaze3d.textures.GpuSampler field_63613;
    /** glTexture, glTextureView */
    protected com.mojang.blaze3d.textures.GpuTexture field_56974;
    protected com.mojang.blaze3d.textures.GpuTextureView field_60597;

    /** The texture view: stored. */
    public com.mojang.blaze3d.textures.GpuTextureView glView = new com.mojang.blaze3d.textures.GpuTextureView();
    /** getGlTextureView() */
    public com.mojang.blaze3d.textures.GpuTextureView method_71659() { return glView; }
}
