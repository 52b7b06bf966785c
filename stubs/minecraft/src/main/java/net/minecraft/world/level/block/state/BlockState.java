// Stand-in for the host game's net.minecraft.world.level.block.state.BlockState: only what the client code names; no game logic.
package net.minecraft.world.level.block.state;

public class BlockState {
}
