// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.viewport.Viewport: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.viewport;

public class Viewport {
}
