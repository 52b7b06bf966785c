// Stand-in for the host game's net.fabricmc.fabric.api.event.player.UseBlockCallback: only what the client code names; no game logic.
package net.fabricmc.fabric.api.event.player;

public class UseBlockCallback {
}
