package net.bravovan.velo.client.cosmetics;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Runs slow work off the client thread, reporting back by polling.
 *
 * <p>The pattern: the render/tick loop asks {@link #poll}; the first time it's asked
 * for a given key it kicks the work onto a background thread and returns
 * {@code null} right away. Every call after that returns {@code null} too,
 * until the background work finishes - at which point the very next call
 * returns the result, once.
 *
 * <p>{@code poll()} never blocks waiting for the work to finish.
 */
@Environment(EnvType.CLIENT)
public final class AsyncLoad {

    // Two workers, named and low priority, so cosmetic loading stays in the
    // background. Daemon so a stuck job never keeps the JVM alive.
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2,
            runnable -> {
                Thread thread = new Thread(runnable, "velo-cosmetic-load");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    private static final ConcurrentHashMap<String, CompletableFuture<Object>> JOBS = new ConcurrentHashMap<>();

    private AsyncLoad() {
    }

    /**
     * Non-blocking: on first call for {@code key} this starts {@code job} off
     * thread and returns {@code null}. Every call after that returns
     * {@code null} too until the job is done - at which point the next call
     * returns the result and forgets the job, so the key can be loaded again
     * later.
     *
     * <p>An exception thrown by {@code job} is rethrown here, wrapped in a
     * {@link RuntimeException}, once the job has finished.
     */
    public static <T> T poll(String key, Callable<T> job) {
        // One future per key: computeIfAbsent starts the job only when no entry exists, so
        // repeated polls while it runs never submit it twice.
        CompletableFuture<Object> future = JOBS.computeIfAbsent(key,
                k -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return job.call();
                    } catch (Exception ex) {
                        // Checked exceptions are wrapped so supplyAsync can carry them; the catch
                        // below unwraps this back to the job's own exception.
                        throw new CompletionException(ex);
                    }
                }, POOL));

        // Still running: tell the caller nothing yet. Never joined while
        // unfinished, so the calling thread is never stalled.
        if (!future.isDone()) {
            // A key that is never polled again keeps its finished future in JOBS, holding the
            // result until some later poll collects it.
            return null;
        }

        // Finished: only hand the result back once. Retire this job so the key
        // can be looked up again next time rather than forever reporting its
        // stale, already-delivered result.
        JOBS.remove(key, future);

        // join cannot block here because the future is already done; it only yields the value or
        // the stored failure.
        try {
            @SuppressWarnings("unchecked")
            T result = (T) future.join();
            return result;
        } catch (CompletionException e) {
            // A failed job is also removed above, so the next poll for the same key starts a fresh
            // attempt.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
