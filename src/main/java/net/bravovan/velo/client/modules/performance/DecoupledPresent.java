/*
 * Decides whether the decoupled present mode applies, and counts presented frames in one-second
 * windows; onPresent must run once per presented frame.
 */
package net.bravovan.velo.client.modules.performance;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Counts the frames actually presented per second while the decoupled present mode is in use. */
@Environment(EnvType.CLIENT)
public final class DecoupledPresent {
    private DecoupledPresent() {}

    public static boolean missed;

    /** The decoupled present is never used on macOS. */
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    public static boolean active() {
        if (!PerformanceBoostModule.decoupledPresent || MAC) return false;
        class_310 client = class_310.method_1551();
        // Returns false while the options object is still null.
        return client.field_1690 != null && !client.field_1690.method_42433().method_41753();
    }

    private static long windowStart;
    private static int shownThisSecond;
    private static int shownFps;

    public static void onPresent() {
        shownThisSecond++;
        long now = System.nanoTime();
        // windowStart begins at 0, so the first present closes a window at once. The frame that
        // crosses the boundary is counted in the closed window, so 144 presents end with shownFps
        // 144.
        if (now - windowStart >= 1_000_000_000L) {
            shownFps = shownThisSecond;
            shownThisSecond = 0;
            windowStart = now;
        }
    }

    public static int shownFps() {
        return shownFps;
    }
}
