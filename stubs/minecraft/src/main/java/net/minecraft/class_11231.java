// Stand-in for the host game's net.minecraft.class_11231 (TextureSetup): which textures an element samples.
package net.minecraft;

public class class_11231 {
    /** empty(): no texture. */
    public static class_11231 method_70899() { return new class_11231(); }

    /** The sampled texture and its sampler: stored (null for empty()). */
    public com.mojang.blaze3d.textures.GpuTextureView texture;
    public com.mojang.blaze3d.textures.GpuSampler sampler;

    /** One texture with its sampler. */
    public static class_11231 method_70900(com.mojang.blaze3d.textures.GpuTextureView texture,
            com.mojang.blaze3d.textures.GpuSampler sampler) {
        class_11231 setup = new class_11231();
        setup.texture = texture;
        setup.sampler = sampler;
        return setup;
    }
}
