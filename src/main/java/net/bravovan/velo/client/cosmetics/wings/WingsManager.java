/*
 * Merges wings bundled as JSON resources with the remote cosmetics catalog into one sorted
 * catalog, and tracks the local player's equipped wings and their per-wings tuning. The first load
 * reads the bundled files and the saved state, and later load calls only re-run sync, which
 * rebuilds the catalog when the remote catalog's version changes. Equip and tuning changes go
 * through save, which writes them to disk, schedules a server sync and notifies loadouts. The same
 * state travels as a semicolon-separated network value. Models and downloaded textures are built
 * lazily through AsyncLoad polling and cached, and a failed key is not retried for 30 seconds.
 */
package net.bravovan.velo.client.cosmetics.wings;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_1011;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.AsyncLoad;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.ConfigManager;

/**
 * Catalog and local inventory of wings, plus the local player's equipped set.
 * While wearing you get per-item tuning (scale, placement, spread, flap) that
 * is saved locally and synced to the server.
 */
public final class WingsManager {

    /**
     * Catalog maps use the bare wings id, and this prefix is added only for store and network item
     * ids, so "angel" becomes "wings_angel".
     */
    public static final String ITEM_PREFIX = "wings_";

    /**
     * Filled once by load in resource order and never changed afterwards; sync uses it as the base
     * that remote items override or fall back to.
     */
    private static final Map<String, WingType> BUNDLED = new LinkedHashMap<>();
    private static final List<Collection> BUNDLED_COLLECTIONS = new ArrayList<>();
    /**
     * sync builds a fresh map and assigns it here instead of mutating this one, so a reader still
     * holding the previous map sees it unchanged.
     */
    private static Map<String, WingType> CATALOG = new LinkedHashMap<>();
    private static List<Collection> COLLECTIONS = new ArrayList<>();
    private static String featuredId;
    /**
     * -1 matches no catalog version, so the first sync always rebuilds; type() resets it to force
     * a rebuild.
     */
    private static int catalogVersion = -1;
    /**
     * MODELS is keyed by wings id, TEXTURES by file hash, and FAILED by either, holding the time
     * of the last failure for that key.
     */
    private static final Map<String, WingModel> MODELS = new HashMap<>();
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    private static final Map<String, Long> FAILED = new HashMap<>();
    /**
     * Set before anything is read, so a resource that fails to parse is not read again on later
     * calls.
     */
    private static boolean loaded;
    private static String equippedId;
    /**
     * True for 30 seconds after a recorded failure: a failure at time t blocks a call at t + 29999
     * ms but not one at t + 30000 ms. Entries are never removed; they just stop counting.
     */
    private static boolean failedRecently(String key) {
        Long at = FAILED.get(key);
        return at != null && System.currentTimeMillis() - at < 30_000;
    }

    // Per-wings tuning, remembered even while another set is on.
    private static final Map<String, Settings> SETTINGS = new HashMap<>();
    private static String previewId;
    /**
     * Kept apart from previewId so an active preview with a null id renders nothing, instead of
     * falling back to the equipped wings.
     */
    private static boolean previewActive;

    private WingsManager() {}

    /** How the wings beat their flap. */
    public enum Style {
        /**
         * Multipliers relative to FEATHERED, which is 1.0 throughout and is also the fallback for
         * a missing or unknown style name.
         */
        FEATHERED(1.0f, 1.0f, 1.0f),
        BAT(1.15f, 1.1f, 0.6f),
        CRYSTAL(0.9f, 1.3f, 0.5f),
        TENTACLE(0.8f, 0.6f, 0.3f);

        public final float speed;
        public final float amplitude;
        public final float flex;

        Style(float speed, float amplitude, float flex) {
            this.speed = speed;
            this.amplitude = amplitude;
            this.flex = flex;
        }
    }

    /**
     * Bundled entries carry no file hashes and load from resources; remote entries carry hashes
     * for mesh, texture and preview. availableUntil is null when the remote catalog gives none,
     * and it is always null for bundled entries.
     */
    public record WingType(
        String id,
        String name,
        Style style,
        float scale,
        float offsetY,
        String description,
        int price,
        String collection,
        int accent,
        boolean glow,
        boolean bundled,
        boolean inStore,
        Long availableUntil,
        String mesh,
        String texture,
        String preview
    ) {
        /** The inventory id used over the network and as a store item id. */
        public String itemId() {
            return ITEM_PREFIX + id;
        }
    }

    public record Collection(String id, String name, String tag, String description) {}

    /**
     * Per-wings tuning. "scale" overrides the catalog size, "offsetY"/"offsetZ"
     * shift the wings vertically and toward the back, "spread" angles the wings'
     * resting plane upward in degrees and "flapSpeed"/"flapStrength" change how
     * hard they beat. "color" is a dye index (0 when unset or out of range).
     */
    public record Settings(float scale, float offsetY, float offsetZ, float spread, float flapSpeed, float flapStrength, int color) {
        /**
         * Uses color 0. setSettings compares against this value, so tuning that equals it is
         * dropped rather than stored.
         */
        public static final Settings DEFAULT = new Settings(1f, 0f, 0f, 6f, 1f, 1f);

        public Settings(float scale, float offsetY, float offsetZ, float spread, float flapSpeed, float flapStrength) {
            this(scale, offsetY, offsetZ, spread, flapSpeed, flapStrength, 0);
        }

        /**
         * Every Settings passes through this compact constructor, including decoded and reloaded
         * ones, so all fields always stay in range. For example, scale 5 becomes 2.0, and a NaN
         * scale becomes 1.
         */
        public Settings {
            color = color < 0 || color > 362 ? 0 : color;
            scale = clamp(scale, 0.4f, 2.0f, 1f);
            offsetY = clamp(offsetY, -0.5f, 0.5f, 0f);
            offsetZ = clamp(offsetZ, -0.2f, 0.5f, 0f);
            spread = clamp(spread, -30f, 60f, 6f);
            flapSpeed = clamp(flapSpeed, 0.25f, 3.0f, 1f);
            flapStrength = clamp(flapStrength, 0f, 2.0f, 1f);
        }

        /**
         * The finite check comes first because Math.min and Math.max return NaN for a NaN input,
         * which would get past the clamp.
         */
        private static float clamp(float v, float min, float max, float fallback) {
            return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
        }

        /** Upward lift of the wings' resting plane, in radians. */
        public float spreadRadians() {
            return (float) Math.toRadians(spread);
        }

        /**
         * Fixed-point hundredths, except spread in whole degrees and color as-is. DEFAULT encodes
         * as "100;0;0;6;100;100;0", and a scale of 1.234 rounds to 123, so it comes back as 1.23.
         */
        String encode() {
            return Math.round(scale * 100) + ";" + Math.round(offsetY * 100) + ";" + Math.round(offsetZ * 100)
                + ";" + Math.round(spread) + ";" + Math.round(flapSpeed * 100)
                + ";" + Math.round(flapStrength * 100) + ";" + color;
        }

        public Settings withColor(int code) {
            return new Settings(scale, offsetY, offsetZ, spread, flapSpeed, flapStrength, code);
        }

        /**
         * Reads six fields from index from, plus an optional seventh for color that defaults to 0.
         * A short array or a non-numeric field throws a RuntimeException and yields DEFAULT, while
         * out-of-range numbers are clamped by the constructor.
         */
        static Settings decode(String[] parts, int from) {
            try {
                return new Settings(
                    Integer.parseInt(parts[from]) / 100f, Integer.parseInt(parts[from + 1]) / 100f,
                    Integer.parseInt(parts[from + 2]) / 100f, Integer.parseInt(parts[from + 3]),
                    Integer.parseInt(parts[from + 4]) / 100f, Integer.parseInt(parts[from + 5]) / 100f,
                    parts.length > from + 6 ? Integer.parseInt(parts[from + 6]) : 0);
            } catch (RuntimeException e) {
                return DEFAULT;
            }
        }
    }

    /** The resolved worn set: which wings and how they're tuned on this wearer. */
    public record Worn(String id, Settings settings) {}

    /**
     * Kept on disk: the equipped id plus a tuning bucket per wings. The
     * top-level settings field is the older single-bucket format, still read
     * so an old save keeps its tuning.
     */
    private record EquipState(String wingsId, Map<String, Settings> perWing, Settings settings) {}

    /**
     * The first call reads collections, then wings, refreshes the remote catalog, merges with sync
     * and finally restores the saved equip state. Later calls only sync.
     */
    public static synchronized void load() {
        if (loaded) { sync(); return; }
        loaded = true;

        // A missing resource leaves the list empty. A parse error is logged, keeps the entries
        // added before it and skips the rest of that file.
        try (InputStream in = WingsManager.class.getResourceAsStream("/assets/velo-client/cosmetics/wings/collections.json")) {
            if (in != null) {
                JsonArray entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
                for (JsonElement element : entries) {
                    JsonObject c = element.getAsJsonObject();
                    // Missing tag becomes "COLLECTION" and missing description becomes empty;
                    // missing id or name throws and ends the loop.
                    BUNDLED_COLLECTIONS.add(new Collection(c.get("id").getAsString(), c.get("name").getAsString(),
                        c.has("tag") ? c.get("tag").getAsString() : "COLLECTION",
                        c.has("description") ? c.get("description").getAsString() : ""));
                }
            }
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't read the wings collections", e);
        }

        try (InputStream in = WingsManager.class.getResourceAsStream("/assets/velo-client/cosmetics/wings/wings.json")) {
            if (in != null) {
                JsonArray entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
                for (JsonElement element : entries) {
                    JsonObject e = element.getAsJsonObject();
                    String id = e.get("id").getAsString();
                    // The first character of the accent string is skipped, the rest is parsed as
                    // hex and forced opaque, so "#00FF00" gives 0xFF00FF00. A missing or malformed
                    // accent keeps this default.
                    int accent = 0xFFFF4D4D;
                    try { accent = 0xFF000000 | Integer.parseInt(e.get("accent").getAsString().substring(1), 16); } catch (RuntimeException ignored) {}
                    // Missing scale, offsetY and price default to 0.9, 0 and 2500. A repeated id
                    // replaces the earlier entry but keeps its original position in the map.
                    BUNDLED.put(id, new WingType(id, e.get("name").getAsString(), style(e.has("style") ? e.get("style").getAsString() : null),
                        e.has("scale") ? e.get("scale").getAsFloat() : 0.9f,
                        e.has("offsetY") ? e.get("offsetY").getAsFloat() : 0f,
                        e.has("description") ? e.get("description").getAsString() : "", e.has("price") ? e.get("price").getAsInt() : 2500,
                        e.has("collection") ? e.get("collection").getAsString() : "", accent, false, true, true, null, null, null, null));
                }
            }
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Couldn't read the wings catalog", e);
        }

        CosmeticsCatalog.refresh(false);
        sync();

        loadEquip();
    }

    /** Re-reads the saved state, loading everything first if that hasn't happened yet. */
    public static synchronized void reloadFromDisk() {
        if (!loaded) {
            load();
            return;
        }
        // Cleared first so tuning for ids no longer on disk doesn't linger; equippedId is
        // overwritten by loadEquip.
        SETTINGS.clear();
        loadEquip();
    }

    private static void loadEquip() {
        // When nothing is saved, the default state has every field null and leaves equippedId
        // null.
        EquipState state = net.bravovan.velo.config.ConfigManager.load(
                "cosmetics-wings", EquipState.class, new EquipState(null, null, null));
        equippedId = state != null ? state.wingsId() : null;
        // Saved values are rebuilt through the constructor so the range rules apply. The per-wings
        // map wins when present, and the older single bucket is used only for the equipped id and
        // loses its color.
        if (state != null && state.perWing() != null) {
            state.perWing().forEach((id, saved) -> {
                if (saved != null) SETTINGS.put(id, new Settings(saved.scale(), saved.offsetY(), saved.offsetZ(),
                        saved.spread(), saved.flapSpeed(), saved.flapStrength(), saved.color()));
            });
        } else if (state != null && state.settings() != null && equippedId != null) {
            Settings s = state.settings();
            SETTINGS.put(equippedId, new Settings(s.scale, s.offsetY, s.offsetZ, s.spread, s.flapSpeed, s.flapStrength));
        }
    }

    private static Style style(String name) {
        try {
            // Case-insensitive, so "bat" and "BAT" both give BAT. A null or unknown name gives
            // FEATHERED.
            return name == null ? Style.FEATHERED : Style.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return Style.FEATHERED;
        }
    }

    private static void sync() {
        int version = CosmeticsCatalog.version();
        // Skips the rebuild while the remote catalog version is unchanged, which makes the
        // repeated sync from load cheap.
        if (version == catalogVersion) return;
        catalogVersion = version;
        boolean server = CosmeticsCatalog.loaded();

        Map<String, WingType> merged = new LinkedHashMap<>();
        for (WingType t : BUNDLED.values()) {
            // Once the server catalog has loaded, bundled wings count as not in the store unless a
            // remote item re-lists them below.
            merged.put(t.id(), server ? withStore(t, false, null) : t);
        }
        List<CosmeticsCatalog.Item> remote = new ArrayList<>(CosmeticsCatalog.items());
        // Items fetched one by one are added only when the main list lacks their id, so the main
        // list's entry wins.
        for (CosmeticsCatalog.Item looked : CosmeticsCatalog.lookedUp()) {
            if (remote.stream().noneMatch(i -> i.id().equals(looked.id()))) remote.add(looked);
        }
        for (CosmeticsCatalog.Item item : remote) {
            // Only items typed "wings" with the prefix count; any other cosmetic type is ignored.
            if (!"wings".equals(item.type()) || !item.id().startsWith(ITEM_PREFIX)) continue;
            String id = item.id().substring(ITEM_PREFIX.length());
            WingType base = BUNDLED.get(id);
            // A remote item replaces a bundled entry with the same id. Each missing field falls
            // back to the bundled value and then to a fixed default, and bundled stays true when a
            // bundled entry exists, so its model and textures still come from resources.
            merged.put(id, new WingType(id, item.name(),
                item.style() != null ? style(item.style()) : (base != null ? base.style() : Style.FEATHERED),
                item.scale() != null ? item.scale().floatValue() : (base != null ? base.scale() : 0.9f),
                item.offsetY() != null ? item.offsetY().floatValue() : (base != null ? base.offsetY() : 0f),
                item.description(), item.price() > 0 ? item.price() : (base != null ? base.price() : 0),
                item.collection() != null ? item.collection() : "", item.accent() != null ? item.accent() : (base != null ? base.accent() : 0xFFFF4D4D),
                item.glow(), base != null, item.inStore(), item.availableUntil(),
                item.files().get("mesh"), item.files().get("texture"), item.files().get("preview")));
        }

        List<Collection> collections = new ArrayList<>(BUNDLED_COLLECTIONS);
        // Bundled collections are used until the server has loaded with at least one collection,
        // and then the server list replaces them entirely.
        if (server && !CosmeticsCatalog.collections().isEmpty()) {
            collections = new ArrayList<>();
            for (CosmeticsCatalog.Collection c : CosmeticsCatalog.collections()) collections.add(new Collection(c.id(), c.name(), c.tag(), c.description()));
        }
        featuredId = server ? CosmeticsCatalog.featured() : null;

        List<Collection> order = collections;
        List<WingType> types = new ArrayList<>(merged.values());
        // Sorted by the position of each collection, then by name. With collections [a, b], wings
        // in an unlisted collection "c" get index 2 and sort after both.
        types.sort(Comparator.comparingInt((WingType t) -> index(order, t.collection())).thenComparing(WingType::name));
        Map<String, WingType> sorted = new LinkedHashMap<>();
        types.forEach(t -> sorted.put(t.id(), t));
        CATALOG = sorted;
        COLLECTIONS = collections;
    }

    private static WingType withStore(WingType t, boolean inStore, Long until) {
        return new WingType(t.id(), t.name(), t.style(), t.scale(), t.offsetY(), t.description(), t.price(),
            t.collection(), t.accent(), t.glow(), t.bundled(), inStore, until, t.mesh(), t.texture(), t.preview());
    }

    private static int index(List<Collection> collections, String id) {
        for (int i = 0; i < collections.size(); i++) if (collections.get(i).id().equals(id)) return i;
        // Unknown or empty collection ids get the list size, which sorts them after every known
        // collection.
        return collections.size();
    }

    /** Every known wings type, owned or not. */
    public static synchronized List<WingType> catalog() {
        load();
        // Returns a copy, so callers can't change the catalog.
        return new ArrayList<>(CATALOG.values());
    }

    public static List<WingType> forSale() {
        return catalog().stream().filter(WingType::inStore).toList();
    }

    public static List<WingType> owned() {
        return catalog().stream().filter(t -> owns(t.id())).toList();
    }

    /**
     * Only collections with at least one wings for sale are returned, in catalog order.
     */
    public static synchronized List<Collection> collections() {
        load();
        List<WingType> sale = forSale();
        return COLLECTIONS.stream()
            .filter(c -> sale.stream().anyMatch(t -> t.collection().equals(c.id())))
            .toList();
    }

    /** The server's featured collection, or else the first one with items for sale. */
    public static Optional<Collection> featured() {
        List<Collection> withItems = collections();
        // Empty when no collection has items for sale, whatever the featured id is.
        return withItems.stream().filter(c -> c.id().equals(featuredId)).findFirst()
            .or(() -> withItems.stream().findFirst());
    }

    public static synchronized Optional<Collection> collection(String id) {
        load();
        return COLLECTIONS.stream().filter(c -> c.id().equals(id)).findFirst();
    }

    public static List<WingType> inCollection(String collectionId) {
        return forSale().stream().filter(t -> t.collection().equals(collectionId)).toList();
    }

    public static synchronized Optional<WingType> type(String id) {
        load();
        // A null id returns before any remote request.
        if (id == null) return Optional.empty();
        WingType type = CATALOG.get(id);
        if (type == null) {
            // An id missing from the catalog is requested by its item id. If the remote catalog
            // already holds it, resetting the version forces sync to merge it now; otherwise this
            // returns empty and a later call may find it.
            CosmeticsCatalog.requestItem(ITEM_PREFIX + id);
            Optional<CosmeticsCatalog.Item> item = CosmeticsCatalog.item(ITEM_PREFIX + id);
            if (item.isPresent()) {
                catalogVersion = -1;
                sync();
                type = CATALOG.get(id);
            }
        }
        return Optional.ofNullable(type);
    }

    public static String equippedId() {
        load();
        return equippedId;
    }

    public static boolean owns(String id) {
        if (id == null) return false;
        // Until the wallet has loaded, the equipped id counts as owned, so the equipped wings
        // still render during that time.
        return net.bravovan.velo.client.network.StoreClient.owns(ITEM_PREFIX + id)
            || (!net.bravovan.velo.client.network.StoreClient.walletLoaded() && id.equals(equippedId));
    }

    public static boolean equip(String id) {
        load();
        // A null id unequips. An unknown or unowned id is rejected without saving anything.
        if (id != null && (type(id).isEmpty() || !owns(id))) return false;
        equippedId = id;
        save();
        return true;
    }

    /** The tuning saved for a wings; defaults if it was never tweaked. */
    public static Settings settings(String id) {
        load();
        Settings s = id == null ? null : SETTINGS.get(id);
        return s != null ? s : Settings.DEFAULT;
    }

    /** Stores a wings' tuning locally and syncs it. DEFAULT (or null) clears it. */
    public static void setSettings(String id, Settings value) {
        load();
        if (id == null) return;
        // The settings lookup falls back to DEFAULT, so removing an entry reads back the same as
        // storing DEFAULT.
        if (value == null || value.equals(Settings.DEFAULT)) {
            SETTINGS.remove(id);
        } else {
            SETTINGS.put(id, value);
        }
        save();
    }

    private static void save() {
        net.bravovan.velo.client.network.VeloServerClient.syncSoon();
        // The legacy settings field is written as null, so only the per-wings map is saved.
        net.bravovan.velo.config.ConfigManager.save("cosmetics-wings",
            new EquipState(equippedId, new HashMap<>(SETTINGS), null));
        net.bravovan.velo.client.cosmetics.Loadouts.changed();
    }

    /**
     * The network form of what's worn: "id;scale;offsetY;offsetZ;spread;
     * flapSpeed;flapStrength;color". Null while wearing nothing.
     */
    public static String networkValue() {
        String id = equippedId();
        if (id == null) return null;
        // For example, "angel" with default tuning gives "angel;100;0;0;6;100;100;0".
        return id + ";" + settings(id).encode();
    }

    /**
     * Parses the wearer value back. Accepts the old bare-id form and treats
     * anything that doesn't resolve to a known wings as nothing worn.
     */
    public static Worn parseNetworkValue(String value) {
        if (value == null || value.isBlank()) return null;
        String[] parts = value.split(";");
        // type() may request an unknown id from the server, so the same value can resolve on a
        // later call.
        if (type(parts[0]).isEmpty()) return null;
        // Fewer than seven parts, including a bare id, gives DEFAULT tuning, while a seven-part
        // value without color still decodes.
        return new Worn(parts[0], parts.length >= 7 ? Settings.decode(parts, 1) : Settings.DEFAULT);
    }

    /**
     * The local player's worn wings for rendering: the wings equipped with
     * their saved tuning. Preview overrides while the wardrobe shows them.
     */
    public static Worn wornByLocalPlayer() {
        String id = renderIdForLocalPlayer();
        // Outside a preview, wings the player doesn't own are not drawn.
        if (id == null || (!previewActive && !owns(id))) return null;
        return new Worn(id, settings(id));
    }

    /** Renders the given wings instead, for the wardrobe's preview on your own self. */
    public static void setPreview(String id) {
        // A preview skips both the ownership check and the module toggle until clearPreview is
        // called.
        previewId = id;
        previewActive = true;
    }

    public static void clearPreview() {
        previewActive = false;
        previewId = null;
    }

    /** Which wings to draw on the local player: the preview, or what's equipped. */
    public static String renderIdForLocalPlayer() {
        // With the "wings-cosmetics" module off and no active preview, nothing is drawn.
        return previewActive ? previewId
            : (net.bravovan.velo.client.cosmetics.CapeManager.moduleOn("wings-cosmetics") ? equippedId() : null);
    }

    private static WingModel buildModel(String id, WingType type) throws Exception {
        WingModel model;
        if (type.bundled()) {
            model = WingModel.load(id, type.scale());
        } else {
            // A downloaded mesh whose file isn't available yet returns null here rather than
            // throwing.
            java.nio.file.Path file = CosmeticsCatalog.file(type.mesh());
            if (file == null) return null;
            try (InputStream in = java.nio.file.Files.newInputStream(file)) {
                model = WingModel.read(in, id, type.scale());
            }
        }
        // The rig and the glow sampler are baked once per model; a downloaded
        // glow asset waits for its texture like the model itself does.
        WingRigs.Effect effect = WingRigs.effect(id);
        WingRigs.Sampler texture = null;
        if (effect != null && effect.glow() != null) {
            texture = sampler(id, type);
            // Bundled wings go ahead without a glow sampler if their texture can't be read, while
            // downloaded wings return null until the texture is available.
            if (texture == null && !type.bundled()) return null;
        }
        return model.withRig(id, type.scale(), type.style() == Style.TENTACLE, texture);
    }

    public static synchronized WingModel model(String id) {
        WingModel model = MODELS.get(id);
        // Only an uncached id outside its 30-second failure window triggers a build; an unknown
        // type returns null without marking a failure.
        if (model == null && !failedRecently(id)) {
            WingType type = type(id).orElse(null);
            if (type == null) return null;
            try {
                // A null result isn't cached, so a later call polls again; only an exception
                // records a failure.
                model = net.bravovan.velo.client.cosmetics.AsyncLoad.poll("wingmodel:" + id, () -> buildModel(id, type));
                if (model != null) MODELS.put(id, model);
            } catch (Exception e) {
                FAILED.put(id, System.currentTimeMillis());
                BravoVan.LOGGER.warn("Couldn't load wings {}", id, e);
            }
        }
        return model;
    }

    /** Reads a png once into a sampler the rig bakers can query uv points on. */
    private static WingRigs.Sampler sampler(String id, WingType type) {
        try {
            try (InputStream in = type.bundled()
                    ? WingsManager.class.getResourceAsStream("/assets/velo-client/textures/cosmetics/wings/" + id + ".png")
                    : openDownloaded(type.texture())) {
                if (in == null) return null;
                // The pixels are copied into an array so the image can be closed right away while
                // the sampler stays usable.
                class_1011 image = class_1011.method_4309(in);
                try {
                    int w = image.method_4307(), h = image.method_4323();
                    int[] pixels = new int[w * h];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) pixels[y * w + x] = image.method_61940(x, y);
                    }
                    // u and v scale to pixel coordinates clamped to the edges. On a 64x32 image, u
                    // = 0.5 and v = 1.0 give x = 32 and y = 31, so index 31 * 64 + 32 = 2016.
                    return (u, v) -> pixels[
                        Math.max(0, Math.min(h - 1, (int) (v * h))) * w
                            + Math.max(0, Math.min(w - 1, (int) (u * w)))];
                } finally {
                    image.close();
                }
            }
        } catch (Exception e) {
            // A failure here is not recorded in FAILED, so the next build tries the texture again.
            return null;
        }
    }

    private static InputStream openDownloaded(String sha) throws java.io.IOException {
        // A null hash or a file not on disk yields a null stream, which sampler treats as no
        // texture.
        java.nio.file.Path file = sha == null ? null : CosmeticsCatalog.file(sha);
        return file == null ? null : java.nio.file.Files.newInputStream(file);
    }

    public static synchronized class_2960 texture(String id) {
        WingType type = type(id).orElse(null);
        if (type == null) return null;
        if (type.bundled()) {
            // Bundled textures are addressed by a path built from the id and need no registration.
            return class_2960.method_60655("velo-client", "textures/cosmetics/wings/" + id + ".png");
        }
        return downloaded(type.texture(), "wings " + id, true);
    }

    public static synchronized class_2960 previewTexture(String id) {
        WingType type = type(id).orElse(null);
        if (type == null) return null;
        if (type.bundled()) {
            return class_2960.method_60655("velo-client", "textures/cosmetics/wings/" + id + "_preview.png");
        }
        // Unlike the wings texture, the preview is registered with smoothing off.
        return downloaded(type.preview(), "wings preview " + id, false);
    }

    private static class_2960 downloaded(String sha, String label, boolean smooth) {
        if (sha == null) return null;
        class_2960 known = TEXTURES.get(sha);
        // Textures are cached by file hash, so wings that share a hash share one registered
        // texture.
        if (known == null && !failedRecently(sha)) {
            java.nio.file.Path file = CosmeticsCatalog.file(sha);
            // A file that isn't on disk yet returns null without recording a failure, so it is
            // retried on the next call.
            if (file == null) return null;
            try {
                class_1011 image = net.bravovan.velo.client.cosmetics.AsyncLoad.poll("wingtex:" + sha, () -> {
                    try (InputStream in = java.nio.file.Files.newInputStream(file)) { return class_1011.method_4309(in); }
                });
                if (image == null) return null;
                class_2960 id = CapeManager.registerPreloadedTexture("wingtex_" + sha.substring(0, 24), image, label, smooth);
                TEXTURES.put(sha, id);
                return id;
            } catch (Exception e) {
                FAILED.put(sha, System.currentTimeMillis());
                BravoVan.LOGGER.warn("Couldn't load {}", label, e);
            }
        }
        // Within the failure window, known is null, so callers get null until the window passes.
        return known;
    }
}
