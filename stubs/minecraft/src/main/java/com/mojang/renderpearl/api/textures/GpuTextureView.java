// Stand-in for the host game's com.mojang.renderpearl.api.textures.GpuTextureView: only what the client code names; no game logic.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
