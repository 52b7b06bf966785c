// Stand-in for the host game's net.minecraft.core.Direction: only what the client code names; no game logic.
package net.minecraft.core;

public class Direction {
}
