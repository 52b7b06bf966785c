// Stand-in for the host game's net.minecraft.client.renderer.block.BlockModelResolver: only what the client code names; no game logic.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
}
