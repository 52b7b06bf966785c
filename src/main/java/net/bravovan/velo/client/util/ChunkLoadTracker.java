package net.bravovan.velo.client.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Chunk deliveries timed by ChunkLoadTimingMixin while the Chunk Load Profiler runs: the dimension,
 * the chunk and how long the game took to take it in. Keeps the most recent loads.
 */
@Environment(EnvType.CLIENT)
public final class ChunkLoadTracker {

    public record Load(String dimension, int chunkX, int chunkZ, long nanos) {}

    private static final int MAX = 4096;
    private static final Deque<Load> LOADS = new ArrayDeque<>();

    private ChunkLoadTracker() {}

    public static synchronized void recordLoad(String dimension, int chunkX, int chunkZ, long nanos) {
        // At most 4096 loads are kept. When full, the oldest is dropped before the new one is
        // added, so the size never exceeds MAX.
        if (LOADS.size() >= MAX) LOADS.removeFirst();
        LOADS.addLast(new Load(dimension, chunkX, chunkZ, nanos));
    }

    /** The recorded loads, oldest first. */
    public static synchronized List<Load> loads() {
        // A copy taken under the lock, so callers can iterate while new loads keep arriving.
        return new ArrayList<>(LOADS);
    }
}
