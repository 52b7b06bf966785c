// Stand-in for the host game's net.minecraft.world.effect.MobEffects: only what the client code names; no game logic.
package net.minecraft.world.effect;

public class MobEffects {
    public static final net.minecraft.core.Holder<MobEffect> NIGHT_VISION = new net.minecraft.core.Holder<>();
}
