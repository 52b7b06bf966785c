// Stand-in for the host game's net.minecraft.client.renderer.block.BlockAndTintGetter: only what the client code names; no game logic.
package net.minecraft.client.renderer.block;

public class BlockAndTintGetter {
    /** The block states by position: stored, set by the launcher or a test. */
    public final java.util.Map<java.util.List<Integer>, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();

    /**
     * Gives null for a position never stored, where the game gives an air state.
     */
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return blocks.get(java.util.List.of(pos.getX(), pos.getY(), pos.getZ()));
    }
}
