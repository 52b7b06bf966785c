package net.bravovan.velo.client.util;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Short-lived caches for the tab list: the entry list, built names per entry,
 * and measured widths and rows per text.
 */
@Environment(EnvType.CLIENT)
public final class TabListCache {
    private TabListCache() {}

    private static long now() { return System.currentTimeMillis(); }

    // ── List contents: reused for LIST_MS ─────────────────────────────
    private static List<?> entries;
    private static long entriesAt;
    private static final long LIST_MS = 250L;

    public static List<?> entries() {
        // The list is reused for under 250 ms after it was stored, and null is returned after
        // that.
        return entries != null && now() - entriesAt < LIST_MS ? entries : null;
    }

    public static void storeEntries(List<?> list) {
        entries = list;
        entriesAt = now();
    }

    // ── Names: valid while the entry's display name object is unchanged,
    //    for at most NAME_MS; weak on the entry ─────────────────────────
    @Environment(EnvType.CLIENT)
    private record Name(Object displayName, Object text, long at) {}

    private static final long NAME_MS = 500L;
    /**
     * Names are weakly keyed by entry. Widths and rows are strongly held and identity keyed, so
     * tidy is what bounds them.
     */
    private static final Map<Object, Name> NAMES = new WeakHashMap<>();
    private static final Map<Object, Integer> WIDTHS = new IdentityHashMap<>();

    public static Object name(Object entry, Object displayName) {
        Name name = NAMES.get(entry);
        // The display name is compared by identity, so a new but equal object misses the cache.
        if (name != null && name.displayName() == displayName
                && now() - name.at() <= NAME_MS) return name.text();
        return null;
    }

    public static void storeName(Object entry, Object displayName, Object text) {
        NAMES.put(entry, new Name(displayName, text, now()));
    }

    // ── Measured caches: keyed by text identity, cleared together ─────
    public static int width(Object text) {
        // Tidying happens only on reads, so stores can push a map past 1024 until the next read.
        tidy();
        Integer w = WIDTHS.get(text);
        // -1 means not measured since the last clear.
        return w == null ? -1 : w.intValue();
    }

    public static void storeWidth(Object text, int width) {
        WIDTHS.put(text, width);
    }

    private static final Map<Object, Object> ROWS = new IdentityHashMap<>();

    public static Object row(Object text) {
        tidy();
        return ROWS.get(text);
    }

    public static void storeRow(Object text, Object value) {
        ROWS.put(text, value);
    }

    private static long tidiedAt;

    /** Clears the widths and rows every two seconds, or sooner once either
     *  map grows past 1024 entries. */
    private static void tidy() {
        long now = now();
        // tidiedAt starts at 0, so the first call clears both maps.
        if (now - tidiedAt > 2000L || WIDTHS.size() > 1024 || ROWS.size() > 1024) {
            tidiedAt = now;
            WIDTHS.clear();
            ROWS.clear();
        }
    }
}
