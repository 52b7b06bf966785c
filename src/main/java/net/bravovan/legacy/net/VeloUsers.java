package net.bravovan.legacy.net;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe cache of the Velo Client users currently online on the Velo server.
 * Replaced wholesale each poll. Lookups go by uuid first and fall back to the username.
 */
public final class VeloUsers {
    private VeloUsers() {}

    public record Entry(String username, String capeId, boolean plus) {}

    /** Dashless lowercase uuid -> entry. Replaced wholesale; readers get a snapshot. */
    private static volatile Map<String, Entry> byUuid = Collections.emptyMap();
    /** Lowercase username -> entry, the fallback when the uuid isn't known or doesn't match. */
    private static volatile Map<String, Entry> byName = Collections.emptyMap();

    static void replaceAll(Map<String, Entry> users) {
        Map<String, Entry> names = new HashMap<>();
        for (Entry e : users.values()) {
            // Two users with the same lowercase name collide here; the last one iterated wins the
            // name fallback.
            names.put(e.username().toLowerCase(Locale.ROOT), e);
        }
        // byUuid and byName are written separately, so a reader can briefly see the new uuid map
        // with the old name map.
        byUuid = Collections.unmodifiableMap(new HashMap<>(users));
        byName = Collections.unmodifiableMap(names);
    }

    static void clear() {
        byUuid = Collections.emptyMap();
        byName = Collections.emptyMap();
    }

    /** The Velo entry for a player (by uuid when we have one, else by username), or null. */
    public static Entry get(UUID uuid, String name) {
        Map<String, Entry> u = byUuid;
        // An empty uuid map short-circuits, since byName is built from the same users and would be
        // empty too.
        if (u.isEmpty()) {
            return null;
        }
        Entry e = uuid == null ? null : u.get(dashless(uuid));
        if (e == null && name != null) {
            e = byName.get(name.toLowerCase(Locale.ROOT));
        }
        return e;
    }

    public static boolean isVelo(UUID uuid, String name) {
        return get(uuid, name) != null;
    }

    private static String dashless(UUID uuid) {
        // Two 16-digit zero-padded hex halves give the 32-char lowercase dashless form, e.g.
        // "%016x" of 0x1L is "0000000000000001".
        return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }
}
