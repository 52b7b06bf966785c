/*
 * Measures round-trip time to the server. Every 2 seconds it sends a packet stamped with
 * class_156.method_658, and answered smooths the replies.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_156;
import net.minecraft.class_2935;
import net.minecraft.class_310;
import net.minecraft.class_634;

@Environment(EnvType.CLIENT)
public final class OwnPing {

    private static final long INTERVAL_MS = 2000;

    private static long lastSent;
    private static double smoothed = -1;
    private static long lastResult;

    private OwnPing() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    public static int ms() {
        // -1 means no measurement, or none within the last 10 seconds.
        if (smoothed < 0 || System.currentTimeMillis() - lastResult > 10_000) return -1;
        return (int) Math.round(smoothed);
    }

    private static void tick() {
        long now = System.currentTimeMillis();
        // lastSent is updated after the singleplayer check and before the send, so a failing send
        // waits the full interval.
        if (now - lastSent < INTERVAL_MS) return;
        if (ClientCompat.isSingleplayer()) return;
        lastSent = now;
        try {
            class_634 handler = class_310.method_1551().method_1562();
            if (handler != null) {
                handler.method_52787(new class_2935(class_156.method_658()));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static void answered(long sentAt) {
        long now = class_156.method_658();
        long rtt = now - sentAt;
        if (rtt < 0 || rtt > 30_000) return;
        boolean stale = System.currentTimeMillis() - lastResult > 10_000;
        // Exponential smoothing with weight 0.4 on the new sample: 50 ms smoothed and a 100 ms
        // reply give 70; after a 10 s gap the sample replaces the average.
        smoothed = (smoothed < 0 || stale) ? rtt : smoothed * 0.6 + rtt * 0.4;
        lastResult = System.currentTimeMillis();
    }

    public static void reset() {
        smoothed = -1;
    }
}
