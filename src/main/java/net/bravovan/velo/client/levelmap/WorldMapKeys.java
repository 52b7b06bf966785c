/*
 * Binds a key, unbound by default, that opens the world map screen. register must be called once
 * so a tick listener can drain the key's presses, and keyCode reports the key currently bound for
 * other map code in this package.
 */
package net.bravovan.velo.client.levelmap;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.Keys;

/** The world-map keybind. */
public final class WorldMapKeys {
    /** Unbound by default. */
    public static final KeyMapping OPEN_MAP = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.velo-client.world_map",
            InputConstants.Type.KEYBOARD,
            Keys.UNKNOWN,
            VeloKeybinds.CATEGORY
    ));

    private WorldMapKeys() {}

    /** Opens the world map on key press while in game with no screen open. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each queued press is consumed in turn, so none carries over to a later tick; presses
            // made with no player or with a screen open are thrown away, not deferred.
            while (OPEN_MAP.consumeClick()) {
                if (client.player == null || ClientCompat.currentScreen() != null) continue;
                client.gui.setScreen(new WorldMapScreen(null));
            }
        });
    }

    /**
     * Reads the binding as it is now, so a key the player rebound in the controls is reflected,
     * not the registered default.
     */
    static int keyCode() {
        return KeyMappingHelper.getBoundKeyOf(OPEN_MAP).getValue();
    }
}
