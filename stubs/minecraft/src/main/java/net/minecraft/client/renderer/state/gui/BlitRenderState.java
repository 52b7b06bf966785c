// Stand-in for the host game's net.minecraft.client.renderer.state.gui.BlitRenderState: only what the client code names; no game logic.
package net.minecraft.client.renderer.state.gui;

public class BlitRenderState {
}
