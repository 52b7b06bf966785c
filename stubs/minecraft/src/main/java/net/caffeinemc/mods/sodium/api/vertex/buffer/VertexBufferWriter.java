// Stand-in for the host game's net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public class VertexBufferWriter {
}
