// Stand-in for the host game's net.minecraft.class_4076: only what the client code names; no game logic.
package net.minecraft;

public class class_4076 {
    private final int x, y, z;

    /** ChunkSectionPos.from(x, y, z) as a stored triple. */
    public class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getSectionX() / getSectionZ() */
    public int method_18674() { return x; }
    public int method_18687() { return z; }
}
