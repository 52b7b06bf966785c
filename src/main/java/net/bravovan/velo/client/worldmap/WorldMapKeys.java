/*
 * Registers a client keybinding when the class loads and, once register() is called, runs a
 * handler at the end of every client tick that advances MapStore and then may open a
 * WorldMapScreen.
 */
package net.bravovan.velo.client.worldmap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * World-map keybinding.
 */
@Environment(EnvType.CLIENT)
public final class WorldMapKeys {
	// -1: left unbound by default.
	public static final class_304 OPEN_MAP = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.velo-client.world_map",
			class_3675.class_307.field_1668,
			-1,
			VeloKeybinds.CATEGORY));

	private WorldMapKeys() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// MapStore ticks before the key check, so it advances every tick whether or not the
			// map opens.
			MapStore.tick(client);
			while (OPEN_MAP.method_1436()) {
				// The map opens only when client.field_1724 is non-null and ClientCompat reports
				// no current screen.
				if (client.field_1724 != null && ClientCompat.currentScreen() == null) {
					client.method_1507(new WorldMapScreen(null));
				}
			}
		});
	}

	/** The currently bound key's numeric code. */
	static int keyCode() {
		// Reads through KeyBindingHelper.getBoundKeyOf, so the result follows the current binding
		// rather than the -1 default.
		return KeyBindingHelper.getBoundKeyOf(OPEN_MAP).method_1444();
	}
}
