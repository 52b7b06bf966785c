/*
 * Requests one garbage collection on a background thread about five seconds after the client
 * leaves a world, then logs the heap size before and after. register hooks the end-of-tick event
 * only when velo.noMemoryTrim is unset and the JVM collects explicitly without stopping the world.
 * The tick handler tracks world state and idle time, and trim runs the collection.
 */
package net.bravovan.velo.client.util;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.BravoVan;

@Environment(EnvType.CLIENT)
public final class MemoryTrim {

    private static final long DELAY_NANOS = 5_000_000_000L;

    /**
     * Starts true, so a trim also follows startup before any world is joined; it is cleared once a
     * trim launches, so each leave triggers at most one.
     */
    private static boolean wasInWorld = true;
    private static long idleSince;
    private static volatile boolean running;

    public static volatile long trimmedUsedMb;

    private MemoryTrim() {}

    public static void register() {
        if (Boolean.getBoolean("velo.noMemoryTrim")) return;
        if (!concurrentExplicitGc()) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean inWorld = client.field_1687 != null;
            if (inWorld) {
                wasInWorld = true;
                idleSince = 0;
                return;
            }
            if (!wasInWorld) return;
            if (ClientCompat.reloadingResources()) return;
            long now = System.nanoTime();
            // Zero means no idle start is recorded: the first idle tick stores the time, and a
            // tick at least 5 s later launches the thread.
            if (idleSince == 0) idleSince = now;
            else if (now - idleSince >= DELAY_NANOS && !running) {
                wasInWorld = false;
                idleSince = 0;
                running = true;
                Thread.ofPlatform().daemon().name("velo-memory-trim").priority(Thread.MIN_PRIORITY)
                        .start(MemoryTrim::trim);
            }
        });
    }

    private static void trim() {
        try {
            Runtime rt = Runtime.getRuntime();
            long before = rt.totalMemory();
            long start = System.nanoTime();
            System.gc();
            // Shifting by 20 converts bytes to MB, so 1,610,612,736 used bytes gives 1536.
            trimmedUsedMb = (rt.totalMemory() - rt.freeMemory()) >> 20;
            BravoVan.LOGGER.info("[Velo] memory trim: heap {} MB -> {} MB committed ({} MB used) in {} ms",
                    before >> 20, rt.totalMemory() >> 20,
                    (rt.totalMemory() - rt.freeMemory()) >> 20,
                    (System.nanoTime() - start) / 1_000_000L);
        } catch (Throwable t) {
            BravoVan.LOGGER.debug("memory trim failed", t);
        } finally {
            // Cleared even on failure, so the next idle period can start another trim.
            running = false;
        }
    }

    // Only trim when System.gc() will not stop the world
    private static boolean concurrentExplicitGc() {
        try {
            var bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (bean == null) return false;
            // ZGC alone counts as concurrent; otherwise the ExplicitGCInvokesConcurrent flag
            // decides, and any lookup error disables trimming.
            if ("true".equals(bean.getVMOption("UseZGC").getValue())) return true;
            return "true".equals(bean.getVMOption("ExplicitGCInvokesConcurrent").getValue());
        } catch (Throwable t) {
            return false;
        }
    }
}
