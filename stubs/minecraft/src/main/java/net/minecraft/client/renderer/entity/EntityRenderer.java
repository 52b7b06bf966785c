// Stand-in for the host game's net.minecraft.client.renderer.entity.EntityRenderer: only what the client code names; no game logic.
package net.minecraft.client.renderer.entity;

public class EntityRenderer {
}
