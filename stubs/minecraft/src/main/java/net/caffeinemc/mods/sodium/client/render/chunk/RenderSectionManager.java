// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
}
