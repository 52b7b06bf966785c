/*
 * Estimates, for each other player in view, which status effects they carry and when each ends,
 * plus their food and saturation levels. While at least one acquire() holder exists, tick() does
 * the work each client tick: for every visible player it runs item-use detection, then effect
 * matching, then the hunger simulation, and afterwards it checks for vanished thrown potions and
 * drops players unseen for 1200 ticks. Drinks, meals and splashes put expected effects into a
 * per-player pending map, which trackEffects uses when the effect appears; onTotem writes effects
 * directly. All state is static, and every entry point except now() is synchronized on the class.
 */
package net.bravovan.velo.client.pvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

/**
 * Estimates effects and hunger/saturation for other visible players. Effects are
 * inferred from consumed items, totems and splash potions; hunger from a
 * simulation in {@code trackHunger}.
 */
@Environment(EnvType.CLIENT)
public final class EnemyTracker {

    /**
     * One effect on one player; endTick counts on the same counter as now(), so the ticks
     * remaining are endTick - now().
     */
    @Environment(EnvType.CLIENT)
    public static final class TrackedEffect {
        public final String id;
        public int amplifier;
        public long endTick;
        public long totalTicks;
        /** True when the exact amplifier/duration isn't known and was guessed. */
        public boolean estimated;

        TrackedEffect(String id, int amplifier, long endTick, long totalTicks, boolean estimated) {
            this.id = id;
            this.amplifier = amplifier;
            this.endTick = endTick;
            this.totalTicks = totalTicks;
            this.estimated = estimated;
        }
    }

    /**
     * State for one entity id; the fields starting with last hold the previous tick's sample,
     * which trackHunger compares against to get per-tick changes.
     */
    @Environment(EnvType.CLIENT)
    public static final class Tracked {
        public final int id;
        public final Map<String, TrackedEffect> effects = new HashMap<>();
        public float hunger = 20;
        public float saturation = 5;
        float exhaustion;

        /**
         * NaN in lastX means no sample has been taken yet, so the first trackHunger call only
         * records values.
         */
        double lastX = Double.NaN, lastY, lastZ;
        boolean lastOnGround = true;
        float lastHealth = -1;
        float lastSwing;
        long lastSeenTick;

        // Copy of the item being used and the tick its use started.
        Object usingStack;
        long usingSince;

        // Effects expected from a drink or splash, matched by id to the visible
        // effects until pendingUntil.
        final Map<String, PvpCompat.EffectSpec> pending = new HashMap<>();
        /**
         * Set to tick + 20 by expect; once tick passes it, trackEffects discards any expectations
         * that were never matched.
         */
        long pendingUntil;

        Tracked(int id) {
            this.id = id;
        }
    }

    /** Typical effect durations, used when the source of an effect is unknown. */
    private static final Map<String, Integer> TYPICAL_TICKS = Map.ofEntries(
        Map.entry("speed", 3600), Map.entry("strength", 3600), Map.entry("fire_resistance", 3600),
        Map.entry("regeneration", 900), Map.entry("invisibility", 3600), Map.entry("night_vision", 3600),
        Map.entry("jump_boost", 3600), Map.entry("water_breathing", 3600), Map.entry("slow_falling", 1800),
        Map.entry("slowness", 1800), Map.entry("weakness", 1800), Map.entry("poison", 900),
        Map.entry("absorption", 2400), Map.entry("resistance", 6000), Map.entry("turtle_master", 400),
        Map.entry("wither", 800), Map.entry("glowing", 600), Map.entry("levitation", 200),
        Map.entry("darkness", 260), Map.entry("blindness", 200), Map.entry("nausea", 300),
        Map.entry("hunger", 600), Map.entry("mining_fatigue", 6000), Map.entry("haste", 2400),
        Map.entry("luck", 6000), Map.entry("wind_charged", 3600), Map.entry("weaving", 3600),
        Map.entry("oozing", 3600), Map.entry("infested", 3600));

    private static final Map<Integer, Tracked> TRACKED = new HashMap<>();
    /**
     * Thrown potions seen on the previous tick, each stored as {x, y, z, List of EffectSpec}, as
     * trackSplashes reads them.
     */
    private static Map<Integer, Object[]> lastPotions = new HashMap<>();
    private static long tick;
    private static int users;

    private EnemyTracker() {
    }

    /** Reference counted: tracking runs while at least one user holds it. */
    public static synchronized void acquire() {
        users++;
    }

    public static synchronized void release() {
        // Clamped so that an extra release cannot push the count below zero; reaching zero
        // discards all tracked state.
        users = Math.max(0, users - 1);
        if (users == 0) {
            TRACKED.clear();
            lastPotions.clear();
        }
    }

    public static long now() {
        return tick;
    }

    public static synchronized Tracked get(int entityId) {
        return TRACKED.get(entityId);
    }

    public static synchronized void tick() {
        tick++;
        // The counter still advances with no users, so tick values stay increasing across
        // acquire/release cycles.
        if (users == 0) {
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (class_1309 player : PvpCompat.otherPlayers()) {
            int id = player.method_5628();
            seen.add(id);
            Tracked tracked = TRACKED.computeIfAbsent(id, Tracked::new);
            tracked.lastSeenTick = tick;

            // Item use runs first so its expected effects are matched in the same tick.
            trackItemUse(tracked, player);
            trackEffects(tracked, player);
            trackHunger(tracked, player);
        }
        trackSplashes(seen);
        // Drop players not seen for 1200 ticks.
        Iterator<Map.Entry<Integer, Tracked>> iter = TRACKED.entrySet().iterator();
        while (iter.hasNext()) {
            Tracked tracked = iter.next().getValue();
            // For example, a player last seen at tick 1000 is removed on tick 2201.
            if (tick - tracked.lastSeenTick > 1200) {
                iter.remove();
            }
        }
    }

    /**
     * Replaces every known effect with three fixed ones. These bypass the pending map, so
     * trackEffects will drop any of them that is not visible on the player's next tick.
     */
    public static synchronized void onTotem(int entityId) {
        if (users == 0) {
            return;
        }
        Tracked tracked = TRACKED.computeIfAbsent(entityId, Tracked::new);
        tracked.effects.clear();
        tracked.effects.put("regeneration", new TrackedEffect("regeneration", 1, tick + 900, 900, false));
        tracked.effects.put("absorption", new TrackedEffect("absorption", 1, tick + 100, 100, false));
        tracked.effects.put("fire_resistance", new TrackedEffect("fire_resistance", 0, tick + 800, 800, false));
    }

    /**
     * Matches the visible effects against the pending expectations. Effects with
     * no known cause get a typical duration and are marked estimated.
     */
    private static void trackEffects(Tracked tracked, class_1309 player) {
        // Expectations are cleared before matching, so a stale drink cannot set the duration of an
        // effect that appears later.
        if (tick > tracked.pendingUntil) {
            tracked.pending.clear();
        }
        Set<String> present = new HashSet<>();
        for (PvpCompat.EffectInfo info : PvpCompat.visibleEffects(player)) {
            present.add(info.id());
            TrackedEffect known = tracked.effects.get(info.id());
            // remove consumes the expectation, so each drink or splash applies at most once per
            // effect.
            PvpCompat.EffectSpec expected = tracked.pending.remove(info.id());
            if (known == null) {
                if (expected != null) {
                    tracked.effects.put(info.id(), new TrackedEffect(
                        info.id(), expected.amplifier(), tick + expected.durationTicks(), expected.durationTicks(), false));
                } else {
                    // No known cause: guess a typical duration.
                    int ticks = TYPICAL_TICKS.getOrDefault(info.id(), 1200);
                    tracked.effects.put(info.id(), new TrackedEffect(
                        info.id(), 0, tick + ticks, ticks, true));
                }
            } else if (expected != null) {
                known.amplifier = expected.amplifier();
                known.endTick = tick + expected.durationTicks();
                known.totalTicks = expected.durationTicks();
                known.estimated = false;
            }
        }
        // Effects that are no longer visible are dropped.
        tracked.effects.keySet().removeIf(id -> !present.contains(id));
    }

    /** Records expected effects; ones that are already known are updated at once. */
    private static void expect(Tracked tracked, List<PvpCompat.EffectSpec> specs) {
        for (PvpCompat.EffectSpec spec : specs) {
            tracked.pending.put(spec.id(), spec);
            TrackedEffect known = tracked.effects.get(spec.id());
            if (known != null) {
                known.amplifier = spec.amplifier();
                known.endTick = tick + spec.durationTicks();
                known.totalTicks = spec.durationTicks();
                known.estimated = false;
                // Already applied above, so it is not applied again in trackEffects; unknown ids
                // stay pending for the 20-tick window.
                tracked.pending.remove(spec.id());
            }
        }
        // One window covers all specs, and each call restarts it from the current tick.
        tracked.pendingUntil = tick + 20;
    }

    /**
     * A thrown potion that disappeared since the last tick is treated as a splash
     * at its last position; players within 4.5 blocks get its effects with
     * durations scaled by distance.
     */
    private static void trackSplashes(Set<Integer> players) {
        Map<Integer, Object[]> current = PvpCompat.thrownPotions();
        // Only potions present on the last tick and gone now are treated as splashes.
        for (Map.Entry<Integer, Object[]> old : lastPotions.entrySet()) {
            if (current.containsKey(old.getKey())) {
                continue;
            }
            Object[] rec = old.getValue();
            double ox = (double) rec[0], oy = (double) rec[1], oz = (double) rec[2];
            @SuppressWarnings("unchecked")
            List<PvpCompat.EffectSpec> effects = (List<PvpCompat.EffectSpec>) rec[3];
            if (effects.isEmpty()) {
                continue;
            }
            for (class_1309 player : PvpCompat.otherPlayers()) {
                double dx = player.method_23317() - ox;
                double dy = player.method_23318() - oy;
                double dz = player.method_23321() - oz;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > 4.5) {
                    continue;
                }
                Tracked t = TRACKED.computeIfAbsent(player.method_5628(), Tracked::new);
                // Duration factor is 1 - dist/4 with a floor of 0.25. For example, at 2 blocks a
                // 1800-tick effect becomes 900 ticks; at 3.5 blocks the factor 0.125 is raised to
                // 0.25, giving 450.
                double amount = Math.max(0, 1 - dist / 4);
                List<PvpCompat.EffectSpec> scaled = new ArrayList<>();
                for (PvpCompat.EffectSpec spec : effects) {
                    scaled.add(new PvpCompat.EffectSpec(spec.id(), spec.amplifier(),
                            (int) Math.round(spec.durationTicks() * Math.max(0.25, amount))));
                }
                expect(t, scaled);
            }
        }
        // The current snapshot becomes the baseline for the next tick's comparison.
        lastPotions = current;
    }

    /** Detects finished drinks and meals from the active item ending. */
    private static void trackItemUse(Tracked tracked, class_1309 player) {
        class_1799 active = PvpCompat.activeItem(player);
        if (!active.method_7960()) {
            // A different item restarts the timer; the same item keeps its original start tick.
            if (tracked.usingStack == null || !PvpCompat.sameItem((class_1799) tracked.usingStack, active)) {
                tracked.usingStack = PvpCompat.copy(active);
                tracked.usingSince = tick;
            }
            return;
        }
        if (tracked.usingStack == null) {
            return;
        }
        class_1799 stack = (class_1799) tracked.usingStack;
        // Ticks between the start of use and the first tick it was seen inactive.
        long duration = tick - tracked.usingSince;
        tracked.usingStack = null;

        int consume = PvpCompat.consumeTicks(stack);
        // A use that ended well before its consume time was cancelled.
        if (consume <= 0 || duration < consume - 2) {
            return;
        }
        if (PvpCompat.isPotion(stack)) {
            expect(tracked, PvpCompat.potionEffects(stack));
        }
        List<PvpCompat.EffectSpec> consumed = PvpCompat.consumeEffects(stack);
        if (!consumed.isEmpty()) {
            expect(tracked, consumed);
        }
        float[] food = PvpCompat.food(stack);
        if (food != null) {
            // food[0] is added to hunger, capped at 20, and food[1] to saturation, which may not
            // exceed the new hunger value.
            tracked.hunger = Math.min(20, tracked.hunger + food[0]);
            tracked.saturation = Math.min(tracked.hunger, tracked.saturation + food[1]);
        }
    }

    /** Whether another player, the local one included, is within 5 blocks. */
    private static boolean nearOtherPlayer(class_1309 player) {
        class_1309 local = PvpCompat.localPlayer();
        // 25 is 5 blocks squared, compared against a squared distance to avoid a square root.
        if (local != null && dist2(local, player) < 25) {
            return true;
        }
        for (class_1309 other : PvpCompat.otherPlayers()) {
            if (other != player && dist2(other, player) < 25) {
                return true;
            }
        }
        return false;
    }

    private static double dist2(class_1309 a, class_1309 b) {
        double dx = a.method_23317() - b.method_23317();
        double dy = a.method_23318() - b.method_23318();
        double dz = a.method_23321() - b.method_23321();
        return dx * dx + dy * dy + dz * dz;
    }

    private static void trackHunger(Tracked tracked, class_1309 player) {
        double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
        boolean onGround = PvpCompat.onGround(player);
        float health = player.method_6032();
        if (Double.isNaN(tracked.lastX)) {
            tracked.lastX = x;
            tracked.lastY = y;
            tracked.lastZ = z;
            tracked.lastHealth = health;
            tracked.lastOnGround = onGround;
            return;
        }
        double dx = x - tracked.lastX, dz = z - tracked.lastZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // More than 10 blocks of horizontal movement in one tick adds no movement exhaustion.
        if (horizontal > 10) {
            horizontal = 0; // likely a teleport
        }
        // Previous health at or below zero and now positive means the player died and came back.
        if (tracked.lastHealth <= 0 && health > 0) {
            // Respawned since the last sample: reset to a fresh player's values.
            tracked.hunger = 20;
            tracked.saturation = 5;
            tracked.exhaustion = 0;
        }
        float healthGain = health - tracked.lastHealth;
        // True until 10 ticks after the pending window ends. During that time a heal of 8 to 11
        // points is credited to a potion; a heal of 12 or more still resets.
        boolean cmd = tick <= tracked.pendingUntil + 10;
        // For example, lastHealth 6 to health 19 with max health 20 gives a gain of 13, and 19 is
        // at least 19, so the estimate resets.
        if (tracked.lastHealth > 0
                && (healthGain >= 12 || (healthGain >= 8 && !cmd))
                && health >= player.method_6063() - 1) {
            // A large heal to near max health that no recent potion explains
            // resets the estimate.
            tracked.hunger = 20;
            tracked.saturation = 5;
            tracked.exhaustion = 0;
            // Updating lastHealth here makes the later health comparisons see no change, so this
            // heal adds no natural-regeneration exhaustion.
            tracked.lastHealth = health;
        }
        boolean sprinting = player.method_5624();
        if (PvpCompat.isSwimming(player)) { // swimming
            // Exhaustion per block moved horizontally: 0.01 when swimming, 0.1 when sprinting,
            // none when walking.
            tracked.exhaustion += (float) (0.01 * horizontal);
        } else if (sprinting) { // sprinting
            tracked.exhaustion += (float) (0.1 * horizontal);
        }
        // A jump is taken as leaving the ground while moving upward since the last sample.
        if (tracked.lastOnGround && !onGround && y > tracked.lastY) {
            tracked.exhaustion += sprinting ? 0.2f : 0.05f; // jumping
        }
        float swing = PvpCompat.swingProgress(player);
        // Only the first tick of a swing counts, and only when someone is within 5 blocks, as a
        // likely attack.
        if (swing > 0 && tracked.lastSwing == 0 && nearOtherPlayer(player)) {
            tracked.exhaustion += 0.1f;
        }
        tracked.lastSwing = swing;
        TrackedEffect hunger = tracked.effects.get("hunger");
        if (hunger != null) {
            // The hunger effect adds 0.005 per level per tick, so level 0 adds 0.005 each tick.
            tracked.exhaustion += 0.005f * (hunger.amplifier + 1);
        }
        if (health < tracked.lastHealth) {
            tracked.exhaustion += 0.1f; // being hurt
        } else if (health > tracked.lastHealth && tracked.lastHealth > 0
                && !tracked.effects.containsKey("regeneration")) {
            // Healing without regeneration is counted as natural regen: 6 exhaustion
            // per health point, and the food level is taken to be at least 18.
            tracked.exhaustion += 6f * (health - tracked.lastHealth);
            tracked.hunger = Math.max(tracked.hunger, 18f);
        }
        // Each full 4 exhaustion removes one saturation point, or one hunger point when saturation
        // is empty. For example, 9.5 exhaustion removes two points and leaves 1.5.
        while (tracked.exhaustion >= 4) {
            tracked.exhaustion -= 4;
            if (tracked.saturation > 0) {
                // Saturation below 1 is floored at zero and still uses up a whole 4 exhaustion.
                tracked.saturation = Math.max(0, tracked.saturation - 1);
            } else {
                tracked.hunger = Math.max(0, tracked.hunger - 1);
            }
        }
        // Sprinting requires more than 6 food, so the estimate is raised to 7 when it contradicts
        // what is observed.
        if (sprinting && tracked.hunger <= 6) {
            // A sprinting player has more than 6 food.
            tracked.hunger = 7;
        }
        // Stores this tick's sample for the deltas computed on the next call.
        tracked.lastX = x;
        tracked.lastY = y;
        tracked.lastZ = z;
        tracked.lastHealth = health;
        tracked.lastOnGround = onGround;
    }
}
