/*
 * Counts totem pops per player from entity status events. A player is marked dead by a status
 * event, by a chat death message that names them, or by their entity no longer living or reaching
 * zero health. Entries are dropped on a world change, five seconds after death, or after a long
 * spell without pops. configure must run with on=true before anything is tracked, and it hooks
 * chat and disconnect once. Each pop or death is reported to the configured listener, with true
 * for a death, and visible returns a sorted, capped snapshot for display.
 */
package net.bravovan.velo.client.pvp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

/**
 * Tracks totem pops — every enemy plus your own. "Your" name is stored as "You".
 */
@Environment(EnvType.CLIENT)
public final class TotemPopTracker {

    /** How long a dead entry stays on the list before it fades out. */
    public static final long DEAD_SHOWN_MILLIS = 5_000L;

    /** One tracked player. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public final UUID uuid;
        public String name;
        public int pops;
        public long lastPopMillis;
        /** Non-zero once the player is confirmed dead. */
        public long diedMillis;
        public boolean self;
        /**
         * Last seen entity id, used by tick to find the player again and to match the current
         * fight opponent.
         */
        int entityId;

        Entry(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public boolean dead() {
            return diedMillis != 0L;
        }
    }

    /** Words that mark a chat line as a death message. */
    private static final String[] DEATH_WORDS = {
            "slain", "killed", "died", "was shot", "eliminated", "fell", "blew up",
            "burned", "drowned", "was finished", "defeated", "doomed", "pummeled",
            "was struck", "exploded", "popped and died"
    };

    /**
     * Keyed by UUID; iteration follows insertion order.
     */
    private static final Map<UUID, Entry> ENTRIES = new LinkedHashMap<>();
    private static Object lastWorld;
    private static volatile boolean enabled;
    private static boolean registered;
    /**
     * Milliseconds without a new pop after which a living entry is dropped, unless it is the
     * current fight opponent.
     */
    private static long resetAfterMillis = 120_000L;
    private static BiConsumer<Entry, Boolean> listener;

    private TotemPopTracker() {
    }

    /**
     * Each call replaces the flag, the reset time and the listener, and turning off clears all
     * entries. The chat and disconnect hooks are registered only on the first enabling call, and a
     * later off/on does not register them again.
     */
    public static synchronized void configure(boolean on, long resetAfter,
                                              BiConsumer<Entry, Boolean> onChange) {
        enabled = on;
        resetAfterMillis = resetAfter;
        listener = onChange;
        if (!on) {
            ENTRIES.clear();
        }
        if (on && !registered) {
            registered = true;
            PvpCompat.onChatText(TotemPopTracker::onChat);
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        }
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    public static void onEntityEvent(int entityId, byte status) {
        // Status 35 is handled as a pop and status 3 as a death; every other status returns early,
        // as does every event while disabled.
        if (!enabled || (status != 35 && status != 3)) {
            return;
        }
        class_1297 entity = PvpCompat.entityById(entityId);
        if (!(entity instanceof net.minecraft.class_1309 living) || !PvpCompat.isPlayer(living)) {
            return;
        }
        // The entity lookup above runs without the lock; only the map work is done under it.
        synchronized (TotemPopTracker.class) {
            if (status == 35) {
                pop(living);
            } else {
                // A death for a player with no entry does nothing, because died ignores null.
                died(ENTRIES.get(PvpCompat.uuid(living)));
            }
        }
    }

    private static void pop(net.minecraft.class_1309 player) {
        UUID uuid = PvpCompat.uuid(player);
        if (uuid == null) {
            return;
        }
        // Entity ids are compared to decide whether the pop is the local player's.
        boolean self = player.method_5628() == PvpCompat.localPlayerId();
        Entry e = ENTRIES.get(uuid);
        if (e == null || e.dead()) {
            e = new Entry(uuid, self ? "You" : PvpCompat.name(player));
            // A fresh pop after a death starts a new life.
            ENTRIES.remove(uuid);
            ENTRIES.put(uuid, e);
        }
        long now = System.currentTimeMillis();
        // A new entry starts with lastPopMillis 0, so its first pop always passes this check.
        if (now - e.lastPopMillis < 40L) {
            return; // ignore duplicate pops within 40 ms
        }
        e.self = self;
        e.entityId = player.method_5628();
        // The local player's entry keeps the name "You".
        if (!self) {
            e.name = PvpCompat.name(player); // keep a current display name
        }
        e.pops++;
        e.lastPopMillis = now;
        notifyListener(e, false);
    }

    private static void died(Entry e) {
        if (e == null || e.dead()) {
            return; // deaths only matter for players already being tracked
        }
        e.diedMillis = System.currentTimeMillis();
        notifyListener(e, true);
    }

    private static void notifyListener(Entry e, boolean death) {
        BiConsumer<Entry, Boolean> l = listener;
        if (l == null) {
            return;
        }
        // Listener exceptions are logged and swallowed, so the event, chat or tick path that
        // called it carries on.
        try {
            l.accept(e, death);
        } catch (RuntimeException ex) {
            BravoVan.LOGGER.warn("Totem pop listener failed", ex);
        }
    }

    private static synchronized void onChat(String line) {
        if (!enabled || ENTRIES.isEmpty()) {
            return;
        }
        // Death words are matched on a lowercased copy, but names are matched against the original
        // line, so the name match is case-sensitive. Example: "Steve fell" marks a living,
        // non-self entry named Steve dead.
        String lower = line.toLowerCase(Locale.ROOT);
        boolean death = false;
        for (String w : DEATH_WORDS) {
            if (lower.contains(w)) {
                death = true;
                break;
            }
        }
        if (!death) {
            return;
        }
        for (Entry e : ENTRIES.values()) {
            if (e.self || e.dead()) {
                continue; // your death is already reported by your HP reaching zero
            }
            if (containsName(line, e.name)) {
                died(e);
            }
        }
    }

    /** Exact name match on word boundaries, so "Bob" never hides inside "Bobby". */
    private static boolean containsName(String line, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Example with name "Bob" in "Bobby and Bob died": the hit at 0 fails because 'b' follows
        // it, the search resumes at index 1, and the hit at 10 has spaces on both sides, so the
        // result is true.
        int at = line.indexOf(name);
        while (at >= 0) {
            boolean startOk = at == 0 || !isNameChar(line.charAt(at - 1));
            int end = at + name.length();
            boolean endOk = end >= line.length() || !isNameChar(line.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            at = line.indexOf(name, at + 1);
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    public static synchronized void tick() {
        if (!enabled) {
            return;
        }
        class_310 client = class_310.method_1551();
        Object world = client.field_1687;
        // Any change of the world object, including to or from null, clears every entry and ends
        // this tick.
        if (world != lastWorld) {
            lastWorld = world;
            ENTRIES.clear();
            return;
        }
        long now = System.currentTimeMillis();
        var it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.dead()) {
                // Dead entries stay listed for DEAD_SHOWN_MILLIS after death and are then removed;
                // they are not checked for death again.
                if (now - e.diedMillis > DEAD_SHOWN_MILLIS) {
                    it.remove();
                }
                continue;
            }
            class_1297 entity = PvpCompat.entityById(e.entityId);
            // The UUID check keeps a stored entity id that now belongs to another entity from
            // marking this entry dead.
            if (entity instanceof net.minecraft.class_1309 living
                    && java.util.Objects.equals(PvpCompat.uuid(living), e.uuid)
                    && (!living.method_5805() || living.method_6032() <= 0.0F)) {
                // This entity is the tracked player and it is dead.
                died(e);
                continue;
            }
            // With the default 120000 ms, an entry whose last pop is over two minutes old is
            // dropped, but the current fight opponent is kept however old its pops are.
            if (now - e.lastPopMillis > resetAfterMillis
                    && (!FightTracker.inFight() || FightTracker.opponentId() != e.entityId)) {
                it.remove();
            }
        }
    }

    /**
     * Entries with at least one pop, skipping yourself when the caller says so: the current
     * opponent first, then living before dead, then most recent pop first.
     */
    public static synchronized List<Entry> visible(int max, boolean includeSelf) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : ENTRIES.values()) {
            if (e.pops <= 0 || (!includeSelf && e.self)) {
                continue;
            }
            list.add(e);
        }
        int opponent = FightTracker.opponentId();
        // Three keys: the living current opponent first, then living before dead, then newest pop
        // first. Example: opponent A alive, B dead and C alive give A, C, B.
        list.sort(Comparator
                .comparingInt((Entry e) -> (e.entityId == opponent && !e.dead()) ? 0 : 1)
                .thenComparingInt(e -> e.dead() ? 1 : 0)
                .thenComparing(Comparator.<Entry>comparingLong(e -> e.lastPopMillis).reversed()));
        // The capped result is copied out of the sublist, so callers get a list that does not
        // share storage with the working list.
        return list.size() > max ? new ArrayList<>(list.subList(0, max)) : list;
    }

    /** True when {@code e} is the opponent of your current fight. */
    public static boolean isOpponent(Entry e) {
        return !e.self && FightTracker.inFight() && FightTracker.opponentId() == e.entityId;
    }
}
