// Stand-in for the host game's net.minecraft.class_1044: only what the client code names; no game logic.
package net.minecraft;

public class class_1044 {

    /** sampler */
    protected com.mojang.blaze3d.textures.GpuSampler field_63613;
}
