// Stand-in for the host game's net.minecraft.world.clock.WorldClock: only what the client code names; no game logic.
package net.minecraft.world.clock;

public class WorldClock {
}
