// Stand-in for the host game's net.caffeinemc.mods.sodium.client.util.FogParameters: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.util;

public class FogParameters {
    /** The distance past which terrain is culled: stored. */
    public float cullDistance;

    public float cullDistance() { return cullDistance; }
}
