// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

public class DefaultFluidRenderer {
    /** The quad's four vertices, reused per quad. */
    private final net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex[] vertices = {
            new net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex(),
            new net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex(),
            new net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex(),
            new net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex()};
}
