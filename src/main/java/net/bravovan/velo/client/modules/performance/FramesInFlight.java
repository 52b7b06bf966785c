package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Sizes the ring of GPU command pools and the number of frames that may be in flight.
 * The mode comes from {@code -Dvelo.framesInFlight}:
 * <ul>
 *   <li>{@code auto} (default) — if the {@code ThreadedPresent} path is eligible
 *       and the measured submit interval is short (< 2.5 ms), 3; otherwise 2.</li>
 *   <li>{@code 2} / {@code 3} — forcibly.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class FramesInFlight {
    private static final String MODE = System.getProperty("velo.framesInFlight", "auto");

    private FramesInFlight() {
    }

    /** The ring depth for the pool creations. */
    public static int pools() {
        // Every mode other than "2" gets three pools, so the ring is deep enough for the largest
        // distance() result.
        return "2".equals(MODE) ? 2 : 3;
    }

    /** The number of frames in flight. The LowLatencyModule assist overrides it to 1. */
    public static long distance() {
        // Moving average of the interval between calls; gaps of a second or more are ignored.
        long now = System.nanoTime();
        // The first call only records a timestamp, because there is no earlier call to measure
        // against.
        if (lastSubmit != 0) {
            long dt = now - lastSubmit;
            if (dt > 0 && dt < 1_000_000_000L) {
                // An exponential average with weight 0.05: from 16 ms, a 2 ms interval moves it to
                // 15.3 ms.
                avgNanos += (dt - avgNanos) * 0.05;
            }
        }
        lastSubmit = now;
        if (LowLatencyModule.queueReduction()) {
            return 1;
        }
        return switch (MODE) {
            case "3" -> 3;
            // Starting the average at 16 ms means auto mode stays at 2 until many fast intervals
            // have pulled it under 2.5 ms.
            case "auto" -> ThreadedPresent.eligible() && avgNanos < 2_500_000 ? 3 : 2;
            // Any mode string that is not recognized, including "2", gives 2.
            default -> 2;
        };
    }

    // Moving average (ns) of the interval between distance() calls, updated in distance().
    private static long lastSubmit;
    private static double avgNanos = 16_000_000;
    private static final long FAST_NANOS = 2_500_000;

}
