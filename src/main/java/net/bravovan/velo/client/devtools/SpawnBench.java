/*
 * Registers an END_CLIENT_TICK handler that does nothing, and only when velo.benchSpawn equals
 * "true", ignoring case.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Dev-only render-load bench probe: {@code -Dvelo.benchSpawn}.
 */
@Environment(EnvType.CLIENT)
public final class SpawnBench {

    private SpawnBench() {}

    private static int ticks;

    public static void register() {
        // Any other value, or none, returns before registering.
        if (!Boolean.getBoolean("velo.benchSpawn")) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {});
    }
}
