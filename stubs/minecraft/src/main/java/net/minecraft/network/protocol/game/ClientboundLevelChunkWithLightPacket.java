// Stand-in for the host game's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what the client code names; no game logic.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
