// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.model;

public class AbstractBlockRenderContext {
}
