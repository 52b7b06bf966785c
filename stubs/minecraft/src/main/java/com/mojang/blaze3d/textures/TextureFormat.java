// Stand-in for the host game's com.mojang.blaze3d.textures.TextureFormat.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, RED8, RED8I, DEPTH32
}
