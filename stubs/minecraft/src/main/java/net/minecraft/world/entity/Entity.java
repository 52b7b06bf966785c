// Stand-in for the host game's net.minecraft.world.entity.Entity: only what the client code names; no game logic.
package net.minecraft.world.entity;

public class Entity {
}
