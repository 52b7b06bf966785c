// Stand-in for the host game's net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSectionCache {
}
