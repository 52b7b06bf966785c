// Stand-in for the host game's net.minecraft.class_12136: only what the client code names; no game logic.
package net.minecraft;

public class class_12136 {

    /** getSampler(filter): one sampler per filter mode. */
    public com.mojang.blaze3d.textures.GpuSampler method_75294(com.mojang.blaze3d.textures.FilterMode filter) {
        return new com.mojang.blaze3d.textures.GpuSampler(filter);
    }
}
