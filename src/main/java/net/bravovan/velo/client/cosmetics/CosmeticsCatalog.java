package net.bravovan.velo.client.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.store.StoreRestore;
import net.bravovan.velo.config.VeloPaths;

/**
 * The server's cosmetic catalogue — items with art, and the content-addressed asset files they
 * reference.
 *
 * <p>Loaded on a daemon thread and cached (catalogue on disk, files content-addressed on disk), so
 * the render path never blocks on the network: {@link #file} returns the path only once the file is
 * on disk, and kicks off the download otherwise — a restore is scheduled once the file lands.
 *
 * <p>Everything in here fails soft: no catalogue, no file, or a bad download is a missing cosmetic,
 * never a crash.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticsCatalog {

    /** One item exactly as the server publishes it; {@code bone} and {@code mirrorBone} come from
        its {@code model} object. */
    @Environment(EnvType.CLIENT)
    public record Item(String id, String type, String name, String description, int price, String collection,
                       Integer accent, String style, Float scale, Float offsetY, boolean glow,
                       Map<String, String> files,
                       boolean inStore, Long availableUntil, String status,
                       String slot,
                       String bone,
                       String mirrorBone) {}

    /** A drop-collection shelf. */
    @Environment(EnvType.CLIENT)
    public record Collection(String id, String name, String tag, String description) {}

    /** id → item. An immutable snapshot swapped wholesale on refresh, so render-thread readers never
        see a half-built catalogue. */
    private static volatile Map<String, Item> items = Map.of();
    /** Items fetched one-by-one from {@code /v1/cosmetics/item}. Merged into {@link #item} lookups
        (never into {@link #items}). */
    private static final Map<String, Item> looked = new ConcurrentHashMap<>();
    private static volatile List<Collection> collections = List.of();
    private static volatile String featured;
    private static volatile boolean loaded;
    /** Bumped whenever (re)loaded — lets callers notice content changed. */
    private static volatile int version;
    private static volatile long lastRefresh;

    /** Sha (or {@code "item:" + id}) → time of the last attempt; 0 while a file download is in
        flight. */
    private static final Map<String, Long> pending = new ConcurrentHashMap<>();
    private static final long RETRY_MILLIS = 15_000;

    /** Downloads larger than this are rejected. */
    private static final int MAX_FILE_BYTES = 12 * 1024 * 1024;

    /** Blocking HTTP runs off-thread only (2 daemons). */
    private static final ExecutorService IO =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "velo-cosmetics");
                t.setDaemon(true);
                return t;
            });

    private CosmeticsCatalog() {
    }

    public static int version() {
        return version;
    }

    public static boolean loaded() {
        return loaded;
    }

    /** Catalogue items in server order. */
    public static List<Item> items() {
        return List.copyOf(items.values());
    }

    /** An item by id — the catalogue first, then lazily-looked-up items (empty = not known yet;
        {@link #requestItem} fetches it). */
    public static Optional<Item> item(String id) {
        Item fromHud = items.get(id);
        return Optional.ofNullable(fromHud != null ? fromHud : looked.get(id));
    }

    /** Every lazily-looked-up item. */
    public static List<Item> lookedUp() {
        return List.copyOf(looked.values());
    }

    public static List<Collection> collections() {
        return collections;
    }

    public static String featured() {
        return featured;
    }

    private static Path cacheDir() {
        return VeloPaths.root().resolve("cache").resolve("cosmetics");
    }

    /**
     * Loads the catalogue: the on-disk cache first (so it is populated before the network
     * answers), then fetches and caches a fresh one off-thread. {@code force} bypasses
     * the staleness floor.
     */
    public static void refresh(boolean force) {
        if (!loaded) {
            try {
                Path cached = cacheDir().resolve("catalog.json");
                if (Files.exists(cached)) {
                    apply(JsonParser.parseString(Files.readString(cached, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't read the cached cosmetics catalog", e);
            }
        }

        long now = System.currentTimeMillis();
        // At most one fetch every 30 seconds unless forced.
        if (!force && now - lastRefresh < 30_000 || VeloServerClient.serverBaseUrl() == null) {
            return;
        }
        // Stamped before the fetch runs, so a failed fetch still waits out the 30-second floor
        // unless forced.
        lastRefresh = now;
        IO.execute(() -> {
            try {
                String body = get("/v1/cosmetics/catalog");
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // The cache file is written only after apply succeeds, so a body that fails to
                // parse never replaces the last good catalogue on disk.
                apply(json);
                Files.createDirectories(cacheDir());
                Files.writeString(cacheDir().resolve("catalog.json"), body, StandardCharsets.UTF_8);
                // Prefetch every item's files.
                for (Item item : items.values()) {
                    prefetch(item);
                }
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't load the cosmetics catalog: {}", e.toString());
            }
        });
    }

    /** A cape that has a {@code card} file only gets its card prefetched; other items get all
        their files. */
    private static void prefetch(Item item) {
        Map<String, String> files = item.files();
        if (files == null) {
            return;
        }
        // A cape that has a card still prefetches nothing but the card; its other files load
        // through file when first asked for.
        boolean cardOnly = "cape".equals(item.type()) && files.containsKey("card");
        files.forEach((role, sha) -> {
            if (!cardOnly || "card".equals(role)) {
                file(sha);
            }
        });
    }

    /**
     * Ensures an item that isn't in the catalogue gets looked up and cached, along with its files
     * (fetched through {@link #file} exactly like catalogue items). Idempotent, async.
     */
    public static void requestItem(String itemId) {
        if (itemId == null || items.containsKey(itemId) || looked.containsKey(itemId)
                || VeloServerClient.serverBaseUrl() == null) {
            return;
        }
        // Item lookups share the pending map under an "item:" prefix, which cannot collide with a
        // 64-hex sha key.
        Long tried = pending.get("item:" + itemId);
        if (tried != null && System.currentTimeMillis() - tried < RETRY_MILLIS) {
            return;
        }
        // Stamped before the fetch and never cleared, so both success and failure are throttled
        // for RETRY_MILLIS; after success the looked check returns first anyway.
        pending.put("item:" + itemId, System.currentTimeMillis());
        IO.execute(() -> {
            try {
                JsonObject json = JsonParser.parseString(
                        get("/v1/cosmetics/item?id=" + URLEncoder.encode(itemId, StandardCharsets.UTF_8)))
                        .getAsJsonObject();
                Item item = parseItem(json);
                // Keyed by the requested id, not the id inside the response.
                looked.put(itemId, item);
                item.files().values().forEach(CosmeticsCatalog::file);  // fetch its files now
                // Not atomic across the two IO threads; a lost increment only delays a caller
                // noticing the change.
                version++;
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't look up cosmetic {}: {}", itemId, e.toString());
            }
        });
    }

    // --- content-addressed files ----------------------------------------------------------

    /**
     * The on-disk path of a content-addressed cosmetic file, or null when it isn't available yet.
     * A miss kicks off a single background download (raw bytes verified against the sha) —
     * callers just retry later, and a failed download is retried after {@link #RETRY_MILLIS}.
     */
    public static Path file(String sha256) {
        // Only lowercase 64-digit hex is accepted, which also keeps the name from escaping the
        // files directory when resolved as a path.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            return null;
        }
        Path file = cacheDir().resolve("files").resolve(sha256);
        if (Files.exists(file)) {
            return file;
        }
        // 0 = in flight; otherwise retry once RETRY_MILLIS have passed since the failure.
        Long tried = pending.get(sha256);
        // A value of 0 means a download is in flight and blocks every new attempt; a positive
        // value is a failure time, e.g. failed at t=100000 → no retry before t=115000.
        if (tried != null && (tried == 0 || System.currentTimeMillis() - tried < RETRY_MILLIS)
                || VeloServerClient.serverBaseUrl() == null) {
            return null;
        }
        // Marked in flight before queuing; two threads that both read null here can each queue a
        // download, and the atomic move below keeps the file whole either way.
        pending.put(sha256, 0L);
        IO.execute(() -> {
            try {
                HttpResponse<byte[]> response = VeloServerClient.HTTP.send(
                        HttpRequest.newBuilder(URI.create(VeloServerClient.serverBaseUrl() + "/v1/cosmetics/file/" + sha256))
                                .timeout(Duration.ofSeconds(60)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                byte[] bytes = response.body();
                // The body is read into memory completely before its size is checked; any non-200,
                // oversize or hash mismatch goes to the catch and starts the retry timer.
                if (response.statusCode() != 200 || bytes.length > MAX_FILE_BYTES
                        || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(sha256)) {
                    throw new IOException("bad download (HTTP " + response.statusCode() + ")");
                }
                Files.createDirectories(file.getParent());
                // Written to a temp file in the same directory and then moved atomically, so
                // Files.exists in file never sees a half-written file.
                Path tmp = Files.createTempFile(file.getParent(), "dl", ".tmp");
                Files.write(tmp, bytes);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                // Cleared only after the move, so a concurrent call either finds the file or still
                // sees it in flight.
                pending.remove(sha256);
                version++; // lets callers notice the new file
                StoreRestore.scheduleRestore();
            } catch (Exception e) {
                // Overwrites the in-flight 0 with the failure time, starting the RETRY_MILLIS
                // wait.
                pending.put(sha256, System.currentTimeMillis());
                BravoVan.LOGGER.debug("Couldn't download cosmetic file {}: {}", sha256, e.toString());
            }
        });
        return null;
    }

    // --- parsing ---------------------------------------------------------------------------

    private static void apply(JsonObject json) {
        Map<String, Item> map = new LinkedHashMap<>();
        // Throws when "items" is missing; the catch in the caller then keeps the previous
        // catalogue. A later item with the same id replaces an earlier one but keeps the first
        // one's position.
        for (JsonElement element : json.getAsJsonArray("items")) {
            Item item = parseItem(element.getAsJsonObject());
            map.put(item.id(), item);
        }
        List<Collection> shelves = new ArrayList<>();
        if (json.has("collections")) {
            for (JsonElement element : json.getAsJsonArray("collections")) {
                JsonObject shelf = element.getAsJsonObject();
                // Shelf id and name are required; a shelf without either makes the whole apply
                // fail before anything is published.
                shelves.add(new Collection(shelf.get("id").getAsString(), shelf.get("name").getAsString(),
                        string(shelf, "tag", "COLLECTION"), string(shelf, "description", "")));
            }
        }
        // Published only after every item and shelf parsed, so a bad entry leaves the old snapshot
        // untouched; the separate volatile writes can still be seen one at a time.
        items = map;
        collections = List.copyOf(shelves);
        featured = string(json, "featured", null);
        loaded = true;
        version++;
    }

    private static Item parseItem(JsonObject o) {
        Map<String, String> files = new LinkedHashMap<>();
        if (o.has("files") && o.get("files").isJsonObject()) {
            o.getAsJsonObject("files").entrySet()
                    .forEach(e -> files.put(e.getKey(), e.getValue().getAsString()));
        }
        Integer accent = null;
        String accentText = string(o, "accent", null);
        if (accentText != null && accentText.matches("#[0-9a-fA-F]{6}")) {
            // Forces full alpha on a #RRGGBB value, e.g. "#3366CC" → 0xFF3366CC; any other form
            // leaves accent null.
            accent = 0xFF000000 | Integer.parseInt(accentText.substring(1), 16);
        }
        return new Item(o.get("id").getAsString(), string(o, "type", "wings"),
                string(o, "name", o.get("id").getAsString()), string(o, "description", ""),
                has(o, "price") ? o.get("price").getAsInt() : 0, string(o, "collection", null),
                accent, string(o, "style", null),
                has(o, "scale") ? o.get("scale").getAsFloat() : null,
                has(o, "offsetY") ? o.get("offsetY").getAsFloat() : null,
                has(o, "glow") && o.get("glow").getAsBoolean(),
                Map.copyOf(files),
                has(o, "inStore") && o.get("inStore").getAsBoolean(),
                has(o, "availableUntil") ? o.get("availableUntil").getAsLong() : null,
                string(o, "status", null),
                string(o, "slot", null),
                has(o, "model") && o.get("model").isJsonObject()
                        ? string(o.getAsJsonObject("model"), "bone", null) : null,
                has(o, "model") && o.get("model").isJsonObject()
                        ? string(o.getAsJsonObject("model"), "mirror", null) : null);
    }

    private static boolean has(JsonObject o, String key) {
        // An explicit JSON null counts as absent, so it takes the fallback instead of throwing in
        // getAsString.
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String string(JsonObject o, String key, String fallback) {
        return has(o, key) ? o.get(key).getAsString() : fallback;
    }

    private static String get(String path) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(
                        URI.create(VeloServerClient.serverBaseUrl() + path))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20)).GET();
        String token = VeloServerClient.sessionToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response = VeloServerClient.HTTP.send(builder.build(),
                HttpResponse.BodyHandlers.ofString());
        // Any 2xx counts as success; other statuses throw with the body attached.
        if (response.statusCode() / 100 != 2) {
            throw new VeloServerClient.HttpStatusException(response.statusCode(), response.body());
        }
        return response.body();
    }
}
