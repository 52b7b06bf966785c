package net.bravovan.velo.client.pvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Watches melee exchanges between the local player and an opponent and, when the fight ends,
 * builds a recap - who, duration, hits, criticals, accuracy, damage traded, reach, and a
 * per-hit timeline.
 * <p>
 * A fight ends on a win or death line in chat, when the opponent's health reaches zero, when the
 * opponent is no longer loaded, when we die, or after a long pause with no exchange. Won and lost
 * fights with hits on both sides are kept in a short history and passed to registered listeners.
 */
@Environment(EnvType.CLIENT)
public final class FightTracker {
    /**
     * Idle ticks (twenty seconds) after which an ongoing fight is closed without a conclusion.
     */
    private static final int END_IDLE_TICKS = 20 * 20;

    /** A fight's resolution. */
    @Environment(EnvType.CLIENT) public enum Outcome {WON, LOST, ENDED}

    /** One landed hit in a fight's timeline. */
    @Environment(EnvType.CLIENT)
    public record Event(long atMillis, boolean dealt, boolean crit) {
    }

    /** An immutable fight recap. */
    @Environment(EnvType.CLIENT)
    public record Recap(String opponent, String opponentUuid, String server, long startedAt, long durationMillis,
                        Outcome outcome, int hitsDealt, int hitsTaken, int crits, int attacks, int bestCombo,
                        double averageReach, double maxReach, float damageDealt, float damageTaken,
                        float healthLeft, float opponentHealthLeft, List<Event> events) {
        /** hits landed / attacks launched, 0 when there was nothing to measure. */
        public int accuracyPercent() {
            // Rounds to the nearest percent and caps at 100, so 7 hits from 9 attacks gives
            // round(77.8) = 78.
            return attacks <= 0 ? 0 : Math.min(100, Math.round(hitsDealt * 100f / attacks));
        }
    }

    /** Death phrasings; the combatant named closest before the word is taken as the one who died. */
    private static final String[] DEATH_WORDS = {
            "slain", "killed", "died", "was shot", "eliminated", "fell", "knocked",
            "blew up", "burned", "drowned", "was finished", "defeated", "doomed",
            "pummeled", "was struck"
    };

    /**
     * Win phrasings, checked before {@link #DEATH_WORDS}; the combatant named closest before the
     * phrase is taken as the winner.
     */
    private static final String[] WIN_WORDS = {
            "won the duel", "won the match", "wins the duel", "wins the match",
            "won the fight", "has won", "victory"
    };

    /** Recap history cap. */
    private static final int MAX_RECAPS = 20;

    /**
     * Held oldest first; recaps() reverses a copy and latest() reads the tail.
     */
    private static final List<Recap> RECAPS = new ArrayList<>();
    private static final List<Consumer<Recap>> LISTENERS = new ArrayList<>();

    /**
     * Integer.MIN_VALUE means no fight is open; every check for an open fight compares against it.
     */
    private static int opponentId = Integer.MIN_VALUE;
    /** Opponent details, captured when the fight opens. */
    private static String opponentName;
    private static String opponentUuid;
    private static long startedAt;
    private static long lastExchangeTick;
    private static long tick;
    private static int hitsDealt;
    private static int hitsTaken;
    private static int crits;
    private static int attacks;
    private static int bestCombo;
    private static double reachSum;
    private static int reachCount;
    private static double maxReach;
    /** Summed health drops on each side. */
    private static float damageDealt;
    private static float damageTaken;
    /**
     * A value of -1 means no sample yet, so the first reading after a reset adds no damage.
     */
    private static float lastOpponentHealth = -1;
    private static float lastSelfHealth = -1;
    private static int lastSelfHurt;
    /**
     * Last health seen while the opponent was loaded, used to judge a win after they unload.
     */
    private static float lastOpponentSeenHealth = 20;
    private static final List<Event> EVENTS = new ArrayList<>();
    /** Attacks on opponents made while no fight was open, added to the next fight. */
    private static int pendingAttacks;


    /** Stateless utility holder. */
    private FightTracker() {
    }

    /**
     * Registers the hit, chat and attack listeners.
     */
    public static void register() {
        // Only hits by the local player on an opponent open or feed a fight; see onHit.
        CombatTracker.addListener(FightTracker::onHit);
        // Chat arrives on two event streams; overlay (action bar) messages are skipped.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are dropped so action bar text cannot end a fight.
            if (!overlay) onChat(message.getString());
        });
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT
                .register((message, signed, sender, params, receivedAt) -> onChat(message.getString()));
        // Attacks on the current opponent count toward the open fight; attacks on other opponents
        // are held until a fight opens.
        PvpCompat.onLocalAttack(id -> {
            // The attack callback locks the class monitor, the same lock the synchronized methods
            // use, so counters stay consistent.
            synchronized (FightTracker.class) {
                // Attack ids are matched against the open fight; with none open, opponentId never
                // equals a real id here.
                if (id == opponentId) attacks++;
                else if (PvpCompat.entityById(id) instanceof net.minecraft.class_1309 living
                        && PvpCompat.isOpponent(living)) pendingAttacks++;
            }
        });
    }

    /**
     * Adds a listener told of each recorded recap. Its runtime exceptions are logged.
     *
     * @param listener the listener
     */
    public static synchronized void addListener(Consumer<Recap> listener) {
        LISTENERS.add(listener);
    }

    /**
     * Recap history, newest first.
     *
     * @return a copy of the recaps
     */
    public static synchronized List<Recap> recaps() {
        List<Recap> copy = new ArrayList<>(RECAPS);
        Collections.reverse(copy);
        return copy;
    }

    /**
     * The most recent recap.
     *
     * @return it, or null when none has been recorded
     */
    public static synchronized Recap latest() {
        return RECAPS.isEmpty() ? null : RECAPS.getLast();
    }

    /** True while a fight is open. */
    public static synchronized boolean inFight() {
        return opponentId != Integer.MIN_VALUE;
    }

    /** Entity id of the opponent in the open fight, or Integer.MIN_VALUE for none. */
    public static synchronized int opponentId() {
        return opponentId;
    }

    private static synchronized void onHit(net.minecraft.class_1309 target, boolean ownHit, boolean crit) {
        if (!ownHit || !PvpCompat.isOpponent(target)) return;
        // A hit on a different opponent closes the current fight as ENDED and opens a new one.
        if (opponentId != target.method_5628()) {
            if (opponentId != Integer.MIN_VALUE) finish(Outcome.ENDED);
            begin(target);
            // Attacks made before the fight opened count toward it.
            attacks += pendingAttacks;
        }
        // Cleared on every counted hit, so pending attacks are added only once, when a fight
        // opens.
        pendingAttacks = 0;
        hitsDealt++;
        if (crit) crits++;
        bestCombo = Math.max(bestCombo, CombatTracker.combo());
        double reach = CombatTracker.lastReach();
        // A reach of zero or less means no measurement and is left out of the average.
        if (reach > 0) {
            reachSum += reach;
            reachCount++;
            maxReach = Math.max(maxReach, reach);
        }
        EVENTS.add(new Event(System.currentTimeMillis() - startedAt, true, crit));
        lastExchangeTick = tick;
    }

    /**
     * Reads chat for win or death lines that name either combatant and closes the open fight
     * accordingly. Lines mentioning neither combatant are ignored.
     */
    private static synchronized void onChat(String line) {
        if (opponentId == Integer.MIN_VALUE || opponentName == null || line == null) return;
        // Strips two-character colour codes before lower-casing, so "§cSteve" matches "steve".
        String plain = line.replaceAll("\u00a7.", "").toLowerCase(java.util.Locale.ROOT);
        String opponent = opponentName.toLowerCase(java.util.Locale.ROOT);
        net.minecraft.class_1309 self = PvpCompat.localPlayer();
        String me = self == null ? "" : PvpCompat.name(self).toLowerCase(java.util.Locale.ROOT);
        boolean mentionsOpponent = plain.contains(opponent);
        // An empty local name would match every line, so it counts as no mention.
        boolean mentionsMe = !me.isEmpty() && plain.contains(me);
        if (!mentionsOpponent && !mentionsMe) return;
        // Win phrases go first, so a line holding both a win phrase and a death word is read as a
        // win.
        for (String word : WIN_WORDS) {
            int at = plain.indexOf(word);
            if (at < 0) continue;
            // The name nearest before the phrase is the winner.
            String before = plain.substring(0, at);
            // With only one combatant named, that one decides; with both, the later name before
            // the phrase wins, e.g. "alex slain by steve has won" makes steve the winner.
            boolean iWon = mentionsMe && (!mentionsOpponent
                    || before.lastIndexOf(me) > before.lastIndexOf(opponent));
            finish(iWon ? Outcome.WON : Outcome.LOST);
            return;
        }
        for (String word : DEATH_WORDS) {
            int at = plain.indexOf(word);
            if (at < 0) continue;
            // The name nearest before the death word is the one who died.
            String before = plain.substring(0, at);
            // Same nearest-name rule as for wins: a line naming only the local player counts as
            // LOST.
            boolean opponentDied = mentionsOpponent && (!mentionsMe
                    || before.lastIndexOf(opponent) > before.lastIndexOf(me));
            finish(opponentDied ? Outcome.WON : Outcome.LOST);
            return;
        }
    }

    /**
     * Callers hold the class lock; this resets every per-fight counter but leaves pendingAttacks
     * to the caller.
     */
    private static void begin(net.minecraft.class_1309 opponent) {
        opponentId = opponent.method_5628();
        opponentName = PvpCompat.name(opponent);
        opponentUuid = String.valueOf(PvpCompat.uuid(opponent));
        startedAt = System.currentTimeMillis();
        lastExchangeTick = tick;
        hitsDealt = hitsTaken = crits = attacks = bestCombo = reachCount = 0;
        maxReach = reachSum = 0;
        damageDealt = damageTaken = 0;
        // Health includes absorption so both health baselines count it, matching the per-tick
        // samples.
        lastOpponentHealth = lastOpponentSeenHealth = opponent.method_6032() + opponent.method_6067();
        EVENTS.clear();
    }

    /**
     * Samples both players' health and decides whether the fight ended this tick.
     */
    public static synchronized void tick() {
        tick++;
        net.minecraft.class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            // With no local player (for example between worlds) any open fight closes without a
            // result.
            if (opponentId != Integer.MIN_VALUE) finish(Outcome.ENDED);
            lastSelfHealth = -1;
            return;
        }
        float selfHealth = self.method_6032() + self.method_6067();
        int selfHurt = PvpCompat.hurtTime(self);
        // Only the start of a new hurt animation counts: the timer must rise and sit within one
        // tick of its maximum.
        boolean freshlyHurt = selfHurt > lastSelfHurt && selfHurt >= PvpCompat.maxHurtTime(self) - 1;
        lastSelfHurt = selfHurt;
        // A fight can also be opened by the other side: the nearest swinging opponent in range.
        if (freshlyHurt && opponentId == Integer.MIN_VALUE) {
            net.minecraft.class_1309 closest = null;
            // Only swinging opponents strictly closer than 4.5 blocks can open a fight.
            double best = 4.5;
            for (net.minecraft.class_1309 other : PvpCompat.otherPlayers()) {
                if (!PvpCompat.isOpponent(other) || PvpCompat.swingProgress(other) <= 0) continue;
                double d = PvpCompat.distanceTo(other);
                if (d < best) {
                    best = d;
                    closest = other;
                }
            }
            if (closest != null) {
                begin(closest);
                attacks += pendingAttacks;
                pendingAttacks = 0;
            }
        }
        if (opponentId == Integer.MIN_VALUE) {
            // The health baseline keeps updating outside a fight so damage is not overcounted once
            // one opens.
            lastSelfHealth = selfHealth;
            return;
        }
        if (freshlyHurt) {
            hitsTaken++;
            EVENTS.add(new Event(System.currentTimeMillis() - startedAt, false, false));
            lastExchangeTick = tick;
        }
        if (lastSelfHealth >= 0 && selfHealth < lastSelfHealth) damageTaken += lastSelfHealth - selfHealth;
        lastSelfHealth = selfHealth;
        // Checked before the opponent, so a mutual kill on the same tick counts as LOST.
        if (selfHealth <= 0 || !self.method_5805()) {
            finish(Outcome.LOST);
            return;
        }
        net.minecraft.class_1297 opponent = PvpCompat.entityById(opponentId);
        if (opponent instanceof net.minecraft.class_1309 oLiving) {
            float health = oLiving.method_6032() + oLiving.method_6067();
            if (lastOpponentHealth >= 0 && health < lastOpponentHealth) damageDealt += lastOpponentHealth - health;
            lastOpponentHealth = health;
            lastOpponentSeenHealth = health;
            if (health <= 0 || !oLiving.method_5805()) finish(Outcome.WON);
            else if (tick - lastExchangeTick > END_IDLE_TICKS) finish(Outcome.ENDED);
        } else {
            // Opponent no longer loaded: a win only if they were low and the last exchange was recent.
            finish(lastOpponentSeenHealth <= 6f && tick - lastExchangeTick < 40
                    ? Outcome.WON : Outcome.ENDED);
        }
    }

    /**
     * Callers hold the class lock. The recap is always built and state cleared, even when the
     * recap is then discarded.
     */
    private static void finish(Outcome outcome) {
        int exchanges = hitsDealt + hitsTaken;
        net.minecraft.class_1309 self = PvpCompat.localPlayer();
        // For ENDED fights the idle tail is cut at 50 ms per tick, e.g. 400 idle ticks remove
        // 20000 ms.
        Recap recap = new Recap(opponentName, opponentUuid, net.bravovan.velo.client.util.ClientCompat.currentServerAddress(),
                startedAt, System.currentTimeMillis() - startedAt
                - (outcome == Outcome.ENDED ? (tick - lastExchangeTick) * 50 : 0),
                outcome, hitsDealt, hitsTaken, crits, Math.max(attacks, hitsDealt),
                bestCombo, reachCount == 0 ? 0 : reachSum / reachCount, maxReach,
                damageDealt, damageTaken, self == null ? 0 : self.method_6032(),
                Math.max(0, lastOpponentSeenHealth), List.copyOf(EVENTS));
        // Clearing the id closes the fight before any listener runs.
        opponentId = Integer.MIN_VALUE;
        EVENTS.clear();
        // Only concluded fights with hits on both sides and some damage traded are kept.
        if (outcome == Outcome.ENDED || exchanges < 4 || hitsDealt == 0 || hitsTaken == 0
                || damageDealt + damageTaken <= 0.01f) return;
        // History keeps the newest MAX_RECAPS; the oldest are dropped first.
        RECAPS.add(recap);
        while (RECAPS.size() > MAX_RECAPS) RECAPS.removeFirst();
        // Listeners run on a copy, so one may register another without a concurrent modification.
        for (Consumer<Recap> listener : List.copyOf(LISTENERS)) {
            try {
                listener.accept(recap);
            } catch (RuntimeException e) {
                net.bravovan.velo.BravoVan.LOGGER.warn("Fight recap listener failed", e);
            }
        }
    }
}
