/*
 * Watches heap use left after garbage collection and, when it stays high, frees caches and lowers
 * two client options. Only every 40th call of tick takes a sample. Two over-limit samples in a row
 * trigger an action, at most once per 45-second cooldown. The action releases the texture and cape
 * caches, steps both options down, saves them and may show a toast.
 */
package net.bravovan.velo.client.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.social.NotificationOverlay;

@Environment(EnvType.CLIENT)
public final class HeapPressureGuard {

    /**
     * Fraction of maxMemory that live heap may reach; with a 4096 MB max the threshold is about
     * 3604 MB.
     */
    private static final double LIMIT = 0.88;
    private static final int MIN_DISTANCE = 6;
    private static final long COOLDOWN_NANOS = 45_000_000_000L;

    /**
     * Pools that report no collection usage are dropped, so the sum only counts pools with
     * post-collection figures.
     */
    private static final List<MemoryPoolMXBean> HEAP_POOLS =
            ManagementFactory.getMemoryPoolMXBeans().stream()
                    .filter(p -> p.getType() == MemoryType.HEAP && p.getCollectionUsage() != null)
                    .toList();

    private static int ticks;
    private static int strikes;
    private static long lastActionNanos;
    private static boolean toldPlayer;

    private HeapPressureGuard() {}

    public static void tick(class_310 client) {
        if (++ticks % 40 != 0) return;

        long max = Runtime.getRuntime().maxMemory();
        // Heap still in use right after the last collection of each pool
        long live = 0;
        for (MemoryPoolMXBean pool : HEAP_POOLS) {
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) live += usage.getUsed();
        }
        // One sample under the limit resets strikes, so a single high reading never acts.
        strikes = live > max * LIMIT ? strikes + 1 : 0;
        if (strikes < 2) return;
        // During the cooldown strikes is kept, so if pressure persists the action fires on the
        // first sample after it ends.
        if (System.nanoTime() - lastActionNanos < COOLDOWN_NANOS) return;
        strikes = 0;
        lastActionNanos = System.nanoTime();

        RemoteTextureLoader.releaseAll(client);
        AnimatedCapeAsset.releaseIdle(5000);

        class_315 options = client.field_1690;
        int view = options.method_42503().method_41753();
        int simulation = options.method_42510().method_41753();
        boolean lowered = false;
        if (view > MIN_DISTANCE) {
            // Each value drops by 2 but not below MIN_DISTANCE: 12 becomes 10, 7 becomes 6, and 6
            // or less stays.
            options.method_42503().method_41748(Math.max(MIN_DISTANCE, view - 2));
            lowered = true;
        }
        if (simulation > MIN_DISTANCE) {
            options.method_42510().method_41748(Math.max(MIN_DISTANCE, simulation - 2));
            lowered = true;
        }
        if (lowered) options.method_1640();

        // The toast appears the first time and again on every action that lowered a value; later
        // cache-only actions stay silent.
        if (!toldPlayer || lowered) {
            toldPlayer = true;
            NotificationOverlay.show(new NotificationOverlay.Toast(null, null, "Memory almost full",
                    (lowered
                            ? "Render distance lowered to " + options.method_42503().method_41753()
                                    + " so the game doesn't crash. "
                            : "Freed Velo's caches so the game doesn't crash. ")
                            + "The launcher gives this profile more RAM next time (Automatic).",
                    9000, null, null, null));
        }
    }
}
