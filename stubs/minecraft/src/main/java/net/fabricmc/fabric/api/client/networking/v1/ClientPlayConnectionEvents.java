// Stand-in for the host game's net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayConnectionEvents {
}
