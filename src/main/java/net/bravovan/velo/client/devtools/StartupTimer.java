package net.bravovan.velo.client.devtools;

import java.lang.management.ManagementFactory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

/** Logs how long after JVM start the game became ready; with {@code velo.profileExitAfter} set, quits that many seconds later. */
@Environment(EnvType.CLIENT)
public final class StartupTimer {
    /**
     * Zero or a negative value leaves auto-quit off; the property is read once at class load.
     */
    private static final int EXIT_AFTER = Integer.getInteger("velo.profileExitAfter", 0);

    private StartupTimer() {}

    private static long readyAt;
    /** Millis from JVM start to the game being ready. */
    public static volatile long readyMs;
    private static boolean stopping;

    /** Call from the client tick; readiness is taken once no overlay is showing. */
    public static void tick(class_310 client) {
        // A readyAt of 0 means readiness hasn't been recorded yet, so the measurement is taken
        // only once.
        if (readyAt == 0L) {
            // While an overlay is still showing, the game isn't counted as ready and the next tick
            // checks again.
            if (client.method_18506() != null) return;
            readyAt = System.currentTimeMillis();
            long jvm = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
            readyMs = readyAt - jvm;
            BravoVan.LOGGER.info("Velo startup: game ready {} ms after JVM start", readyAt - jvm);
            return;
        }
        // The seconds are multiplied as a long, so large values don't overflow int arithmetic. The
        // stopping flag keeps the quit from firing on later ticks.
        if (EXIT_AFTER > 0 && !stopping && System.currentTimeMillis() - readyAt > EXIT_AFTER * 1000L) {
            stopping = true;
            BravoVan.LOGGER.info("Velo profile run: quitting after {} s", EXIT_AFTER);
            // Bench results are finished before the client is asked to stop.
            MoveBench.finish();
            client.method_1592();
        }
    }
}
