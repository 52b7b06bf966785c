// Stand-in for the host game's net.minecraft.client.renderer.state.level.QuadParticleRenderState: only what the client code names; no game logic.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
