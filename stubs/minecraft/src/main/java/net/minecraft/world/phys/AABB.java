// Stand-in for the host game's net.minecraft.world.phys.AABB: only what the client code names; no game logic.
package net.minecraft.world.phys;

public class AABB {
}
