// Stand-in for the host game's net.minecraft.client.renderer.texture.DynamicTexture: only what the client code names; no game logic.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
