// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
    /** The trees of the last cull pass by cull type, and the tree being rendered: stored. */
    private final java.util.Map<net.caffeinemc.mods.sodium.client.render.chunk.occlusion.CullType,
            net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree> cullResults = new java.util.HashMap<>();
    private net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree renderTree;
}
