// Stand-in for the host game's net.minecraft.world.InteractionHand: only what the client code names; no game logic.
package net.minecraft.world;

public class InteractionHand {
}
