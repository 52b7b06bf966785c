// Stand-in for the host game's net.minecraft.world.effect.MobEffectInstance: only what the client code names; no game logic.
package net.minecraft.world.effect;

public class MobEffectInstance {
    /** The effect and its duration in ticks: stored. */
    public final net.minecraft.core.Holder<MobEffect> effect;
    public final int duration;

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }
}
