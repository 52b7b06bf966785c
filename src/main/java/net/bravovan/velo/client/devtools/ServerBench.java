/*
 * Registers an END_CLIENT_TICK handler that does nothing, and only when velo.benchCommand holds
 * non-blank text.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Dev-only server command bench: {@code -Dvelo.benchCommand="<cmd>"}.
 */
@Environment(EnvType.CLIENT)
public final class ServerBench {

    private ServerBench() {}

    private static int ticks;

    public static void register() {
        String command = System.getProperty("velo.benchCommand");
        // isBlank makes a whitespace-only value behave like an absent property.
        if (command == null || command.isBlank()) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {});
    }
}
