package net.bravovan.velo.client.devtools;

import java.util.Arrays;
import java.util.Locale;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.BravoVan;

/**
 * Frame-pacing bench. {@code -Dvelo.benchMove=<speed>} makes the bench active; {@code
 * -Dvelo.benchRecord=true} alone only records frame times, starting 60 ticks after joining a world.
 * Frame stats are logged every 10 seconds and as a total on {@link #finish()}; frames slower than
 * 2 ms are committed as JFR events.
 */
@Environment(EnvType.CLIENT)
public final class MoveBench {

    private static final double SPEED = parseSpeed();
    private static final double RADIUS = 150.0;
    private static int ticks;
    private static double startX,
            startY,
            startZ,
            angle;
    /**
     * Volatile because the flags are written from the tick thread and read from the render thread.
     */
    private static volatile boolean moving;

    private MoveBench() {}

    /** Speed from {@code velo.benchMove}: 0 when unset, 20 when it does not parse. */
    private static double parseSpeed() {
        String s = System.getProperty("velo.benchMove");
        if (s == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // An unparsable value still turns the bench on, at speed 20.
            return 20.0;
        }
    }

    private static long lastFrame;
    /**
     * Samples beyond these capacities are dropped silently instead of growing the arrays.
     */
    private static long[] window = new long[200_000], total = new long[2_000_000];
    private static int windowCount;
    private static long windowStart;
    private static int totalCount;
    private static volatile boolean recording;

    /** Starts recording frame times without moving. */
    public static void recordOnly() {
        windowStart = System.nanoTime();
        recording = true;
    }

    private static final boolean RECORD_STATIC = Boolean.getBoolean("velo.benchRecord");
    /** True when {@code velo.benchMove} sets a positive speed. */
    public static boolean active() {
        return SPEED > 0;
    }

    public static void register() {
        // Recording-only mode applies only when no positive speed is set; with a speed the record
        // flag is ignored here.
        if (RECORD_STATIC && !active()) {
            // recording-only: no movement, just the frame window
            ClientTickEvents.END_CLIENT_TICK.register(
                    client -> {
                        if (client.field_1724 == null) return;
                        ticks++;
                        if (ticks == 60) recordOnly();
                    });
            return;
        }
        if (!active()) return;
        ClientTickEvents.END_CLIENT_TICK.register(
                client -> {});
    }

    @Name("velo.SlowFrame")
    @Label("Velo slow frame")
    @Environment(EnvType.CLIENT)
    static final class SlowFrame extends Event {
        @Label("Frame ms")
        float ms;
    }

    private static SlowFrame pending;

    /** Frame start: begins a slow-frame event. No-op unless recording or moving. */
    public static void frameStart() {
        if (!moving && !recording) return;
        pending = new SlowFrame();
        pending.begin();
    }

    /** Frame end: commits slow frames (> 2 ms) and records frame times while moving or recording. */
    public static void frame(long now) {
        SlowFrame ev = pending;
        pending = null;
        if (ev != null) {
            ev.end();
            // The first frame has no previous timestamp, so it is never committed; for example
            // 3,500,000 ns is logged as 3.5 ms.
            if (ev.shouldCommit() && lastFrame != 0 && now - lastFrame > 2_000_000) {
                ev.ms = (now - lastFrame) / 1e6f;
                ev.commit();
            }
        }
        // The timestamp keeps updating while idle, so the first recorded delta is not a stale gap.
        if (!moving && !recording) {
            lastFrame = now;
            return;
        }
        if (lastFrame != 0) {
            long dt = now - lastFrame;
            if (windowCount < window.length) window[windowCount++] = dt;
            if (totalCount < total.length) total[totalCount++] = dt;
        }
        lastFrame = now;
        // Every 10 s the window is logged and reset; the total keeps accumulating.
        if (now - windowStart >= 10_000_000_000L) {
            BravoVan.LOGGER
                    .info("Velo move bench window: " + stats(window, windowCount));
            windowCount = 0;
            windowStart = now;
        }
    }

    public static void finish() {
        if ((moving || recording) && totalCount > 0) {
            BravoVan.LOGGER
                    .info("Velo move bench TOTAL: " + stats(total, totalCount));
        }
    }

    private static String stats(long[] times, int n) {
        if (n == 0) return "no frames";
        long[] a = Arrays.copyOf(times, n);
        Arrays.sort(a);
        long sum = 0;
        for (long t : a) sum += t;
        // The average FPS is frames over total time: 100 frames in 2e9 ns gives 50 FPS.
        double avg = n * 1e9 / sum;
        return String.format(
                Locale.ROOT,
                "avg %.0f FPS | 1%% low %.0f | 0.1%% low %.0f | worst frame %.1f ms | %d frames",
                avg,
                lowFps(a, 0.01),
                lowFps(a, 0.001),
                a[n - 1] / 1e6,
                n);
    }

    private static double lowFps(long[] sorted, double fraction) {
        // The slowest fraction, at least one frame: of 1,000 frames, 1% is the 10 slowest,
        // averaged as FPS.
        int count = Math.max(1, (int) Math.round(sorted.length * fraction));
        long sum = 0;
        for (int i = sorted.length - count; i < sorted.length; i++) sum += sorted[i];
        return count * 1e9 / sum;
    }
}
