// Stand-in for the host game's net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.keybinding.v1;

public class KeyBindingHelper {
}
