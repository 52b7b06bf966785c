// Stand-in for the host game's net.minecraft.client.renderer.block.BlockModelRenderState: only what the client code names; no game logic.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}
