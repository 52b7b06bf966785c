// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
    /** The trees of the last cull pass by cull type, and the tree being rendered: stored. */
    private final java.util.Map<net.caffeinemc.mods.sodium.client.render.chunk.occlusion.CullType,
            net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree> cullResults = new java.util.HashMap<>();
    private net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree renderTree;

    /** The sections scheduleRebuild was asked to rebuild, as {x, y, z, important}. */
    public final java.util.List<int[]> scheduled = new java.util.ArrayList<>();

    public void scheduleRebuild(int x, int y, int z, boolean important) { scheduled.add(new int[] {x, y, z, important ? 1 : 0}); }
}
