// Stand-in for the host game's net.minecraft.core.BlockPos: only what the client code names; no game logic.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
