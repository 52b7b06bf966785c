// Stand-in for the host game's net.minecraft.world.effect.MobEffectInstance: only what the client code names; no game logic.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
