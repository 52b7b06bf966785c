package net.bravovan.velo.client.gui.glass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.util.ModuleProfiler;

/** Frame cache for GUI renders. Replaying is currently disabled: every
 *  frame is drawn normally. */
@Environment(EnvType.CLIENT)
public final class GuiFrameCache {
    private long recordedAt;
    private int recordedWidth;
    private int recordedHeight;
    private int recordedScale;
    private boolean valid;
    private boolean recording;
    /**
     * Nanoseconds per frame at 240 Hz, about 4.17 ms.
     */
    private static long intervalNs = 1_000_000_000L / 240;
    private static long refreshCheckedAt;

    /** When set, the cache stays off. */
    private static boolean broken;
    private static final boolean BENCH = Boolean.getBoolean("velo.drawerBench");
    private long loggedAt;

    /** Drops the cached frame. */
    public void invalidate() {
        valid = false;
    }

    /** Replay interval, recomputed at most every two seconds. */
    private static long interval(long now) {
        if (now - refreshCheckedAt > 2_000_000_000L) {
            refreshCheckedAt = now;
            // hz is fixed at 0, so the rate is always 240; a positive hz would be doubled and kept
            // within 120-360.
            int hz = 0;
            int rate = hz <= 0 ? 240 : Math.max(120, Math.min(360, hz * 2));
            intervalNs = 1_000_000_000L / rate;
        }
        return intervalNs;
    }

    /**
     * Requires the turbo flag, with the cache not disabled and profiling off, so profiler timings
     * aren't skewed.
     */
    private static boolean allowed() {
        return !broken
                && PerformanceBoostModule.turbo
                && !ModuleProfiler.enabled;
    }

    /** Returns true when the frame was served from cache, so the caller
     *  skips its own render. Always false: nothing is replayed. */
    public boolean replay(class_332 context, int width, int height) {
        // Callers must still draw the frame themselves, because this always returns false.
        return false;
    }

    /**
     * No-op; calls are kept paired with end so they stay symmetrical.
     */
    public void begin(class_332 context, int width, int height) {
    }

    public void end(class_332 context, boolean completed) {
    }
}
