// Stand-in for the host game's net.minecraft.client.renderer.GameRenderer: only what the client code names; no game logic.
package net.minecraft.client.renderer;

public class GameRenderer {
}
