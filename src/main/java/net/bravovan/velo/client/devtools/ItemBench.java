/*
 * Registers an END_CLIENT_TICK handler that does nothing, and only when the velo.benchItems
 * property is set.
 */
package net.bravovan.velo.client.devtools;

import java.util.ArrayDeque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Dev-only item-render bench, enabled by {@code -Dvelo.benchItems}.
 */
@Environment(EnvType.CLIENT)
public final class ItemBench {

    private ItemBench() {}

    private static int ticks;
    private static final ArrayDeque<Object[]> SPAWNED = new ArrayDeque<>();

    public static void register() {
        String mode = System.getProperty("velo.benchItems");
        // Only an absent property skips registration; the value itself is not used further.
        if (mode == null) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {});
    }
}
