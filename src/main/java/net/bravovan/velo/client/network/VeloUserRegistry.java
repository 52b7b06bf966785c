/*
 * Answers client-side questions about which cape, wings, aura, wear, name style and badges a
 * player has, keyed by dashless UUID and by lower-cased name. replaceAll swaps in the whole set of
 * online entries and rebuilds the derived name set, name map and styled-name list. putNpcs sets
 * separate NPC looks, which win over other sources in the uuid-only capeIdFor and in the wings,
 * wear and aura lookups. A cosmetic lookup that finds no online entry uses an offline cache and
 * queues the UUID in WANTED. Callers drain that queue with takeWanted and return what they find
 * through putOffline.
 */
package net.bravovan.velo.client.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VeloUserRegistry {

    @Environment(EnvType.CLIENT)
    public record Entry(String username, String capeId, String wingsId, String auraId,
                        boolean plus, String nameStyle, String wear, boolean og) {
        /**
         * This shorter form leaves every other cosmetic null and both badge flags false.
         */
        public Entry(String username, String capeId) { this(username, capeId, null, null, false, null, null, false); }
    }

    private static final Map<String, Entry> BY_UUID = new ConcurrentHashMap<>();
    /**
     * These fields are replaced as whole immutable values, not edited in place, so readers that
     * copy the reference see one complete snapshot.
     */
    private static volatile Set<String> usernames = Set.of();
    private static volatile Map<String, Entry> byLowerName = Map.of();

    /**
     * OFFLINE caches entries for players not in the online set, ASKED_AT records when each key was
     * last handed out by takeWanted, and WANTED holds the keys still waiting to be requested.
     */
    private static final Map<String, Entry> OFFLINE = new ConcurrentHashMap<>();
    private static final Map<String, Long> ASKED_AT = new ConcurrentHashMap<>();
    private static final Set<String> WANTED = ConcurrentHashMap.newKeySet();
    private static final long ASK_AGAIN_MILLIS = 300_000L;

    private VeloUserRegistry() {}

    private static volatile Map<String, Entry> npcs = Map.of();

    /**
     * Each call replaces all NPC looks, and a null map clears them. A null Entry value makes
     * Map.copyOf throw.
     */
    public static void putNpcs(java.util.Map<java.util.UUID, Entry> looks) {
        java.util.Map<String, Entry> m = new java.util.HashMap<>();
        if (looks != null) looks.forEach((u, e) -> m.put(dashless(u), e));
        npcs = java.util.Map.copyOf(m);
    }

    private static Entry npc(UUID uuid) {
        var m = npcs;
        return uuid == null || m.isEmpty() ? null : m.get(dashless(uuid));
    }

    // Returns the cached offline entry; unknown UUIDs are queued for a lookup at most once per ASK_AGAIN_MILLIS
    private static Entry offline(UUID uuid) {
        if (uuid == null) return null;
        String key = dashless(uuid);
        Entry known = OFFLINE.get(key);
        if (known == null && !BY_UUID.containsKey(key)) {
            Long at = ASKED_AT.get(key);
            // For example, a key handed out at time t is not queued again by a lookup at t+200000
            // ms, but is queued again at t+300001 ms.
            if (at == null || System.currentTimeMillis() - at > ASK_AGAIN_MILLIS) WANTED.add(key);
        }
        return known;
    }

    /**
     * Removes up to max keys from WANTED in the set's iteration order and stamps each one in
     * ASKED_AT, so offline does not queue it again for five minutes. A max of zero or less returns
     * an empty list.
     */
    public static java.util.List<String> takeWanted(int max) {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Iterator<String> it = WANTED.iterator();
        while (it.hasNext() && out.size() < max) {
            out.add(it.next());
            it.remove();
        }
        long now = System.currentTimeMillis();
        for (String key : out) ASKED_AT.put(key, now);
        return out;
    }

    public static void putOffline(java.util.Collection<String> asked, java.util.Map<String, Entry> found) {
        // Keys that were asked about but not found are dropped, so an entry for a player who no
        // longer has one disappears. Found entries overwrite older ones.
        for (String key : asked) if (!found.containsKey(key)) OFFLINE.remove(key);
        OFFLINE.putAll(found);
        // Once more than 5000 keys have been asked about, both maps are emptied. Any UUID can then
        // be queued again at once, while WANTED itself is kept.
        if (ASKED_AT.size() > 5_000) {
            ASKED_AT.clear();
            OFFLINE.clear();
        }
    }

    /**
     * Every entry needs a non-null username, because both toLowerCase and the unmodifiable set
     * throw on null.
     */
    public static void replaceAll(Map<String, Entry> entries) {
        BY_UUID.clear();
        BY_UUID.putAll(entries);
        usernames = entries.values().stream().map(Entry::username).collect(Collectors.toUnmodifiableSet());
        Map<String, Entry> lower = new HashMap<>();
        for (Entry entry : entries.values()) {
            // If two usernames differ only in case, the one that comes later in iteration order
            // wins.
            lower.put(entry.username().toLowerCase(Locale.ROOT), entry);
        }
        byLowerName = Map.copyOf(lower);
        styledNames = entries.values().stream()
                .filter(e -> e.nameStyle() != null)
                .map(Entry::username)
                .toList();
    }

    public static void clear() {
        BY_UUID.clear();
        usernames = Set.of();
        byLowerName = Map.of();
        styledNames = java.util.List.of();
    }

    private static volatile java.util.List<String> styledNames = java.util.List.of();

    public static java.util.List<String> styledNames() {
        return styledNames;
    }

    public static boolean isOnline(UUID uuid) {
        // The emptiness check lets the method skip building the hex key when no one is online.
        return uuid != null && !BY_UUID.isEmpty() && BY_UUID.containsKey(dashless(uuid));
    }

    public static boolean isOnline(UUID uuid, String username) {
        return isOnline(uuid) || entryForName(username) != null;
    }

    public static boolean isOnlineName(String name) {
        return entryForName(name) != null;
    }

    private static Entry entryForName(String username) {
        Map<String, Entry> names = byLowerName;
        return username == null || names.isEmpty() ? null : names.get(username.toLowerCase(Locale.ROOT));
    }

    public static Set<String> onlineUsernames() {
        return usernames;
    }

    /**
     * Lookup order here is NPC, then online by UUID, then offline. There is no name fallback and
     * no hide check.
     */
    public static String capeIdFor(UUID uuid) {
        Entry n = npc(uuid);
        if (n != null) return n.capeId();
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = offline(uuid);
        return entry == null ? null : entry.capeId();
    }

    public static String capeIdFor(UUID uuid, String username) {
        // The name lookup runs only after the UUID route, offline cache included, comes back
        // empty.
        if (net.bravovan.velo.client.cosmetics.CosmeticHide.hidden(uuid, "cape")) return null;
        String byUuid = capeIdFor(uuid);
        if (byUuid != null) return byUuid;
        Entry entry = entryForName(username);
        return entry == null ? null : entry.capeId();
    }

    public static String wingsIdFor(UUID uuid, String username) {
        if (net.bravovan.velo.client.cosmetics.CosmeticHide.hidden(uuid, "cosmetics")) return null;
        Entry npcLook = npc(uuid);
        if (npcLook != null) return npcLook.wingsId();
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = entryForName(username);
        // Unlike in capeIdFor, the name map is checked before the offline cache, so a name match
        // stops a UUID from being queued.
        if (entry == null) entry = offline(uuid);
        return entry == null ? null : entry.wingsId();
    }

    /**
     * Only online entries count here. NPC looks and the offline cache are never consulted, so
     * these checks never queue a lookup.
     */
    public static boolean isPlus(UUID uuid, String username) {
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = entryForName(username);
        return entry != null && entry.plus();
    }

    public static boolean isOg(UUID uuid, String username) {
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = entryForName(username);
        return entry != null && entry.og();
    }

    public static boolean isOgName(String name) {
        Entry entry = entryForName(name);
        return entry != null && entry.og();
    }

    public static boolean isPlusName(String name) {
        Entry entry = entryForName(name);
        return entry != null && entry.plus();
    }

    public static String nameStyleForName(String name) {
        Entry entry = entryForName(name);
        return entry == null ? null : entry.nameStyle();
    }

    public static String wearFor(UUID uuid, String username) {
        if (net.bravovan.velo.client.cosmetics.CosmeticHide.hidden(uuid, "cosmetics")) return null;
        Entry n = npc(uuid);
        if (n != null) return n.wear();
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = entryForName(username);
        if (entry == null) entry = offline(uuid);
        return entry == null ? null : entry.wear();
    }

    public static String auraIdFor(UUID uuid, String username) {
        if (net.bravovan.velo.client.cosmetics.CosmeticHide.hidden(uuid, "cosmetics")) return null;
        Entry n = npc(uuid);
        if (n != null) return n.auraId();
        Entry entry = uuid == null || BY_UUID.isEmpty() ? null : BY_UUID.get(dashless(uuid));
        if (entry == null) entry = entryForName(username);
        if (entry == null) entry = offline(uuid);
        return entry == null ? null : entry.auraId();
    }

    /**
     * Gives 32 lowercase hex digits with zero padding; for example,
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
     */
    private static String dashless(UUID uuid) {
        return HexFormat.of().toHexDigits(uuid.getMostSignificantBits())
                + HexFormat.of().toHexDigits(uuid.getLeastSignificantBits());
    }
}
