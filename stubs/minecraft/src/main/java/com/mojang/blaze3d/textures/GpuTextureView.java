// Stand-in for the host game's com.mojang.blaze3d.textures.GpuTextureView: a view of a texture.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
