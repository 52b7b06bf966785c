// Stand-in for the host game's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
