package net.bravovan.velo.dev.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.waypoints.WaypointManager;
import net.bravovan.velo.config.VeloPaths;

/**
 * All loaded server storage: one JSON file per server (per-world containers, ender chest and
 * traders). Access via {@link #server} and {@link #current}; dirty servers are saved atomically,
 * at most every 5s unless forced.
 */
@Environment(EnvType.CLIENT)
public final class StorageStore {

    /**
     * An item (slot) snapshot. The short field names are the JSON keys: registry id, count (c),
     * optional custom name (n), enchants (e), nested contents (in) and an extra string (m).
     */
    @Environment(EnvType.CLIENT)
    public static final class Item {
        public String id;
        public int c;
        public String n;
        public List<String> e;
        public List<Item> in;
        public String m;

        /** Stack-comparison key ignoring count. */
        public String key() {
            return n == null ? id : id + "|" + n;
        }
    }

    /** Last-seen snapshot of a container. */
    @Environment(EnvType.CLIENT)
    public static final class Container {
        public String dim;
        public int x, y, z;
        public int[] other;
        public String block, by;
        public long time;
        public List<Item> items = new ArrayList<>();
    }

    /** One villager trade offer: first cost (a), second cost (b) and result (r); names are JSON keys. */
    @Environment(EnvType.CLIENT)
    public static final class Offer {
        public Item a, b, r;
        public int uses, max;
    }

    /** Last-seen snapshot of a villager/wandering trader. */
    @Environment(EnvType.CLIENT)
    public static final class Trader {
        public String uuid, dim, profession, name, by;
        public double x, y, z;
        public int level;
        public boolean wandering;
        public long time;
        public List<Offer> offers = new ArrayList<>();
    }

    /** A remembered job-site block. */
    @Environment(EnvType.CLIENT)
    public static final class Station {
        public String dim, block;
        public int x, y, z;
        public long time;
    }

    /** Storage for one world. */
    @Environment(EnvType.CLIENT)
    public static final class World {
        /** Display label ("Main world"/"World A"...); the map key is the world hash. */
        public String name;
        public long firstSeen, lastSeen;
        public Map<String, Container> containers = new LinkedHashMap<>();
        public List<Item> ender;
        public long enderTime;
        public Map<String, Trader> traders = new LinkedHashMap<>();
        /** Remembered job-site blocks. */
        public Map<String, Station> stations = new LinkedHashMap<>();
        /** Tombstones: container pos key -> time it was seen gone/broken (expires after a week). */
        public Map<String, Long> gone = new LinkedHashMap<>();
    }

    /** One server: worlds keyed by world hash ("Main world"/"World A"... are in the data, not the map). */
    @Environment(EnvType.CLIENT)
    public static final class Server {
        public String key, label;
        public Map<String, World> worlds = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Server> LOADED = new LinkedHashMap<>();
    private static final List<String> DIRTY = new ArrayList<>();
    private static long lastSave;
    private static int version;

    /** Bumps on every markDirty. */
    public static int version() {
        return version;
    }

    private StorageStore() {
    }

    private static Path dir() {
        return VeloPaths.config().resolve("storage-memory");
    }

    private static String fileName(String serverKey) {
        // Every character outside letters, digits, dot, underscore and dash becomes '_', so
        // distinct keys such as "a:b" and "a/b" share one file.
        return serverKey.replaceAll("[^a-zA-Z0-9._-]", "_") + ".json";
    }

    public static String currentServerKey() {
        return WaypointManager.currentWorldKey();
    }

    /** The current world's storage key: the seed hash in hex, or null outside a world. */
    public static String currentWorldKey() {
        if (!StorageMc.inWorld())
            return null;
        return Long.toHexString(StorageMc.seedHash());
    }

    public static Server server(String key) {
        if (key == null)
            return null;
        // Loads at most once per key; a missing, unreadable or malformed file yields an empty
        // Server, and that empty object stays cached in LOADED for this key.
        return LOADED.computeIfAbsent(key, k -> {
            Server s = null;
            Path f = dir().resolve(fileName(k));
            if (Files.exists(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    s = GSON.fromJson(r, Server.class);
                } catch (Exception ignored) {
                    s = null;
                    // Keep a copy of the unreadable file so the next save does not leave it unrecoverable.
                    try {
                        Files.copy(f, dir().resolve(fileName(k) + "." + System.currentTimeMillis() + ".bad"));
                    } catch (Exception ignoredCopy) {
                    }
                }
            }
            if (s == null)
                s = new Server();
            // The key always comes from the lookup, not the file, so a stale or absent key in the
            // JSON never detaches the server from its map entry.
            s.key = k;
            if (s.worlds == null)
                s.worlds = new LinkedHashMap<>();
            // Older or hand-edited files may omit maps; filling them here lets callers use every
            // World map without null checks. The ender list is not filled and can stay null.
            for (World w : s.worlds.values()) {
                if (w.containers == null)
                    w.containers = new LinkedHashMap<>();
                if (w.traders == null)
                    w.traders = new LinkedHashMap<>();
                if (w.stations == null)
                    w.stations = new LinkedHashMap<>();
                if (w.gone == null)
                    w.gone = new LinkedHashMap<>();
                // Drop tombstones older than a week while loading.
                long cutoff = System.currentTimeMillis() - 604_800_000L;
                // Null values are dropped too, so later code can unbox tombstone times safely;
                // 604,800,000ms is 7 days.
                w.gone.values().removeIf(t -> t == null || t < cutoff);
            }
            return s;
        });
    }

    /** Keys of every stored server (loaded plus on-disk-only). */
    public static List<String> knownServers() {
        // Loaded servers come first; disk files add only keys not already present, so a server is
        // never listed twice. Files with no key field are skipped.
        List<String> keys = new ArrayList<>(LOADED.keySet());
        try (Stream<Path> files = Files.list(dir())) {
            files.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    Server s = GSON.fromJson(r, Server.class);
                    if (s != null && s.key != null && !keys.contains(s.key))
                        keys.add(s.key);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        return keys;
    }

    /** Display label for a server key: the stored label, else the key's world name. */
    public static String serverLabel(String key) {
        Server s = server(key);
        if (s != null && s.label != null)
            return s.label;
        return WaypointManager.worldName(key);
    }

    /** Resolved storage for the server/world you are in (creates it with "Main world" naming). */
    public static World current() {
        String key = currentServerKey();
        String wk = currentWorldKey();
        if (key == null || wk == null)
            return null;
        Server s = server(key);
        // Refreshed on every call without marking dirty; the label reaches disk only with the next
        // save triggered by something else.
        s.label = WaypointManager.worldName(key);
        World w = s.worlds.get(wk);
        long now = System.currentTimeMillis();
        if (w == null) {
            w = new World();
            w.firstSeen = now;
            // Letters follow the count of already known worlds: the second world is "World B"
            // because "Main world" occupies index 0. The index is capped at 25, so worlds past the
            // 26th all become "World Z".
            w.name = s.worlds.isEmpty() ? "Main world" : "World " + (char) ('A' + Math.min(25, s.worlds.size()));
            s.worlds.put(wk, w);
            markDirty(key);
        }
        // Time-stamp visits, marking dirty at most once a minute.
        if (now - w.lastSeen > 60_000L) {
            w.lastSeen = now;
            markDirty(key);
        }
        return w;
    }

    /** Drop a container and remember it as gone. */
    public static void removeContainer(World w, String key) {
        // Tombstones only for containers that actually existed, so removing an unknown key leaves
        // no entry in gone.
        if (w.containers.remove(key) != null)
            w.gone.put(key, System.currentTimeMillis());
    }

    /** Container key for a position. */
    public static String posKey(String dim, int x, int y, int z) {
        return dim + "|" + x + "|" + y + "|" + z;
    }

    public static void markDirty(String serverKey) {
        // Bumps even for a null key, so observers of version() see the change although nothing
        // gets queued for saving.
        version++;
        if (serverKey != null && !DIRTY.contains(serverKey))
            DIRTY.add(serverKey);
    }

    public static void markCurrentDirty() {
        markDirty(currentServerKey());
    }

    public static void flush(boolean now) {
        // Returns when nothing is dirty, or when not forced and under 5000ms since the last save;
        // now=true bypasses only the timer.
        if (DIRTY.isEmpty() || !now && System.currentTimeMillis() - lastSave < 5000)
            return;
        // Stamped before writing, so even a failed save waits another 5s before an unforced retry.
        lastSave = System.currentTimeMillis();
        try {
            Files.createDirectories(dir());
        } catch (Exception e) {
            return;
        }
        // Iterates a copy because successful saves remove keys from DIRTY inside the loop; a
        // failed write or move leaves the key dirty so the next flush retries it.
        for (String key : List.copyOf(DIRTY)) {
            Server s = LOADED.get(key);
            if (s == null)
                continue;
            Path f = dir().resolve(fileName(key));
            // Writing to a sibling .tmp file and then moving it over the target means a crash
            // mid-write leaves the previous JSON intact rather than a truncated file.
            Path tmp = dir().resolve(fileName(key) + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(s, w);
            } catch (Exception e) {
                continue;
            }
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // Some file systems reject ATOMIC_MOVE; the plain replacing move is the fallback,
                // still better than writing the target directly.
                try {
                    Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {
                    continue;
                }
            }
            DIRTY.remove(key);
        }
    }

    /** Forget a world's data entirely. */
    public static void forgetWorld(String serverKey, String worldKey) {
        Server s = server(serverKey);
        if (s != null && s.worlds.remove(worldKey) != null)
            markDirty(serverKey);
    }

    public static String dimensionLabel(String dim) {
        if (dim == null)
            return "";
        return switch (dim) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> pretty(dim);
        };
    }

    public static String pretty(String id) {
        if (id == null)
            return "";
        // Drops the namespace: "minecraft:dark_oak_log" becomes "Dark Oak Log"; empty parts from
        // doubled separators are skipped.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder out = new StringBuilder();
        for (String part : path.split("[_/]")) {
            if (part.isEmpty())
                continue;
            if (!out.isEmpty())
                out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    public static String here() {
        return ClientCompat.dimensionId();
    }
}
