// Stand-in for the host game's net.minecraft.client.ClientClockManager: only what the client code names; no game logic.
package net.minecraft.client;

public class ClientClockManager {
}
