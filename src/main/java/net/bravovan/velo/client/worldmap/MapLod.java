package net.bravovan.velo.client.worldmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

// Zoomed-out tiles for the world map: a tile at a level covers (1 << level) regions a side, built
// by folding the four 256x256 tiles below it down to 256x256.
//
// Levels 1+ are never re-baked from the region's colour table -- only ever folded from the level
// below.
//
// Tiles aren't baked synchronously on a miss. Misses render nothing and a worker thread fills the
// cache in behind.
@Environment(EnvType.CLIENT)
final class MapLod {
    /**
     * Side length in pixels of every tile, region and zoomed-out alike; a fold halves it per child
     * quadrant.
     */
    static final int TILE = 256;
    // the most zoomed-out level a tile can have
    static final int MAX_LEVEL = 7;

    @Environment(EnvType.CLIENT)
    private record Key(String dir, MapTextures.Style style, int level, int tx, int tz) {
    }

    @Environment(EnvType.CLIENT)
    private record Entry(class_2960 id, class_1043 texture) {
    }

    // per level (index = level; 0 = regions): the tile coords present on disk or live, so a fully
    // unexplored tile renders nothing and never gets queued at all
    @Environment(EnvType.CLIENT)
    private record Index(Set<Long>[] levels) {
    }

    // baked tile pixels, access-ordered so the least recently used go first
    private static final Map<Key, int[]> PIXELS = Collections.synchronizedMap(new LinkedHashMap<>(256, 0.75F, true));
    /**
     * Keys with a build queued or running, so a tile missed every frame is submitted once, not
     * once per frame.
     */
    private static final Set<Key> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Access-ordered and not synchronized, so the first key is the least recently drawn; only
     * touched from the render thread.
     */
    private static final Map<Key, Entry> GPU = new LinkedHashMap<>(128, 0.75F, true);
    private static final Map<String, Index> INDEX = new ConcurrentHashMap<>();

    // Live (current-world, not just-on-disk) regions per map directory, fed by refresh() below
    private static final Map<String, Map<Long, MapRegion>> LIVE = new ConcurrentHashMap<>();
    // Last-seen version per directory and region: refresh()'s change detector. Only regions whose
    // version moved invalidate the baked tiles above them.
    private static final Map<String, Integer> SEEN_VERSIONS = new HashMap<>();

    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-worldmap-lod");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Cap on baked pixel arrays in PIXELS; each holds 256x256 ints.
     */
    private static final int MAX_PIXELS = 192;
    /**
     * Cap on registered GPU textures; beyond it the least recently used is released.
     */
    private static final int MAX_TEXTURES = 96;

    // baking builds full native images, so only a few get uploaded per frame
    private static final int UPLOADS_PER_FRAME = 3;
    private static int uploadsThisFrame;
    /**
     * Gives each uploaded texture a fresh id, so a re-upload never reuses the id of one just
     * released.
     */
    private static int counter;

    // cached "this tile is entirely void"
    private static final int[] EMPTY = new int[0];

    private MapLod() {
    }

    // resets the per-frame upload budget
    static void beginFrame() {
        uploadsThisFrame = 0;
    }

    // snapshots the loaded regions, evicts tiles over changed ones and rebuilds the index on the worker
    static void refresh(MapStore store) {
        Map<Long, MapRegion> live = new ConcurrentHashMap<>();
        Set<Long> changed = new HashSet<>();
        for (MapRegion region : store.loadedRegions()) {
            long key = MapRegion.key(region.rx, region.rz);
            // Key joins directory and packed region coords, so equal coords in different maps
            // never collide.
            Integer seen = SEEN_VERSIONS.put(store.dir + "|" + key, region.version);
            live.put(key, region);
            // A region never seen before counts as changed, as does one whose version moved.
            if (seen == null || seen != region.version) {
                changed.add(key);
            }
        }
        LIVE.put(store.dir.toString(), live);

        // baked tiles whose area included a changed region are stale; evict exactly those
        String dir = store.dir.toString();
        if (!changed.isEmpty()) {
            synchronized (PIXELS) {
                // Iterating a synchronizedMap's view needs its lock held for the whole removal.
                PIXELS.keySet().removeIf(k -> k.dir.equals(dir) && covers(k, changed));
            }
            Iterator<Map.Entry<Key, Entry>> it = GPU.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Key, Entry> e = it.next();
                if (e.getKey().dir.equals(dir) && covers(e.getKey(), changed)) {
                    // The texture is released before its entry goes, so nothing stays registered
                    // without being tracked.
                    class_310.method_1551().method_1531().method_4615(e.getValue().id);
                    it.remove();
                }
            }
        }

        WORKER.submit(() -> {
            Set<Long> regions = store.regionsOnDisk();
            // Live regions are merged in so ones not yet written to disk still show up in the
            // index.
            regions.addAll(live.keySet());
            Set<Long>[] levels = new Set[MAX_LEVEL + 1];
            levels[0] = regions;
            for (int level = 1; level <= MAX_LEVEL; level++) {
                Set<Long> tiles = new HashSet<>();
                for (long k : regions) {
                    // Arithmetic shifts floor negative coords too: region -1 at level 2 belongs to
                    // tile -1, not 0.
                    tiles.add(MapRegion.key((int) (k >> 32) >> level, (int) k >> level));
                }
                levels[level] = tiles;
            }
            INDEX.put(dir, new Index(levels));
        });
    }

    // does the tile contain any of the given regions? One shift per axis maps a region to its tile
    private static boolean covers(Key key, Set<Long> regions) {
        for (long k : regions) {
            int rx = (int) (k >> 32);
            int rz = (int) k;
            // Same floor shift as the index build, so eviction and indexing agree on which tile
            // holds a region.
            if ((rx >> key.level) == key.tx && (rz >> key.level) == key.tz) {
                return true;
            }
        }
        return false;
    }

    // index-only questions: answerable on the render thread without touching disk. Until the
    // index exists, mayHave and anything both answer true; indexed tells whether it does.
    static boolean mayHave(MapStore store, int level, int tx, int tz) {
        Index index = INDEX.get(store.dir.toString());
        return index == null || index.levels[level].contains(MapRegion.key(tx, tz));
    }

    static boolean indexed(MapStore store) {
        return INDEX.containsKey(store.dir.toString());
    }

    static boolean anything(MapStore store) {
        Index index = INDEX.get(store.dir.toString());
        return index == null || !index.levels[0].isEmpty();
    }

    static class_2960 texture(MapStore store, MapTextures.Style style, int level, int tx, int tz) {
        Key key = new Key(store.dir.toString(), style, level, tx, tz);
        Entry entry = GPU.get(key);
        if (entry != null) {
            return entry.id;
        }
        int[] pixels = PIXELS.get(key);
        if (pixels == null) {
            // Nothing is queued until the index exists, so build() can skip children the index
            // rules out.
            if (INDEX.containsKey(key.dir) && PENDING.add(key)) {
                WORKER.submit(() -> {
                    try {
                        build(store, key);
                    } catch (Throwable t) {
                        // logged here, since nobody reads the submitted task's result
                        BravoVan.LOGGER.warn("Velo world map: couldn't build a zoomed-out tile", t);
                    } finally {
                        PENDING.remove(key);
                    }
                });
            }
            return null;
        }
        // A tile baked all-void renders nothing; once this frame's upload budget is spent, the
        // tile waits for a later frame.
        if (pixels == EMPTY || uploadsThisFrame >= UPLOADS_PER_FRAME) {
            return null;
        }
        uploadsThisFrame++;
        class_1011 image = new class_1011(TILE, TILE, true);
        for (int z = 0; z < TILE; z++) {
            for (int x = 0; x < TILE; x++) {
                // Pixels are stored row-major, z * TILE + x.
                image.method_61941(x, z, pixels[z * TILE + x]);
            }
        }
        class_2960 id = class_2960.method_60655("velo-client", "worldmap_lod_" + (counter++));
        class_1043 texture = new class_1043(() -> "velo world map (zoomed out)", image);
        class_310.method_1551().method_1531().method_4616(id, texture);
        GPU.put(key, new Entry(id, texture));
        // Evicts from the least recently used end, releasing each texture, until back under the
        // cap.
        while (GPU.size() > MAX_TEXTURES) {
            Key eldest = GPU.keySet().iterator().next();
            class_310.method_1551().method_1531().method_4615(GPU.remove(eldest).id);
        }
        return id;
    }

    // the cached texture for a tile, without building or registering anything if it's a miss --
    // texture() is the thing that warms the cache
    static class_2960 cached(MapStore store, MapTextures.Style style, int level, int tx, int tz) {
        Entry entry = GPU.get(new Key(store.dir.toString(), style, level, tx, tz));
        return entry == null ? null : entry.id;
    }

    // releases every uploaded tile texture and drops the pixel cache
    static void clear() {
        for (Entry entry : GPU.values()) {
            class_310.method_1551().method_1531().method_4615(entry.id);
        }
        GPU.clear();
        PIXELS.clear();
    }

    // folds the tile's (up to) four children together. Recursion bottoms out at level 1, where the
    // children are regions -- and that's the only place the region colour table runs.
    private static int[] build(MapStore store, Key key) {
        // A level-2+ build recursing into a child already baked by another task reuses it.
        int[] cached = PIXELS.get(key);
        if (cached != null) {
            return cached;
        }
        Index index = INDEX.get(key.dir);
        int[] out = new int[TILE * TILE];
        boolean any = false;
        for (int q = 0; q < 4; q++) {
            // q runs over the four quadrants: bit 0 picks the x child, bit 1 the z child. Tile (3,
            // -1) has children x 6..7, z -2..-1.
            int cx = key.tx * 2 + (q & 1);
            int cz = key.tz * 2 + (q >> 1);
            // With no index every child is tried.
            if (index != null && !index.levels[key.level - 1].contains(MapRegion.key(cx, cz))) {
                continue;
            }
            int[] child = key.level == 1
                    ? regionPixels(store, key.style, cx, cz)
                    : build(store, new Key(key.dir, key.style, key.level - 1, cx, cz));
            if (child != null && child != EMPTY) {
                any |= downsampleInto(child, out, (q & 1) * TILE / 2, (q >> 1) * TILE / 2);
            }
        }
        // An all-void tile caches EMPTY so it isn't rebuilt on every miss.
        int[] result = any ? out : EMPTY;
        PIXELS.put(key, result);
        // Trim runs under the map's lock so two workers can't both read the eldest key and race on
        // the removal.
        synchronized (PIXELS) {
            while (PIXELS.size() > MAX_PIXELS) {
                PIXELS.remove(PIXELS.keySet().iterator().next());
            }
        }
        return result;
    }

    // a region's full-size pixels, from its live copy if there is one, else read from disk
    private static int[] regionPixels(MapStore store, MapTextures.Style style, int rx, int rz) {
        Map<Long, MapRegion> live = LIVE.get(store.dir.toString());
        MapRegion region = live == null ? null : live.get(MapRegion.key(rx, rz));
        if (region == null) {
            region = store.readUncached(rx, rz);
        }
        if (region == null) {
            return null;
        }
        int[] pixels = new int[TILE * TILE];
        for (int z = 0; z < TILE; z++) {
            for (int x = 0; x < TILE; x++) {
                // Only place the region colour table is read; every higher level folds these.
                pixels[z * TILE + x] = MapTextures.color(store, region, style, x, z);
            }
        }
        return pixels;
    }

    // 2x2 box-average into a half-size destination: zero pixels contribute neither colour nor
    // count, and a block whose 4 children are all zero is left untouched. Returns whether
    // anything was written.
    private static boolean downsampleInto(int[] child, int[] out, int ox, int oz) {
        boolean any = false;
        int half = TILE / 2;
        for (int z = 0; z < half; z++) {
            for (int x = 0; x < half; x++) {
                int r = 0;
                int g = 0;
                int b = 0;
                int n = 0;
                for (int d = 0; d < 4; d++) {
                    // d walks the 2x2 source block: bit 0 x offset, bit 1 z offset.
                    int c = child[(z * 2 + (d >> 1)) * TILE + x * 2 + (d & 1)];
                    // Zero marks void, so void pixels don't darken an averaged edge. Example:
                    // colours 0x000010 and 0x000030 plus two zeros average to 0x000020.
                    if (c != 0) {
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                if (n > 0) {
                    // Alpha is forced opaque; each channel is an integer mean over the non-zero
                    // pixels only.
                    out[(oz + z) * TILE + ox + x] = (0xFF << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                    any = true;
                }
            }
        }
        return any;
    }
}
