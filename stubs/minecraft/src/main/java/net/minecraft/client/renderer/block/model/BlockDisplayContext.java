// Stand-in for the host game's net.minecraft.client.renderer.block.model.BlockDisplayContext: only what the client code names; no game logic.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
}
