// Stand-in for the host game's net.minecraft.class_276: only what the client code names; no game logic.
package net.minecraft;

public class class_276 {

    /** The colour and depth views: stored (null depth = none). */
    public com.mojang.blaze3d.textures.GpuTextureView colorView = new com.mojang.blaze3d.textures.GpuTextureView(), depthView;
    /** The colour texture: stored (null until the launcher or a test makes one). */
    public com.mojang.blaze3d.textures.GpuTexture colorTexture;
    /** getColorAttachment() */
    public com.mojang.blaze3d.textures.GpuTexture method_30277() { return colorTexture; }
    /** getColorAttachmentView() */
    public com.mojang.blaze3d.textures.GpuTextureView method_71639() { return colorView; }
    /** getDepthAttachmentView() */
    public com.mojang.blaze3d.textures.GpuTextureView method_71640() { return depthView; }
    /** The depth texture: stored (null = none). */
    public com.mojang.blaze3d.textures.GpuTexture depthTexture;
    /** getDepthAttachment() */
    public com.mojang.blaze3d.textures.GpuTexture method_30278() { return depthTexture; }
    /** textureWidth, textureHeight: stored (the launcher or a test sets them). */
    public int field_1482, field_1481;
    /** resize(width, height): stores the new size (the stand-in holds no pixels). */
    public void method_1234(int width, int height) { field_1482 = width; field_1481 = height; }
}
