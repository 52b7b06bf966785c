// Stand-in for the host game's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderEvents {
    public static class BeforeGizmos {
    }
}
