// Stand-in for the host game's net.minecraft.world.effect.MobEffects: only what the client code names; no game logic.
package net.minecraft.world.effect;

public class MobEffects {
}
