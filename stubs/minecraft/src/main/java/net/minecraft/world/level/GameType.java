// Stand-in for the host game's net.minecraft.world.level.GameType: only what the client code names; no game logic.
package net.minecraft.world.level;

public class GameType {
}
