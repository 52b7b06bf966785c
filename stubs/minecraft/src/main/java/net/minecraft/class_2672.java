// Stand-in for the host game's net.minecraft.class_2672: only what the client code names; no game logic.
package net.minecraft;

public class class_2672 implements class_2596<class_2602> {
    /** ChunkDataS2CPacket(chunk, lightingProvider, skyBits, blockBits): the chunk's coordinates are kept. */
    public class_2672(class_2818 chunk, class_3568 light, java.util.BitSet sky, java.util.BitSet block) {
        // Light and both bit sets are ignored here; the game serialises them.
        this.chunkX = chunk.x;
        this.chunkZ = chunk.z;
    }

    /** The chunk's coordinates: stored. */
    public int chunkX, chunkZ;

    /** getChunkX() / getChunkZ() */
    public int method_11523() { return chunkX; }
    public int method_11524() { return chunkZ; }
}
