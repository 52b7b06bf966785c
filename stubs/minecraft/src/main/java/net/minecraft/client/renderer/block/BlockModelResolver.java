// Stand-in for the host game's net.minecraft.client.renderer.block.BlockModelResolver: only what the client code names; no game logic.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
    /** The model manager it resolves from: stored. */
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
}
