// Stand-in for the host game's net.minecraft.client.renderer.culling.Frustum: only what the client code names; no game logic.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
