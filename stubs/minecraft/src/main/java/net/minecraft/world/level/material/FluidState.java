// Stand-in for the host game's net.minecraft.world.level.material.FluidState: only what the client code names; no game logic.
package net.minecraft.world.level.material;

public class FluidState {
}
