package net.bravovan.velo.dev.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1799;

/**
 * A read-only searchable index over a stored world snapshot, merged with the player's live inventory (when here)
 * and the shared party data: items with counts, trader offers and stations.
 */
public final class StorageIndex {

    public enum Where { CONTAINER, ENDER, INVENTORY, PARTY_INVENTORY, PARTY_ENDER }

    /** One sighting of an item stack. container is null outside CONTAINER; owner is set for party sources. */
    public record Hit(StorageStore.Item item, Where where, StorageStore.Container container, List<String> path, String owner) {}
    public record TradeHit(StorageStore.Trader trader, StorageStore.Offer offer) {}
    /** One stop on a fetch route: where it is and what to take there (item id -> count). */
    public record Stop(String label, String dim, double x, double y, double z,
            StorageStore.Container container, boolean ender, Map<String, Integer> take) {}
    /** A computed gather plan: stops in visit order, what the player already carries, what is missing. */
    public record Route(List<Stop> stops, Map<String, Integer> fromInventory,
            Map<String, Integer> missing, double length, List<String> party) {}

    /**
     * Memo caches are unbounded and never cleared; HashMap is not synchronized, so these are meant
     * for a single thread.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> ENCHANT_NAMES = new HashMap<>();

    private final List<Hit> hits = new ArrayList<>();
    private final List<TradeHit> trades = new ArrayList<>();
    private final StorageStore.World world;
    private final boolean here;

    public StorageIndex(StorageStore.World world, boolean here, List<StoragePartySync.Share> party) {
        this.world = world;
        this.here = here;
        if (world == null) return;
        for (StorageStore.Container c : world.containers.values()) {
            for (StorageStore.Item it : c.items) add(it, Where.CONTAINER, c, List.of(), null);
        }
        // The ender snapshot is optional; a world with no recorded ender chest contributes no
        // ENDER hits.
        if (world.ender != null) for (StorageStore.Item it : world.ender) add(it, Where.ENDER, null, List.of(), null);
        // Live inventory is read only when the index is for the current world; otherwise the
        // stored snapshot has no INVENTORY entries.
        if (here) for (StorageStore.Item it : StorageCapture.inventory()) add(it, Where.INVENTORY, null, List.of(), null);
        for (StoragePartySync.Share s : party) {
            for (StorageStore.Item it : s.inventory()) add(it, Where.PARTY_INVENTORY, null, List.of(), s.name());
            if (s.data().ender != null) for (StorageStore.Item it : s.data().ender) add(it, Where.PARTY_ENDER, null, List.of(), s.name());
        }
        for (StorageStore.Trader t : world.traders.values()) {
            for (StorageStore.Offer off : t.offers) trades.add(new TradeHit(t, off));
        }
    }

    /** Flatten nested items into the index, each tagged with its root item's source and the ids above it. */
    private void add(StorageStore.Item it, Where where, StorageStore.Container c, List<String> path, String owner) {
        // Items without an id are dropped, so later code can call it.id without a null check.
        if (it == null || it.id == null) return;
        hits.add(new Hit(it, where, c, path, owner));
        if (it.in != null) {
            List<String> p = new ArrayList<>(path);
            p.add(it.id);
            // Each child gets its own immutable copy of the path. A sibling's recursion therefore
            // cannot see ids appended for another branch; an item nested in a shulker records that
            // shulker's id.
            for (StorageStore.Item inner : it.in) add(inner, where, c, List.copyOf(p), owner);
        }
    }

    public StorageStore.World world() { return world; }
    public boolean here() { return here; }
    public List<Hit> hits() { return hits; }
    public List<TradeHit> trades() { return trades; }

    /** The id part of a key; the custom name, if any, is the part after '|'. */
    public static String idOf(String key) {
        int b = key.indexOf('|');
        return b < 0 ? key : key.substring(0, b);
    }

    public static String customOf(String key) {
        int b = key.indexOf('|');
        return b < 0 ? null : key.substring(b + 1);
    }

    /** Human display name for an id, memoized. */
    public static String name(String id) {
        return NAMES.computeIfAbsent(id, k -> {
            class_1799 s = StorageMc.stack(k, 1);
            return StorageMc.isEmpty(s) ? StorageStore.pretty(k) : StorageMc.displayName(s);
        });
    }

    /** What to call a key: the custom name when present, the item name otherwise. */
    public static String keyName(String key) {
        String c = customOf(key);
        return c != null ? c : name(key);
    }

    /** Human enchant name for one entry ("id=level"); only names resolved by StorageMc are memoized. */
    public static String enchantLabel(String entry) {
        String memo = ENCHANT_NAMES.get(entry);
        if (memo != null) return memo;
        String id = enchantId(entry);
        int level = enchantLevel(entry);
        String named = StorageMc.enchantName(id, level);
        if (named == null) {
            // Fallback names are not memoized, so a later call can still pick up a name StorageMc
            // resolves then. Level 1 is shown without a number, for example "sharpness=1" gives
            // just the pretty id.
            return StorageStore.pretty(id) + (level > 1 ? " " + level : "");
        }
        ENCHANT_NAMES.put(entry, named);
        return named;
    }

    public static String enchantId(String entry) {
        // lastIndexOf keeps ids that contain '=' intact. "a=b=3" gives the id "a=b" and the level
        // 3.
        int eq = entry.lastIndexOf('=');
        return eq < 0 ? entry : entry.substring(0, eq);
    }

    public static int enchantLevel(String entry) {
        int eq = entry.lastIndexOf('=');
        return eq < 0 ? 1 : parseInt(entry.substring(eq + 1));
    }

    /** Parses a level, falling back to 1 when it is not a number. */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Substring match against display name, id, the custom name and every enchant label. */
    public static boolean matches(StorageStore.Item it, String query) {
        // An empty query matches everything, so totals("") lists every key.
        if (query.isEmpty()) return true;
        if (name(it.id).toLowerCase(Locale.ROOT).contains(query)) return true;
        // Ids use underscores, so "iron ingot" also matches "minecraft:iron_ingot". The query is
        // expected to already be lower case, since only the names are lowered.
        if (it.id.contains(query.replace(' ', '_'))) return true;
        if (it.n != null && it.n.toLowerCase(Locale.ROOT).contains(query)) return true;
        if (it.e != null) {
            for (String ench : it.e) {
                if (enchantLabel(ench).toLowerCase(Locale.ROOT).contains(query)) return true;
            }
        }
        return false;
    }

    public static boolean matches(StorageStore.Offer offer, String query) {
        return (offer.r != null && matches(offer.r, query))
            || (offer.a != null && matches(offer.a, query))
            || (offer.b != null && matches(offer.b, query));
    }

    /** A hit that counts for a base id: same id and no m marker. */
    private static boolean usable(StorageStore.Item it, String forBaseId) {
        return it.id.equals(forBaseId) && it.m == null;
    }

    /** Everything matching the query, summarized by exact item key, largest count first. */
    public Map<String, Integer> totals(String query) {
        Map<String, Integer> totals = new HashMap<>();
        for (Hit h : hits) {
            if (matches(h.item(), query)) totals.merge(h.item().key(), h.item().c, Integer::sum);
        }
        // Ties on count are broken by display name. The LinkedHashMap preserves this order for
        // callers.
        return totals.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(e -> keyName(e.getKey())))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (a, b) -> a, LinkedHashMap::new));
    }

    /** A representative item for a key (the first indexed occurrence). */
    public StorageStore.Item sample(String key) {
        for (Hit h : hits) {
            if (h.item().key().equals(key)) return h.item();
        }
        return null;
    }

    /** Count of one exact item key across every source. */
    public int count(String key) {
        int n = 0;
        for (Hit h : hits) {
            if (h.item().key().equals(key)) n += h.item().c;
        }
        return n;
    }

    /** Usable count of a base id across the player's own sources; party copies are left out. */
    public int usableCount(String id) {
        int n = 0;
        for (Hit h : hits) {
            if (h.owner() == null && usable(h.item(), id)) n += h.item().c;
        }
        return n;
    }

    /** Every sighting of one exact key, nearest source first. */
    public List<Hit> where(String key) {
        List<Hit> out = new ArrayList<>();
        for (Hit h : hits) if (h.item().key().equals(key)) out.add(h);
        out.sort(Comparator.comparingDouble(this::rank));
        return out;
    }

    /** The best-ranked usable hit of a base id among the player's own sources, or null. */
    public Hit nearestUsable(String baseId) {
        Hit best = null;
        for (Hit h : hits) {
            if (h.owner() != null || !usable(h.item(), baseId)) continue;
            if (best == null || rank(h) < rank(best)) best = h;
        }
        return best;
    }

    /** Lower ranks closer: inventory (-2), then ender chest (-1), then containers by distance;
     *  party sources (2e9) sort past everything else. */
    public double rank(Hit h) {
        return switch (h.where()) {
            // The container's block coordinates are offset by 0.5 to measure to the block centre.
            case CONTAINER -> distance(h.container().dim,
                h.container().x + 0.5, h.container().y + 0.5, h.container().z + 0.5);
            case ENDER -> -1.0;
            case INVENTORY -> -2.0;
            // This is far above the 1e9 sentinel used for unknown or other-dimension containers,
            // so party copies rank after even unreachable own containers.
            case PARTY_INVENTORY, PARTY_ENDER -> 2_000_000_000.0;
        };
    }

    /** Known offers selling an item, nearest trader first. */
    public List<TradeHit> sellers(String itemKey) {
        List<TradeHit> out = new ArrayList<>();
        for (TradeHit t : trades) {
            if (t.offer().r != null && t.offer().r.key().equals(itemKey)) out.add(t);
        }
        out.sort(Comparator.comparingDouble(t -> distance(t.trader().dim,
            t.trader().x, t.trader().y, t.trader().z)));
        return out;
    }

    /** Nearest tracked station of a block id, or null. */
    public StorageStore.Station nearestStation(String blockId) {
        return nearestStation(blockId, null);
    }

    /** Nearest tracked station of a block id, measured from an explicit position when one is given. */
    private StorageStore.Station nearestStation(String blockId, double[] from) {
        if (world == null || blockId == null) return null;
        StorageStore.Station best = null;
        double bd = Double.MAX_VALUE;
        for (StorageStore.Station s : world.stations.values()) {
            if (!s.block.equals(blockId)) continue;
            double d = from == null ? distance(s.dim, s.x + 0.5, s.y + 0.5, s.z + 0.5)
                : here(s.dim) ? dist(from, s.x + 0.5, s.y + 0.5, s.z + 0.5) : 1e9;
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** True when the index is for this world and the dimension is the player's current one. */
    private boolean here(String dim) {
        return here && dim != null && dim.equals(StorageStore.here());
    }

    private static double dist(double[] p, double x, double y, double z) {
        double dx = x - p[0], dy = y - p[1], dz = z - p[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Distance from the player, or a large sentinel when the position is unknown or in another dimension. */
    public double distance(String dim, double x, double y, double z) {
        double[] me = StorageMc.playerPos();
        // 1e9 doubles as the "unreachable" marker; distanceLabel tests d >= 1e9 to show a
        // dimension name instead of metres.
        if (me == null || !here(dim)) return 1e9;
        return dist(me, x, y, z);
    }

    public String distanceLabel(String dim, double x, double y, double z) {
        if (!here) return "other world";
        double d = distance(dim, x, y, z);
        if (d >= 1e9) return StorageStore.dimensionLabel(dim);
        return Math.round(d) + "m";
    }

    /** A stash as far as the route cares: either one tracked container or the player's ender chest. */
    private static final class Source {
        final Stop where;
        final Map<String, Integer> has = new HashMap<>();
        Source(Stop where) { this.where = where; }
    }

    /** Plan a gather tour: each slot is a list of acceptable item ids with the amount to collect.
     *  Greedy set cover picks the source with the best coverage per unit of travel next, then the
     *  picked stops are ordered by a nearest-neighbour walk from the player. Null outside this world. */
    public Route route(List<List<String>> slotOptions, List<Integer> slotAmounts, List<String> slotLabels) {
        double[] start = StorageMc.playerPos();
        if (!here || start == null || world == null) return null;
        int slots = slotOptions.size();
        int[] needed = new int[slots];
        // Negative amounts are clamped to 0, so they never lower total(needed).
        for (int i = 0; i < slots; i++) needed[i] = Math.max(0, slotAmounts.get(i));

        // What the player already carries is taken first.
        Map<String, Integer> carried = new HashMap<>();
        // Only the player's own inventory counts here. Items with an m marker are excluded, the
        // same rule usable() applies.
        for (Hit h : hits) if (h.where() == Where.INVENTORY && h.item().m == null) carried.merge(h.item().id, h.item().c, Integer::sum);
        Map<String, Integer> fromInventory = new LinkedHashMap<>();
        take(slotOptions, needed, carried, fromInventory);

        // The stashes of this dimension: every container here, plus the ender chest when an
        // ender chest station is tracked (otherwise there is no position to go to).
        String here = StorageStore.here();
        List<Source> sources = new ArrayList<>();
        Map<StorageStore.Container, Source> bySaved = new HashMap<>();
        Source ender = null;
        // The ender chest's stock is reachable only through a tracked ender chest block. The one
        // nearest the player in this dimension is used, and without one the ENDER hits are
        // skipped.
        StorageStore.Station eStation = nearestStation("minecraft:ender_chest", start);
        for (Hit h : hits) {
            // Nested items are indexed too; entries with an m marker are skipped. Every remaining
            // hit is merged into its source's pool by plain id, so custom names and enchants do
            // not split stock.
            if (h.item().m != null) continue;
            Source s;
            if (h.where() == Where.CONTAINER && here.equals(h.container().dim)) {
                final String nowDim = here;
                StorageStore.Container c = h.container();
                // One Source per container object. Several hits from the same container share a
                // single stop, and the map's identity depends on StorageStore.Container's equals.
                s = bySaved.computeIfAbsent(c, k -> {
                    Source src = new Source(new Stop(StorageHighlight.describe(k.block), nowDim,
                        k.x + 0.5, k.y + 0.5, k.z + 0.5, k, false, new LinkedHashMap<>()));
                    sources.add(src);
                    return src;
                });
            } else if (h.where() == Where.ENDER && eStation != null && here.equals(eStation.dim)) {
                if (ender == null) {
                    ender = new Source(new Stop(name("minecraft:ender_chest"), eStation.dim,
                        eStation.x + 0.5, eStation.y + 0.5, eStation.z + 0.5, null, true, new LinkedHashMap<>()));
                    sources.add(ender);
                }
                s = ender;
            } else continue;
            s.has.merge(h.item().id, h.item().c, Integer::sum);
        }

        // Greedy weighted set cover: pick the source with the best distance/coverage ratio (+2 so a
        // stash at the player's position has a finite cost), deduct what it can give, repeat - each
        // pick measures its distance from the previous pick.
        List<Source> picked = new ArrayList<>();
        // start is cloned so later reassignment of at never aliases the position array returned by
        // StorageMc.playerPos().
        double[] at = start.clone();
        // total(needed) is recomputed after every pick. take() only ever lowers needed[], and each
        // pick covers at least one unit, so the loop ends.
        while (total(needed) > 0) {
            Source best = null;
            double bestScore = Double.MAX_VALUE;
            int totalNeed = total(needed);
            for (Source s : sources) {
                // A picked source has already been drawn down through take(), so skipping it
                // avoids scoring a stop twice. Without this, a stash with leftover ids for other
                // slots could be picked again.
                if (picked.contains(s)) continue;
                int covered = covers(slotOptions, needed, s.has);
                if (covered <= 0) continue;
                double cost = dist(at, s.where.x(), s.where.y(), s.where.z()) + 2.0;
                // Score is cost divided by the fraction of the remaining need covered. For
                // example, a stash 8m away covering 6 of 12 units scores (8+2)/0.5 = 20. One 2m
                // away covering 1 of 12 scores (2+2)/(1/12) = 48, so the bigger stash wins.
                double score = cost / ((double) covered / totalNeed);
                if (score < bestScore) { bestScore = score; best = s; }
            }
            // This is reached when no unpicked source covers anything. Whatever is still needed
            // stays in needed[] and is reported as missing below.
            if (best == null) break; // the rest is not available in this dimension
            take(slotOptions, needed, best.has, best.where.take());
            picked.add(best);
            at = new double[] { best.where.x(), best.where.y(), best.where.z() };
        }

        // Visiting order: nearest-neighbour walk from the player.
        List<Stop> stops = new ArrayList<>();
        double length = 0;
        at = start.clone();
        List<Source> left = new ArrayList<>(picked);
        // Stops picked by the greedy cover are reordered here. The walk's total length, not the
        // pick order, is what Route.length reports.
        while (!left.isEmpty()) {
            Source near = null;
            double nd = Double.MAX_VALUE;
            for (Source s : left) {
                double d = dist(at, s.where.x(), s.where.y(), s.where.z());
                if (d < nd) { nd = d; near = s; }
            }
            left.remove(near);
            stops.add(near.where);
            length += nd;
            at = new double[] { near.where.x(), near.where.y(), near.where.z() };
        }

        Map<String, Integer> missing = new LinkedHashMap<>();
        List<String> party = new ArrayList<>();
        for (int i = 0; i < slots; i++) {
            if (needed[i] <= 0) continue;
            missing.put(slotLabels.get(i), needed[i]);
            // Party members who hold a missing item are listed separately.
            Map<String, Integer> owners = new LinkedHashMap<>();
            for (Hit h : hits) {
                // Party hits are counted only for slots still short. Party stock never reduces
                // needed[], it is only listed as a hint.
                if (h.owner() != null && h.item().m == null && slotOptions.get(i).contains(h.item().id)) {
                    owners.merge(h.owner(), h.item().c, Integer::sum);
                }
            }
            for (var e : owners.entrySet()) party.add(e.getKey() + " has " + e.getValue() + " " + slotLabels.get(i));
        }
        return new Route(stops, fromInventory, missing, length, party);
    }

    private static int total(int[] a) {
        int t = 0;
        for (int v : a) t += v;
        return t;
    }

    /** How many still-needed units a source could cover, slot by slot, drawing down a copy of
     *  the source's pool so one stack is never counted for two slots. */
    private static int covers(List<List<String>> slots, int[] needed, Map<String, Integer> has) {
        // The pool is copied so that only a score is computed here. The real deduction happens in
        // take() once a source is picked.
        Map<String, Integer> left = new HashMap<>(has);
        int n = 0;
        for (int i = 0; i < slots.size(); i++) {
            int rem = needed[i];
            // Ids within a slot are tried in list order. Earlier options are drawn first, and the
            // same order is used by take(), so the score matches what is taken.
            for (String id : slots.get(i)) {
                if (rem <= 0) break;
                int h = left.getOrDefault(id, 0);
                int use = Math.min(rem, h);
                if (use > 0) {
                    left.put(id, h - use);
                    rem -= use;
                    n += use;
                }
            }
        }
        return n;
    }

    /** Deduct a source's stash into a take-list and update the need vector. */
    private static void take(List<List<String>> slots, int[] needed, Map<String, Integer> has, Map<String, Integer> into) {
        for (int i = 0; i < slots.size(); i++) {
            for (String id : slots.get(i)) {
                // The check sits inside the id loop, so once a slot is satisfied its remaining
                // options are left untouched for later slots.
                if (needed[i] <= 0) break;
                int h = has.getOrDefault(id, 0);
                int use = Math.min(needed[i], h);
                if (use > 0) {
                    // This mutates the caller's map. Carried amounts and a picked source's stash
                    // shrink, so later slots sharing an id cannot take the same units again.
                    has.put(id, h - use);
                    needed[i] -= use;
                    into.merge(id, use, Integer::sum);
                }
            }
        }
    }
}
