package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** Crowd bench: opt-in with velo.benchCrowd=N; reads the crowd cosmetic properties and registers a tick handler that does nothing. */
@Environment(EnvType.CLIENT)
public final class CrowdBench {
    private CrowdBench() {}

    private static int ticks;

    /**
     * The crowd size must be positive for anything to register. The crowd property reads have no
     * effect.
     */
    public static void register() {
        final int n = Integer.getInteger("velo.benchCrowd", 0);
        if (n <= 0) return;
        System.getProperty("velo.benchCrowdWings", "phoenix");
        System.getProperty("velo.benchCrowdAura", "ember");
        System.getProperty("velo.benchCrowdCape", "cape_red_lightning");
        System.getProperty("velo.benchCrowdWear", "top_hat,sneakers");
        ClientTickEvents.END_CLIENT_TICK.register(client -> {});
    }
}
