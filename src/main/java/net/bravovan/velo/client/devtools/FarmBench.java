package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Opt-in farm bench ({@code -Dvelo.benchFarm=<mode>}): when the property is set,
 * registers a tick handler that does nothing.
 */
@Environment(EnvType.CLIENT)
public final class FarmBench {
    private FarmBench() {}

    private static int ticks;

    public static void register() {
        final String mode = System.getProperty("velo.benchFarm");
        if (mode == null) return;
        // The handler is registered whenever the property is present, whatever mode it names.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {});
    }
}
