package net.bravovan.velo.client.levelmap;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.bravovan.velo.BravoVan;

/**
 * Zoomed-out levels of detail for the world map.
 *
 * <ul>
 *   <li><b>Level 0</b> is a region tile, coloured pixel for pixel by
 *       {@code MapTextures.color}.</li>
 *   <li><b>Level n</b> is four level n−1 tiles, each 2×2 block averaged per
 *       channel over its non-empty pixels.</li>
 * </ul>
 *
 * <p>Tiles are built lazily on a worker pool. Built pixels and uploaded
 * textures are kept in small LRUs and dropped when a region they cover
 * changes. Uploads per frame are capped.
 */
final class MapLod {
    /** Side of every tile, in pixels. */
    static final int TILE = 256;
    /** The deepest level. */
    static final int MAX_LEVEL = 7;

    /**
     * Built tile pixel arrays kept at most; the eldest by access order are dropped past this.
     */
    private static final int MAX_PIXELS = 192;
    /**
     * Uploaded textures kept at most; the eldest are released from the texture manager past this.
     */
    private static final int MAX_TEXTURES = 96;
    /** Never upload more tiles per frame than this. */
    private static final int UPLOADS_PER_FRAME = 3;
    /**
     * Marks a tile known to hold nothing; compared by identity, so only this instance counts as
     * empty.
     */
    private static final int[] EMPTY = new int[0];

    private record Key(String dir, MapTextures.Style style, int level, int tx, int tz) {}
    private record Entry(Identifier id, DynamicTexture texture) {}
    /** Tile keys per level; level 0 holds the region keys. */
    private record Index(Set<Long>[] levels) {}

    /** Built tile pixels, least recently used first. */
    private static final Map<Key, int[]> PIXELS = Collections.synchronizedMap(
            new LinkedHashMap<>(256, 0.75f, true));
    /**
     * Keys with a build queued or running, so a tile is never submitted twice at once.
     */
    private static final Set<Key> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Access-ordered like PIXELS but not synchronized; it is only touched from the render thread.
     */
    private static final Map<Key, Entry> GPU = new LinkedHashMap<>(128, 0.75f, true);

    private static final Map<String, Index> INDEX = new ConcurrentHashMap<>();
    /** Regions currently loaded by each store, by region key. */
    private static final Map<String, Map<Long, MapRegion>> LIVE = new ConcurrentHashMap<>();

    /**
     * Last seen version per store dir and region key; a region seen for the first time counts as
     * changed.
     */
    private static final Map<String, Integer> SEEN_VERSIONS = new HashMap<>();

    private static final ExecutorService WORKER =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "velo-worldmap-lod");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    private static int uploadsThisFrame;
    private static int counter;

    private MapLod() {}

    static void beginFrame() { uploadsThisFrame = 0; }

    /**
     * Accepts a fresh snapshot of a store's loaded regions:
     *
     * <ul>
     *   <li><b>Regions whose version changed</b> drop the built pixels and
     *       textures covering them; everything else is kept.</li>
     *   <li><b>The level index is rebuilt</b> on the worker pool from the
     *       regions on disk plus the loaded ones.</li>
     * </ul>
     */
    static void refresh(MapStore store) {
        Map<Long, MapRegion> regions = new ConcurrentHashMap<>();
        Set<Long> changed = new HashSet<>();
        for (MapRegion r : store.loadedRegions()) {
            long key = MapRegion.key(r.rx, r.rz);
            regions.put(key, r);
            // The key joins dir and region key, so equal region coordinates in different stores
            // stay apart.
            Integer prev = SEEN_VERSIONS.put(store.dir + "|" + key, r.version);
            // Unboxed compare; comparing two Integer objects with != would test identity instead.
            if (prev == null || prev != r.version) changed.add(key);
        }
        LIVE.put(store.dir.toString(), regions);

        String dir = store.dir.toString();
        if (!changed.isEmpty()) {
            synchronized (PIXELS) {
                // Iterating a synchronized map's views needs the map's own lock held.
                PIXELS.keySet().removeIf(k -> k.dir.equals(dir) && covers(k, changed));
            }
            var it = GPU.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                if (e.getKey().dir.equals(dir) && covers(e.getKey(), changed)) {
                    // Releasing before removal frees the GPU texture rather than just forgetting
                    // it.
                    Minecraft.getInstance().getTextureManager().release(e.getValue().id);
                    it.remove();
                }
            }
        }

        WORKER.submit(() -> {
            Set<Long> level0 = store.regionsOnDisk();
            // The loaded regions are added so regions not yet on disk still show up in the index.
            level0.addAll(regions.keySet());
            @SuppressWarnings("unchecked")
            Set<Long>[] levels = new Set[MAX_LEVEL + 1];
            levels[0] = level0;
            for (int l = 1; l <= MAX_LEVEL; l++) {
                Set<Long> parents = new HashSet<>();
                for (long k : level0) {
                    // Region x sits in the high 32 bits and z in the low; an arithmetic shift
                    // floors negatives, e.g. region -1 at level 1 goes to tile -1, not 0.
                    parents.add(MapRegion.key((int) (k >> 32) >> l, (int) k >> l));
                }
                levels[l] = parents;
            }
            INDEX.put(dir, new Index(levels));
        });
    }

    /** Whether the tile for {@code key} covers any region that changed, i.e.
        whether what was built for it is now stale. */
    private static boolean covers(Key key, Set<Long> changed) {
        for (long k : changed) {
            int rx = (int) (k >> 32), rz = (int) k;
            // Level-l tile (tx,tz) spans regions tx<<l to (tx+1<<l)-1; shifting the region down by
            // l tests that.
            if ((rx >> key.level) == key.tx && (rz >> key.level) == key.tz) return true;
        }
        return false;
    }

    /** Whether a level-{@code level} tile at ({@code tx},{@code tz}) could hold
        anything; true while the index isn't built yet. */
    static boolean mayHave(MapStore store, int level, int tx, int tz) {
        Index index = INDEX.get(store.dir.toString());
        // Answers true before indexing so callers still ask; texture() won't queue a build until
        // the index exists.
        return index == null || index.levels[level].contains(MapRegion.key(tx, tz));
    }

    /** Whether the level index for {@code store} has been built yet. */
    static boolean indexed(MapStore store) {
        return INDEX.containsKey(store.dir.toString());
    }

    /** Whether there is any region to draw at all; true while the index isn't
        built yet. */
    static boolean anything(MapStore store) {
        Index index = INDEX.get(store.dir.toString());
        return index == null || !index.levels[0].isEmpty();
    }

    /**
     * The GPU texture for a level-{@code level} tile, or {@code null} while it
     * is not built yet (a build is queued once the index exists), when it is
     * empty, or once the per-frame upload budget is spent.
     */
    static Identifier texture(MapStore store, MapTextures.Style style, int level, int tx, int tz) {
        Key key = new Key(store.dir.toString(), style, level, tx, tz);
        Entry entry = GPU.get(key);
        if (entry != null) return entry.id;

        int[] pixels = PIXELS.get(key);
        if (pixels == null) {
            // No build before the index exists, since build() would then try every child and go to
            // disk for each.
            if (INDEX.containsKey(key.dir) && PENDING.add(key)) {
                WORKER.submit(() -> {
                    try {
                        build(store, key);
                    } catch (Throwable t) {
                        BravoVan.LOGGER.warn("Vayxo world map: couldn't build a zoomed-out tile", t);
                    } finally {
                        PENDING.remove(key);
                    }
                });
            }
            return null;
        }
        // EMPTY tiles are never uploaded, and a spent budget returns null so the caller retries
        // next frame.
        if (pixels == EMPTY || uploadsThisFrame >= UPLOADS_PER_FRAME) return null;

        uploadsThisFrame++;
        NativeImage image = new NativeImage(TILE, TILE, true);
        for (int z = 0; z < TILE; z++) {
            for (int x = 0; x < TILE; x++) image.setPixel(x, z, pixels[z * TILE + x]);
        }
        // A counter keeps ids unique even when the same key is rebuilt after invalidation.
        Identifier id = Identifier.fromNamespaceAndPath("velo-client", "worldmap_lod_" + counter++);
        DynamicTexture texture = new DynamicTexture(() -> "velo world map (zoomed out)", image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        GPU.put(key, new Entry(id, texture));
        while (GPU.size() > MAX_TEXTURES) {
            // The first key of an access-ordered map is the least recently used.
            Key eldest = GPU.keySet().iterator().next();
            Minecraft.getInstance().getTextureManager().release(GPU.remove(eldest).id);
        }
        return id;
    }

    /** The GPU texture for a level-{@code level} tile, or {@code null} if it has
        not been uploaded yet, without queueing a build or uploading. */
    static Identifier cached(MapStore store, MapTextures.Style style, int level, int tx, int tz) {
        Entry entry = GPU.get(new Key(store.dir.toString(), style, level, tx, tz));
        return entry == null ? null : entry.id;
    }

    /**
     * Releases every uploaded texture and drops built pixels; INDEX, LIVE and versions stay.
     */
    static void clear() {
        for (Entry entry : GPU.values()) {
            Minecraft.getInstance().getTextureManager().release(entry.id);
        }
        GPU.clear();
        PIXELS.clear();
    }

    /** Synchronously yields a tile's pixels by averaging its four level
        {@code level - 1} children, building those as needed, and caches the
        result; {@code EMPTY} when none of them holds anything. */
    private static int[] build(MapStore store, Key key) {
        // A parent build may already have made this child; reuse it rather than rebuild.
        int[] cached = PIXELS.get(key);
        if (cached != null) return cached;

        Index index = INDEX.get(key.dir);
        int[] out = new int[TILE * TILE];
        boolean any = false;
        for (int q = 0; q < 4; q++) {
            // q walks children in order (0,0),(1,0),(0,1),(1,1): bit 0 picks x, bit 1 picks z.
            int cx = key.tx * 2 + (q & 1);
            int cz = key.tz * 2 + (q >> 1);
            // Without an index every child is tried; missing regions just yield null.
            if (index != null && !index.levels[key.level - 1].contains(MapRegion.key(cx, cz))) {
                continue;
            }
            int[] child = key.level == 1
                    ? regionPixels(store, key.style, cx, cz)
                    : build(store, new Key(key.dir, key.style, key.level - 1, cx, cz));
            if (child == null || child == EMPTY) continue;
            any |= downsampleInto(child, out, (q & 1) * TILE / 2, (q >> 1) * TILE / 2);
        }
        // Storing EMPTY remembers the tile is blank so it isn't rebuilt or uploaded.
        int[] result = any ? out : EMPTY;
        PIXELS.put(key, result);
        synchronized (PIXELS) {
            while (PIXELS.size() > MAX_PIXELS) PIXELS.remove(PIXELS.keySet().iterator().next());
        }
        return result;
    }

    /** A region's full-resolution pixels, from the loaded copy if there is one,
        else read from disk; {@code null} if the region doesn't exist. */
    private static int[] regionPixels(MapStore store, MapTextures.Style style, int rx, int rz) {
        Map<Long, MapRegion> live = LIVE.get(store.dir.toString());
        MapRegion region = live == null ? null : live.get(MapRegion.key(rx, rz));
        // A region on neither side is absent, and its quadrant stays transparent.
        if (region == null) region = store.readUncached(rx, rz);
        if (region == null) return null;

        int[] pixels = new int[TILE * TILE];
        for (int z = 0; z < TILE; z++) {
            for (int x = 0; x < TILE; x++) {
                pixels[z * TILE + x] = MapTextures.color(store, region, style, x, z);
            }
        }
        return pixels;
    }

    /** Averages 2x2 blocks of {@code child} into the {@code out} quadrant at
        ({@code ox},{@code oz}). Only non-zero pixels contribute; a block with
        none stays zero. Returns whether anything was written. */
    private static boolean downsampleInto(int[] child, int[] out, int ox, int oz) {
        boolean any = false;
        int quarter = TILE / 2;
        for (int z = 0; z < quarter; z++) {
            for (int x = 0; x < quarter; x++) {
                int r = 0, g = 0, b = 0, seen = 0;
                for (int d = 0; d < 4; d++) {
                    int c = child[(z * 2 + (d >> 1)) * TILE + x * 2 + (d & 1)];
                    // Zero is an empty pixel; skipping it keeps blank areas from darkening the
                    // average.
                    if (c == 0) continue;
                    r += c >> 16 & 0xFF;
                    g += c >> 8 & 0xFF;
                    b += c & 0xFF;
                    seen++;
                }
                if (seen > 0) {
                    out[(oz + z) * TILE + ox + x] =
                            0xFF000000 | (r / seen) << 16 | (g / seen) << 8 | (b / seen);
                    any = true;
                }
            }
        }
        return any;
    }
}
