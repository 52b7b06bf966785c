/*
 * Keeps the local player's worn item per slot, with per-item tint, offset and depth, and loads the
 * meshes and textures used to render wear. Saved state is read lazily once by ensureLoaded before
 * any getter or setter touches it. Each change goes through save, which writes copies under
 * "cosmetics-wear", schedules a server sync and notifies Loadouts. networkValue and
 * parseNetworkValue turn equipped items into a compact string and back. model, texture and
 * previewTexture are polled per frame: they return null until background loading finishes and skip
 * keys that failed in the last 30 seconds.
 */
package net.bravovan.velo.client.cosmetics.wear;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.AsyncLoad;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.cosmetics.render.MeshLod;
import net.bravovan.velo.client.emotes.EmoteProps;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.ConfigManager;

@Environment(EnvType.CLIENT)
public final class WearManager {
    private WearManager() {}

    public static final String ITEM_PREFIX = "wear_";

    /** Wear slots, in the order they're rendered and sent over the network. */
    public static final List<String> SLOTS = List.of(
            "head", "ears", "face", "mask", "neck", "wrist", "feet", "back");

    /** Offset and depth limit, in quarter-pixel steps. */
    public static final int MAX_OFFSET = 8;

    @Environment(EnvType.CLIENT)
    public record WearType(String id, String name, String description, String slot, String bone,
                           String mirrorBone, int price, boolean inStore, Integer accent,
                           String collection, Map<String, String> files) {
        public String itemId() { return ITEM_PREFIX + id; }
        /**
         * Only types with a mask file accept a tint. texture forces tint 0 for all other types.
         */
        public boolean tintable() { return files.containsKey("mask"); }
    }

    @Environment(EnvType.CLIENT)
    public record Worn(String id, int color, int offset, int depth) {}

    /** Slots whose depth can be adjusted. */
    public static boolean depthAdjustable(String slot) {
        return "face".equals(slot) || "mask".equals(slot);
    }

    /** Slots whose offset can be adjusted. */
    public static boolean adjustable(String slot) {
        return "face".equals(slot) || "mask".equals(slot) || "back".equals(slot);
    }

    // Meshes

    /** Full meshes for both sides, plus simplified LOD and low-detail versions of each. */
    @Environment(EnvType.CLIENT)
    public record Model(EmoteProps.Mesh mesh, EmoteProps.Mesh mirrored,
                        EmoteProps.Mesh lod, EmoteProps.Mesh lodMirrored,
                        EmoteProps.Mesh low, EmoteProps.Mesh lowMirrored) {
        /**
         * Side 0 selects the primary mesh and any other side the mirrored one. full picks between
         * the complete mesh and its 2000-target simplification. Mirrored meshes are null for types
         * without a mirrorBone.
         */
        public EmoteProps.Mesh mesh(int side, boolean full) {
            return side == 0 ? full ? mesh : lod : full ? mirrored : lodMirrored;
        }

        public EmoteProps.Mesh lowMesh(int side) { return side == 0 ? low : lowMirrored; }
    }

    private static EmoteProps.Mesh lod(EmoteProps.Mesh full) {
        // A null mesh stays null, so single-sided types get null mirrored LODs.
        return full == null ? null : MeshLod.simplify(full, 2000);
    }

    private static EmoteProps.Mesh lowLod(EmoteProps.Mesh full) {
        return full == null ? null : MeshLod.simplify(full, 500);
    }

    @Environment(EnvType.CLIENT)
    private record State(Map<String, String> slots, Map<String, Integer> colors,
                         Map<String, Integer> offsets, Map<String, Integer> depths) {}

    /**
     * slot → item id, in insertion order as saved. Render and network order come from SLOTS
     * instead.
     */
    private static final Map<String, String> SLOTS_WORN = new LinkedHashMap<>();
    private static final Map<String, Integer> COLORS = new HashMap<>();
    private static final Map<String, Integer> OFFSETS = new HashMap<>();
    private static final Map<String, Integer> DEPTHS = new HashMap<>();
    /**
     * slot → previewed id. A null value is stored as is and, because wornByLocalPlayer tests
     * containsKey, it hides that slot's equipped item during the preview.
     */
    private static final Map<String, String> PREVIEW = new HashMap<>();
    private static final Map<String, Model> MODELS = new HashMap<>();
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    /**
     * Keys of tinted textures in upload order, used to evict the oldest.
     */
    private static final ArrayDeque<String> TINTED = new ArrayDeque<>();
    private static final int MAX_TINTED = 40;
    /** Textures and meshes that failed to load, remembered so the renderer stops
     *  asking every frame; retried after 30 seconds. */
    private static final Map<String, Long> FAILED = new HashMap<>();
    private static boolean loaded;

    // Catalogue + equip

    /** Wear types from the catalog and from looked-up items. */
    public static List<WearType> all() {
        List<WearType> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Catalog items come before looked-up ones, and seen keeps the first copy of each id.
        for (List<CosmeticsCatalog.Item> source : List.of(CosmeticsCatalog.items(), CosmeticsCatalog.lookedUp())) {
            for (CosmeticsCatalog.Item item : source) {
                if ("wear".equals(item.type()) && item.id().startsWith(ITEM_PREFIX) && item.slot() != null && seen.add(item.id())) {
                    out.add(of(item));
                }
            }
        }
        return out;
    }

    public static Optional<WearType> type(String id) {
        if (id == null) return Optional.empty();
        Optional<CosmeticsCatalog.Item> item = CosmeticsCatalog.item(ITEM_PREFIX + id);
        // A miss asks the catalog to fetch the item and returns empty now. A later call can find
        // it.
        if (item.isEmpty()) CosmeticsCatalog.requestItem(ITEM_PREFIX + id);
        return item.map(WearManager::of);
    }

    private static WearType of(CosmeticsCatalog.Item item) {
        // Strips the prefix, so "wear_halo" becomes id "halo". A missing bone defaults to "head".
        return new WearType(item.id().substring(ITEM_PREFIX.length()), item.name(), item.description(),
                item.slot(), item.bone() == null ? "head" : item.bone(), item.mirrorBone(),
                item.price(), item.inStore(), item.accent(), item.collection(), item.files());
    }

    public static boolean owns(String id) {
        return id != null && StoreClient.owns(ITEM_PREFIX + id);
    }

    public static synchronized void reloadFromDisk() {
        // Clears only the persisted maps. Previews and the model and texture caches are kept.
        loaded = false;
        SLOTS_WORN.clear();
        COLORS.clear();
        OFFSETS.clear();
        DEPTHS.clear();
        ensureLoaded();
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        // The default State has all fields null, and each map is null-checked so a saved file with
        // missing fields still loads.
        State state = ConfigManager.load("cosmetics-wear", State.class, new State(null, null, null, null));
        if (state.slots() != null) SLOTS_WORN.putAll(state.slots());
        if (state.colors() != null) COLORS.putAll(state.colors());
        if (state.offsets() != null) OFFSETS.putAll(state.offsets());
        if (state.depths() != null) DEPTHS.putAll(state.depths());
    }

    private static void save() {
        // Saves copies so the serializer never sees the live maps.
        ConfigManager.save("cosmetics-wear", new State(new LinkedHashMap<>(SLOTS_WORN),
                new HashMap<>(COLORS), new HashMap<>(OFFSETS), new HashMap<>(DEPTHS)));
        VeloServerClient.syncSoon();
        Loadouts.changed();
    }

    public static synchronized Map<String, String> equippedAll() {
        ensureLoaded();
        return new LinkedHashMap<>(SLOTS_WORN);
    }

    public static synchronized String equipped(String slot) {
        ensureLoaded();
        return SLOTS_WORN.get(slot);
    }

    public static synchronized boolean equip(String slot, String id) {
        ensureLoaded();
        // A null id unequips the slot with no ownership check.
        if (id == null) {
            SLOTS_WORN.remove(slot);
            save();
            return true;
        }
        // Unowned items are refused without saving.
        if (!owns(id)) return false;
        SLOTS_WORN.put(slot, id);
        save();
        return true;
    }

    /** The tint as a WearTint code; 0 for untinted. */
    public static synchronized int color(String id) {
        ensureLoaded();
        return COLORS.getOrDefault(id, 0);
    }

    public static synchronized void setColor(String id, int code) {
        ensureLoaded();
        // Untinted stores as absence.
        if (code <= 0 || !WearTint.valid(code)) COLORS.remove(id);
        else COLORS.put(id, code);
        save();
    }

    /** Quarter-pixel offset. 0 stores as absence. */
    public static synchronized int offset(String id) {
        ensureLoaded();
        return OFFSETS.getOrDefault(id, 0);
    }

    public static synchronized void setOffset(String id, int offset) {
        ensureLoaded();
        // Clamps to ±8 quarter-pixels, for example 12 → 8. A result of 0 is removed rather than
        // stored.
        int clamped = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, offset));
        if (clamped == 0) OFFSETS.remove(id);
        else OFFSETS.put(id, clamped);
        save();
    }

    /** Quarter-pixel depth. 0 stores as absence, same as {@link #offset}. */
    public static synchronized int depth(String id) {
        ensureLoaded();
        return DEPTHS.getOrDefault(id, 0);
    }

    public static synchronized void setDepth(String id, int depth) {
        ensureLoaded();
        int clamped = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, depth));
        if (clamped == 0) DEPTHS.remove(id);
        else DEPTHS.put(id, clamped);
        save();
    }

    /** Swaps an item into the local player's rendering only; never persisted or synced. */
    public static synchronized void setPreview(String slot, String id) {
        PREVIEW.put(slot, id);
    }

    public static synchronized void clearPreview() {
        PREVIEW.clear();
    }

    /** What to render on the local player, including an in-progress preview. */
    public static synchronized List<Worn> wornByLocalPlayer() {
        ensureLoaded();
        List<Worn> out = new ArrayList<>();
        for (String slot : SLOTS) {
            // A preview entry wins, even when its value is null.
            String id = PREVIEW.containsKey(slot) ? PREVIEW.get(slot) : SLOTS_WORN.get(slot);
            // Skips empty slots. A non-previewed, unowned item is hidden only once the wallet has
            // loaded, so before that every equipped item shows and previews always show.
            if (id == null || !PREVIEW.containsKey(slot) && !owns(id) && StoreClient.walletLoaded()) continue;
            out.add(new Worn(id, color(id), offset(id), depth(id)));
        }
        return out;
    }

    /** Comma-separated {@code id[:colour[:offset[:depth]]]} entries for owned, equipped items;
     *  null when there are none. */
    public static synchronized String networkValue() {
        ensureLoaded();
        List<String> parts = new ArrayList<>();
        for (String slot : SLOTS) {
            String id = SLOTS_WORN.get(slot);
            // Only owned items go on the network, with no wallet-loaded exception.
            if (id == null || !owns(id)) continue;
            String c = WearTint.encode(color(id));
            int o = offset(id);
            int d = depth(id);
            String colour = c != null ? c : "";
            // Trailing default fields are dropped, with the colour left empty when a later field
            // is needed. For id "halo" with no tint, offset 2 and depth 0 this gives "halo:" + ""
            // + ":2" = "halo::2". A depth of 3 with offset 0 gives "halo::0:3". With a tint
            // encoded as text T and nothing else it gives "halo:T".
            parts.add(d != 0 ? id + ":" + colour + ":" + o + ":" + d
                    : (o != 0 ? id + ":" + colour + ":" + o : c != null ? id + ":" + c : id));
        }
        return parts.isEmpty() ? null : String.join(",", parts);
    }

    public static List<Worn> parseNetworkValue(String value) {
        List<Worn> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        for (String part : value.split(",")) {
            // The limit of 4 keeps extra colons inside the depth field, where quarter then fails
            // to parse and gives 0.
            String[] bits = part.split(":", 4);
            // Entries whose id is not 1–40 characters of lowercase letters, digits, '_' or '-' are
            // dropped.
            if (bits[0].matches("[a-z0-9_-]{1,40}"))
                out.add(new Worn(bits[0], bits.length > 1 ? WearTint.decode(bits[1]) : 0,
                        bits.length > 2 ? quarter(bits[2]) : 0,
                        bits.length > 3 ? quarter(bits[3]) : 0));
        }
        return out;
    }

    private static int quarter(String text) {
        // Out-of-range numbers are clamped to ±8, and text that is not a number, including the
        // empty string, becomes 0.
        try { return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, Integer.parseInt(text))); }
        catch (NumberFormatException e) { return 0; }
    }

    // Files

    private static boolean failedRecently(String key) {
        Long at = FAILED.get(key);
        return at != null && System.currentTimeMillis() - at < 30_000;
    }

    /** Keys with a loader in flight; the render loop must not start a second one. */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    public static synchronized Model model(String id) {
        Model model = MODELS.get(id);
        // Returns the cached model, or null while a recent failure is remembered.
        if (model != null || failedRecently(id)) return model;
        WearType type = type(id).orElse(null);
        // LOADING.add fails while a loader for this id is running, so only one thread is started
        // per id.
        if (type == null || !LOADING.add(id)) return null;
        // Meshes are read and simplified on a virtual thread.
        Thread.ofVirtual().name("velo-wear-mesh").start(() -> {
            try {
                EmoteProps.Mesh mesh = readMesh(type.files().get("mesh"));
                // The mirrored mesh is read only for types that name a mirrorBone, from the
                // "mesh_l" file.
                EmoteProps.Mesh mirrored = type.mirrorBone() != null ? readMesh(type.files().get("mesh_l")) : null;
                // A model is stored only when every mesh it needs was read. If a file is missing,
                // nothing is cached and no failure is recorded, so a later call starts a new
                // loader.
                if (mesh != null && (type.mirrorBone() == null || mirrored != null)) {
                    // Takes the class lock because the synchronized getters read MODELS under it.
                    synchronized (WearManager.class) {
                        MODELS.put(id, new Model(mesh, mirrored, lod(mesh), lod(mirrored),
                                lowLod(mesh), lowLod(mirrored)));
                    }
                }
            } catch (Exception e) {
                synchronized (WearManager.class) { FAILED.put(id, System.currentTimeMillis()); }
                BravoVan.LOGGER.warn("Couldn't load bodywear {}", id, e);
            } finally {
                // Runs after both success and failure, so the id can be loaded again later.
                LOADING.remove(id);
            }
        });
        // The call that starts a load always returns null.
        return null;
    }

    private static EmoteProps.Mesh readMesh(String sha) throws IOException {
        // A null sha, or a file the catalog cannot provide, yields null instead of throwing.
        Path file = sha == null ? null : CosmeticsCatalog.file(sha);
        if (file == null) return null;
        try (InputStream in = Files.newInputStream(file)) { return EmoteProps.read(in); }
    }

    /** Texture with this wear type's tint baked in (null until loaded). Keyed by tint;
     *  the oldest tinted textures are destroyed once more than {@link #MAX_TINTED} exist. */
    public static synchronized class_2960 texture(String id, int code) {
        WearType type = type(id).orElse(null);
        if (type == null) return null;
        // Non-tintable types and invalid codes map to tint 0, so they all share one untinted
        // texture per id.
        int c = type.tintable() && WearTint.valid(code) ? code : 0;
        String key = id + ":" + c;
        class_2960 known = TEXTURES.get(key);
        if (known != null || failedRecently(key)) return known;
        Path texFile = CosmeticsCatalog.file(type.files().get("texture"));
        Path maskFile = c > 0 ? CosmeticsCatalog.file(type.files().get("mask")) : null;
        // Files not yet available return null without recording a failure, so the next frame
        // retries.
        if (texFile == null || c > 0 && maskFile == null) return null;
        try {
            int tintCode = c;
            // Decoded and tinted off the render thread.
            class_1011 image = AsyncLoad.poll("wear:" + key, () -> {
                try (var in = Files.newInputStream(texFile)) {
                    class_1011 decoded = class_1011.method_4309(in);
                    // The mask is decoded only for tinted requests, and maskFile is non-null
                    // whenever tintCode > 0.
                    if (tintCode > 0) try (var masked = Files.newInputStream(maskFile)) {
                        class_1011 mask = class_1011.method_4309(masked);
                        tint(decoded, mask, WearTint.rgb(tintCode));
                        mask.close();
                    }
                    return decoded;
                }
            });
            if (image == null) return null; // still decoding
            // The tint code is part of the registered name, so each tint of an item gets its own
            // texture.
            class_2960 identifier = CapeManager.registerPreloadedTexture("wear_" + id + "_" + c, image, "bodywear " + id);
            TEXTURES.put(key, identifier);
            if (c > 0) {
                // FIFO cap on tinted uploads; the oldest is dropped and its texture destroyed.
                TINTED.addLast(key);
                // With 40 tinted textures held, adding a 41st evicts the first key and destroys
                // its texture through the client's texture manager. Untinted and preview textures
                // are never evicted.
                while (TINTED.size() > MAX_TINTED) {
                    class_2960 old = TEXTURES.remove(TINTED.removeFirst());
                    if (old != null) class_310.method_1551().method_1531().method_4615(old);
                }
            }
            return identifier;
        } catch (Exception e) {
            // Failures are keyed by id and tint, so one bad tint does not block the others.
            FAILED.put(key, System.currentTimeMillis());
            BravoVan.LOGGER.warn("Couldn't load bodywear texture {}", id, e);
            return null;
        }
    }

    /** Tints the image through WearTint, with the per-pixel amount taken from the mask
     *  (scaled to the image's size). */
    private static void tint(class_1011 image, class_1011 mask, int color) {
        // The mask is sampled by nearest scaling. For a 64-wide image and a 32-wide mask, x = 10
        // reads mask column 10·32/64 = 5.
        int w = image.method_4307(), h = image.method_4323();
        int[] pixels = new int[w * h];
        int[] amounts = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            pixels[y * w + x] = image.method_61940(x, y);
            // Pattern strength rides the mask's red channel (0 off .. 255 full).
            amounts[y * w + x] = (mask.method_61940(x * mask.method_4307() / w,
                    y * mask.method_4323() / h) >> 16) & 0xFF;
        }
        // The colorized pixels array is written back into the image in place.
        WearTint.colorize(pixels, amounts, color);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.method_61941(x, y, pixels[y * w + x]);
    }

    /** Untinted preview image for a wear type; null until loaded or if it has none. */
    public static synchronized class_2960 previewTexture(String id) {
        WearType type = type(id).orElse(null);
        // Types without a preview file return null without caching or recording a failure.
        if (type == null || type.files().get("preview") == null) return null;
        String key = "preview:" + id;
        class_2960 known = TEXTURES.get(key);
        if (known != null || failedRecently(key)) return known;
        Path file = CosmeticsCatalog.file(type.files().get("preview"));
        if (file == null) return null;
        try {
            class_1011 image = AsyncLoad.poll("wear:" + key, () -> {
                try (var in = Files.newInputStream(file)) { return class_1011.method_4309(in); }
            });
            if (image == null) return null; // still decoding
            class_2960 identifier = CapeManager.registerPreloadedTexture("wearpreview_" + id, image, "bodywear preview " + id);
            TEXTURES.put(key, identifier);
            return identifier;
        } catch (Exception e) {
            FAILED.put(key, System.currentTimeMillis());
            return null;
        }
    }
}
