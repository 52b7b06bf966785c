// Stand-in for the host game's net.minecraft.client.particle.QuadParticleGroup: only what the client code names; no game logic.
package net.minecraft.client.particle;

public class QuadParticleGroup {
}
