// Stand-in for the host game's net.minecraft.world.level.block.state.BlockBehaviour: only what the client code names; no game logic.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    /**
     * Concrete here; the game's BlockStateBase is abstract.
     */
    public static class BlockStateBase {
    }
}
