// Stand-in for the host game's net.fabricmc.fabric.api.client.command.v2.ClientCommandManager: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.command.v2;

public class ClientCommandManager {
}
