// Stand-in for the host game's net.minecraft.client.particle.SingleQuadParticle: only what the client code names; no game logic.
package net.minecraft.client.particle;

public class SingleQuadParticle {
    public static class Layer {
    }
}
