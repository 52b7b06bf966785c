// Stand-in for the host game's net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSectionCache {
    /** How often cleanup() ran (the stand-in caches nothing). */
    public int cleanups;

    public void cleanup() { cleanups++; }
}
