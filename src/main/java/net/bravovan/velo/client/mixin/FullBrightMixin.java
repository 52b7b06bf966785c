package net.bravovan.velo.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.bravovan.velo.client.modules.performance.FullBrightModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs on every living entity, but the spoof applies only when the entity is the local player.
 */
@Mixin(LivingEntity.class)
public abstract class FullBrightMixin {

    /**
     * One shared instance is returned for every spoofed lookup. 999999 ticks is about 13.9 hours
     * at 20 ticks per second.
     */
    private static final MobEffectInstance FAKE_NIGHT_VISION =
            new MobEffectInstance(MobEffects.NIGHT_VISION, 999999);

    /**
     * Both hasEffect and getEffect are answered, so a caller that checks hasEffect and then reads
     * getEffect gets an instance, not null.
     */
    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void velo$fullBrightHas(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> cir) {
        if (velo$shouldSpoof(effect)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getEffect", at = @At("HEAD"), cancellable = true)
    private void velo$fullBrightGet(Holder<MobEffect> effect,
                                    CallbackInfoReturnable<MobEffectInstance> cir) {
        if (velo$shouldSpoof(effect)) {
            cir.setReturnValue(FAKE_NIGHT_VISION);
        }
    }

    /**
     * The cheap static module checks run first, so the client lookup only happens while fake night
     * vision is on.
     */
    private boolean velo$shouldSpoof(Holder<MobEffect> effect) {
        if (!FullBrightModule.isActive() || !FullBrightModule.fakeNightVision()) {
            return false;
        }

        if (!effect.is(MobEffects.NIGHT_VISION)) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();

        // The cast to Object is needed because the mixin class is not a LivingEntity at compile
        // time.
        return client.player != null && (Object) this == client.player;
    }
}
