// Stand-in for the host game's com.mojang.blaze3d.textures.GpuSampler: a sampler handle that only remembers its filter.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    public final FilterMode filter;

    public GpuSampler(FilterMode filter) { this.filter = filter; }
}
