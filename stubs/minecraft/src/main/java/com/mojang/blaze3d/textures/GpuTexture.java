// Stand-in for the host game's com.mojang.blaze3d.textures.GpuTexture: a texture's stored size, usage and format; no
// pixels.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final TextureFormat format;
    private final int width;
    private final int height;

    /**
     * Unlike the game's abstract texture, this one is built directly and keeps no layer or
     * mip-level count.
     */
    public GpuTexture(String label, int usage, TextureFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public TextureFormat getFormat() { return format; }
    /** Size at a mip level. */
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
}
