// Stand-in for the host game's net.fabricmc.fabric.api.resource.v1.pack.PackActivationType: only what the client code names; no game logic.
package net.fabricmc.fabric.api.resource.v1.pack;

public enum PackActivationType {
    NORMAL, DEFAULT_ENABLED, ALWAYS_ENABLED
}
