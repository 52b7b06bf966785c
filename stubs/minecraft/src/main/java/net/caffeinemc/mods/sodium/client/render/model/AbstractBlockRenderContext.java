// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.model;

public class AbstractBlockRenderContext {
    /** The block being rendered, its position and the level: stored. */
    protected net.minecraft.world.level.block.state.BlockState state;
    protected net.minecraft.core.BlockPos pos;
    protected net.minecraft.client.renderer.block.BlockAndTintGetter level;
}
