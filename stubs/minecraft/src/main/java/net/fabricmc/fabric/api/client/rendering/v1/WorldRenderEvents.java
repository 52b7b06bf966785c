// Stand-in for the host game's net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.rendering.v1;

public class WorldRenderEvents {
    public static class DebugRender {
    }
}
