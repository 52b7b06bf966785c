// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public class ChunkVertexEncoder {
    public static class Vertex {
        public int color;
    }
}
