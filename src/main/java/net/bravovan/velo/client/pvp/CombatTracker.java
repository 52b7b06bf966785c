package net.bravovan.velo.client.pvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

/**
 * Tracks recent hits involving the local player: the attack combo chain, ticks
 * since last hit and the reach of the last confirmed hit. Everything goes
 * through {@link PvpCompat}.
 */
@Environment(EnvType.CLIENT)
public final class CombatTracker {

    /** Hits landing within this many ticks are treated as our outbound attack. */
    private static final int CONFIRM_TICKS = 8;

    /**
     * Listeners are called in registration order, inside the tick, while the tracker's lock is
     * held.
     */
    private static final List<HitListener> LISTENERS = new ArrayList<>();
    private static final Map<Integer, Integer> LAST_HURT = new HashMap<>();

    // Our own outbound attack, recorded when we swing.
    private static int pendingTarget = Integer.MIN_VALUE;
    private static double pendingReach;
    private static boolean pendingCrit;
    private static long pendingTick;

    private static long tick;
    private static int combo;
    /**
     * Starts far in the past so the first ticks count as idle and ticksSinceHit is large until a
     * hit lands.
     */
    private static long lastHitTick = -1000L;
    private static double lastReach = -1;
    private static int lastTargetId = Integer.MIN_VALUE;
    private static long lastTargetTick = -1000L;
    private static int selfLastHurt;
    private static boolean lastHitWasCrit;

    private CombatTracker() {}

    public static void register() {
        PvpCompat.onLocalAttack(CombatTracker::onAttack);
    }

    /** Fired on every fresh hurt: the living entity and whether it was our hit. */
    @Environment(EnvType.CLIENT)
    public interface HitListener {
        void onHit(class_1309 entity, boolean ourHit, boolean crit);
    }

    public static synchronized void addListener(HitListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Runs on swing, before the server confirms; the hit is only counted when the target's hurt
     * time jumps within CONFIRM_TICKS.
     */
    private static synchronized void onAttack(int entityId) {
        class_1297 ent = PvpCompat.entityById(entityId);
        if (ent == null) {
            return;
        }
        // A later swing overwrites the pending target, so only the latest swing can be confirmed.
        pendingTarget = entityId;
        pendingTick = tick;
        pendingReach = PvpCompat.reachTo(ent);
        pendingCrit = PvpCompat.isCritAttack();
        lastTargetId = entityId;
        lastTargetTick = tick;
    }

    /** Called every client tick. */
    public static synchronized void tick() {
        tick++;
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            combo = 0;
            LAST_HURT.clear();
            return;
        }

        int heroHurt = PvpCompat.hurtTime(self);
        // A fresh hurt on ourselves breaks the combo. The check is hurt time rising to within one
        // tick of its maximum, which a decaying value never does.
        if (heroHurt > selfLastHurt && heroHurt >= PvpCompat.maxHurtTime(self) - 1) {
            combo = 0;
        }
        selfLastHurt = heroHurt;

        // A long idle gap resets the combo chain.
        if (tick - lastHitTick > 60) {
            combo = 0;
        }

        // Entities absent this tick drop out of LAST_HURT, so one reappearing with a high hurt
        // time reads as a fresh hurt.
        Map<Integer, Integer> fresh = new HashMap<>();
        for (class_1309 living : PvpCompat.livingNear(32.0)) {
            int id = living.method_5628();
            int hurt = PvpCompat.hurtTime(living);
            int prev = LAST_HURT.getOrDefault(id, 0);
            fresh.put(id, hurt);

            boolean justHurt = hurt > prev && hurt >= PvpCompat.maxHurtTime(living) - 1;
            if (!justHurt) {
                continue;
            }

            // A confirmed hit clears pendingTarget, so one swing counts at most once even if the
            // target is hurt again within the window.
            boolean ourHit = id == pendingTarget && (tick - pendingTick) <= CONFIRM_TICKS;
            if (ourHit) {
                combo++;
                lastHitTick = tick;
                lastReach = pendingReach;
                pendingTarget = Integer.MIN_VALUE;
                lastHitWasCrit = pendingCrit;
            }
            for (HitListener listener : LISTENERS) {
                // When ourHit is true, pendingCrit still holds the value from the swing that was
                // just confirmed.
                listener.onHit(living, ourHit, ourHit && pendingCrit);
            }
        }

        LAST_HURT.clear();
        LAST_HURT.putAll(fresh);
    }

    public static synchronized int combo() {
        return combo;
    }

    public static synchronized long ticksSinceHit() {
        return tick - lastHitTick;
    }

    public static synchronized double lastReach() {
        return lastReach;
    }

    /** Entity id of our most recent target, or {@link Integer#MIN_VALUE} if stale. */
    public static synchronized int recentTarget(int withinTicks) {
        // Example: lastTargetTick 100, tick 105, withinTicks 5 gives the id; at tick 106 it gives
        // MIN_VALUE.
        return (tick - lastTargetTick) <= withinTicks ? lastTargetId : Integer.MIN_VALUE;
    }
}
