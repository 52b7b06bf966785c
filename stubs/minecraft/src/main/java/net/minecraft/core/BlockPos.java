// Stand-in for the host game's net.minecraft.core.BlockPos: only what the client code names; no game logic.
package net.minecraft.core;

/**
 * Equality and hashing here are by identity, unlike the game's BlockPos, which compares
 * coordinates.
 */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
