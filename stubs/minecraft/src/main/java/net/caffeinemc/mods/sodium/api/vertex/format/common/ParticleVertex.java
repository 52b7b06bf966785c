// Stand-in for the host game's net.caffeinemc.mods.sodium.api.vertex.format.common.ParticleVertex: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class ParticleVertex {
}
