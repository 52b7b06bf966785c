package net.bravovan.velo.client.mixin;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3218;
import net.bravovan.velo.client.modules.redstone.FastGrowModule;
import net.bravovan.velo.client.modules.redstone.TickJournal;
import net.bravovan.velo.client.redstone.RmJobs;
import net.bravovan.velo.client.redstone.RmWorld;
import net.bravovan.velo.client.redstone.Timeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the head of every server level tick: the opt-in {@link TickJournal}
 * observer, the recording {@link Timeline} and the {@link RmJobs} runner.
 * Also scales the random tick speed through {@link FastGrowModule}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_3218.class)
public abstract class RedstoneServerLevelMixin {
    /**
     * Runs at the head of every server level tick, before any vanilla work. The journal only
     * observes, and the timeline records only during its RECORDING phase.
     */
    @Inject(method = "method_18765", at = @At("HEAD"))
    private void velo$tickStart(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        if (TickJournal.enabled) {
            TickJournal.onLevelTick((class_3218) (Object) this);
        }
        // Only levels that run normally are recorded.
        if (Timeline.phase() == Timeline.Phase.RECORDING && RmWorld.runsNormally(this)) {
            Timeline.onServerTick(this);
        }
        // Jobs run on every tick, whatever the timeline phase and whether or not the level runs
        // normally.
        RmJobs.serverTick(this);
    }

    /**
     * Replaces the first int argument at the head, so everything after it sees the scaled random
     * tick speed.
     */
    @ModifyVariable(method = "method_18203", at = @At("HEAD"),
            argsOnly = true, ordinal = 0)
    private int velo$fastGrow(int randomTickSpeed) {
        return FastGrowModule.scale(randomTickSpeed);
    }
}
