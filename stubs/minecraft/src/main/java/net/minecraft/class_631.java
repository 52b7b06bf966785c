// Stand-in for the host game's net.minecraft.class_631 (ClientChunkManager): the loaded chunks, stored.
package net.minecraft;

public class class_631 {
    private final class_638 world;
    /** The loaded chunks by packed x << 32 | z: stored, set by the launcher or a test. */
    public final java.util.Map<Long, class_2818> chunks = new java.util.HashMap<>();

    public class_631(class_638 world) { this.world = world; }

    /** getChunk(x, z, status, create): a loaded chunk, else null. */
    public class_2818 method_2857(int x, int z, class_2806 status, boolean create) { return chunks.get(((long) x << 32) | (z & 0xFFFFFFFFL)); }
}
