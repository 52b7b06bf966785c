// Stand-in for the host game's net.minecraft.client.multiplayer.ClientPacketListener: only what the client code names; no game logic.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
