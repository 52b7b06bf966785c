package net.bravovan.velo.client.modules.performance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/**
 * Reuses the {@code long[]} arrays of Sodium's render tree between passes.
 *
 * Arrays taken during a pass are collected in a per-thread batch. The "flat" arrays are returned to the free list when
 * the pass ends; the result arrays are held until the batch's owners have been seen in use and then are no longer in
 * use, at which point they are returned as well.
 *
 * Leaking an array to GC is always safe; a mistake must cost speed, never correctness.
 */
@Environment(EnvType.CLIENT)
public final class SodiumTreePool {
    /**
     * Pooling stays on unless the property is exactly "false"; any other value, or none, leaves it
     * on.
     */
    public static final boolean ON = !"false".equals(System.getProperty("velo.sodiumTreePool"));

    public static final int SIZE = 4096;
    private static final int MAX_FREE = 64;

    // How many sweeps a batch that was never seen in use is tracked before it is dropped (left to GC).
    private static final int MAX_UNPUBLISHED_SWEEPS = 600;

    // Free arrays; they are zeroed when taken.
    private static final ConcurrentLinkedQueue<long[]> FREE = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger FREE_COUNT = new AtomicInteger();

    // The batch of the pass running on this thread, or null when not pooling.
    private static final ThreadLocal<Batch> CURRENT = new ThreadLocal<>();

    // Finished batches awaiting liveness tracking; drained by sweep.
    private static final ConcurrentLinkedQueue<Batch> FINISHED = new ConcurrentLinkedQueue<>();
    /**
     * Only touched from sweep, which is not synchronized, so sweep must run on one thread at a
     * time.
     */
    private static final ArrayList<Batch> TRACKED = new ArrayList<>();

    /**
     * The manager the tracked batches belong to. When a different manager sweeps, tracking starts over without
     * releasing anything.
     */
    private static Object trackedOwner;

    private SodiumTreePool() {
    }

    @Environment(EnvType.CLIENT)
    private static final class Batch {
        final ArrayList<long[]> flat = new ArrayList<>(8);
        final ArrayList<long[]> results = new ArrayList<>(8);
        /**
         * {@code {wide, regular, local}} for this batch; any of them may be null.
         */
        Object[] owners;
        boolean published;
        int sweeps;
    }

    /**
     * Starts a pass on this thread. A batch is only created when the pool is on and turbo is active.
     */
    public static void beginPass() {
        // Setting null when pooling is off also clears any batch left over from an earlier pass on
        // this thread.
        CURRENT.set(ON && PerformanceBoostModule.turbo ? new Batch() : null);
    }

    /**
     * True when the pass on this thread is collecting arrays.
     */
    public static boolean pooling() {
        return CURRENT.get() != null;
    }

    /**
     * A zeroed array of {@link #SIZE} longs, reused when possible. {@code portal=true} marks it as a flat array that
     * is released at the end of the pass; otherwise it is held as a result.
     */
    public static long[] take(boolean portal) {
        Batch batch = CURRENT.get();
        // An array may come from the free list even when no batch is active; it is then handed out
        // untracked and left to GC.
        long[] array = FREE.poll();
        if (array != null) {
            FREE_COUNT.decrementAndGet();
            // Zeroed here rather than when recycled.
            Arrays.fill(array, 0L);
            REUSED.incrementAndGet();
        } else {
            array = new long[SIZE];
            FRESH.incrementAndGet();
        }
        // Arrays taken outside a pooled pass belong to no batch and are never returned to the free
        // list.
        if (batch != null) (portal ? batch.flat : batch.results).add(array);
        return array;
    }

    public static final AtomicInteger REUSED = new AtomicInteger();
    public static final AtomicInteger FRESH = new AtomicInteger();
    private static final boolean PROFILE = Boolean.getBoolean("velo.renderProfile");
    private static long lastLog;

    /**
     * Ends the pass on this thread. Flat arrays are released right away; the results are only kept for tracking when
     * there are any and {@code known} is set, otherwise they are left to GC.
     */
    public static void endPass(Object wide, Object regular, Object local, boolean known) {
        Batch batch = CURRENT.get();
        // Removed before the null check so a pass always leaves the thread with no batch.
        CURRENT.remove();
        if (batch == null) return;

        release(batch.flat);
        batch.flat.clear();

        // Without known owners, liveness could never be proven, so the results are dropped to GC
        // rather than reused early.
        if (!batch.results.isEmpty() && known) {
            batch.owners = new Object[] { wide, regular, local };
            FINISHED.add(batch);
        }
    }

    /**
     * Tracks finished batches and releases the results of those whose owners were seen in use and no longer are.
     */
    public static void sweep(Object manager, Collection<?> live, Object renderTree) {
        // Compared by identity; the first call with any manager clears the (empty) state and
        // adopts it.
        if (manager != trackedOwner) {
            // A new manager: forget the old batches without releasing their arrays.
            TRACKED.clear();
            FINISHED.clear();
            trackedOwner = manager;
        }
        Batch b;
        while ((b = FINISHED.poll()) != null) TRACKED.add(b);

        if (PROFILE) {
            long now = System.nanoTime();
            if (now - lastLog > 10_000_000_000L) {
                lastLog = now;
                BravoVan.LOGGER.info("Velo Sodium tree pool: {} reused, {} new arrays, {} passes held, {} free",
                    REUSED.getAndSet(0), FRESH.getAndSet(0), TRACKED.size(), FREE_COUNT.get());
            }
        }

        // Iterating backwards keeps indices valid while removing entries.
        for (int i = TRACKED.size() - 1; i >= 0; i--) {
            Batch batch = TRACKED.get(i);
            // A batch must be seen in use at least once before it can be released; otherwise a
            // batch whose owners were not yet published would be recycled while still needed.
            if (inUse(batch, live, renderTree)) batch.published = true;
            else if (batch.published) {
                release(batch.results);
                TRACKED.remove(i);
            } else if (++batch.sweeps > MAX_UNPUBLISHED_SWEEPS) TRACKED.remove(i);
        }
    }

    /**
     * True while any of the batch's owners is the render tree or one of the live objects.
     */
    private static boolean inUse(Batch batch, Collection<?> live, Object renderTree) {
        for (Object owner : batch.owners) {
            if (owner == null) continue;

            if (owner == renderTree) return true;

            for (Object liveOwner : live) if (liveOwner == owner) return true;
        }
        return false;
    }

    private static void release(ArrayList<long[]> arrays) {
        for (long[] array : arrays) {
            // Only full-size arrays are kept, and no more than MAX_FREE of them.
            if (array.length != SIZE || FREE_COUNT.get() >= MAX_FREE) continue;
            FREE.add(array);
            FREE_COUNT.incrementAndGet();
        }
    }
}
