/*
 * Keeps an index of the .velocape zips in the capes folder, keyed by the id in each zip's
 * meta.json, and tracks which one each account has equipped in its cosmetics-cape.json. Names and
 * image bytes are read straight out of the zips. `equipped` rereads the choice at most every two
 * seconds and resolves it through `library`. `library` relists the folder at most every five
 * seconds, and only when the folder's modification time changed. `publishedId` maps the equipped
 * cloak to a network id: its source item when set, otherwise an id remembered from an earlier
 * upload or obtained by posting the art.
 */
package net.bravovan.legacy.cape;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.bravovan.legacy.Json;
import net.bravovan.legacy.VeloLegacy;
import net.bravovan.legacy.VeloPaths;
import net.bravovan.legacy.net.VeloNetwork;

/**
 * Your own cloak: a {@code .velocape} (a zip carrying meta.json + the renderable frames)
 * sitting in your capes folder, equipped per account. Equipped cloaks without a source item
 * can be uploaded to Velo Network to get a published id.
 *
 * <p>library() is rescanned at most every few seconds and only when the folder mtime changed.
 */
public final class LocalCape {
    /**
     * id comes from meta.json, file is the zip on disk, and sourceItemId may be null.
     */
    public record Bundle(String id, Path file, String sourceItemId) {
    }

    /**
     * Replaced as a whole after each full scan, never mutated, so readers on any thread see a
     * complete map.
     */
    private static volatile Map<String, Bundle> library = Map.of();
    /**
     * libraryStamp starts at -1, which never equals a real stamp or the 0 used for a missing
     * folder, so the first scan always builds the map.
     */
    private static volatile long libraryStamp = -1, lastScan;
    private static volatile String equippedId;
    private static volatile long lastEquipRead;
    /** Service-provided cape ids keyed by base url + player uuid + cloak content hash. */
    private static final Map<String, String> uploaded = new ConcurrentHashMap<>();
    /**
     * Upload keys the service rejected with a non-retryable status; they are not posted again
     * while the game runs.
     */
    private static final Set<String> refused = ConcurrentHashMap.newKeySet();

    private LocalCape() {
    }

    /** Your equipped local cape, or null. */
    public static Bundle equipped(String uuid) {
        long now = System.currentTimeMillis();
        // Between reads, the last value read is returned for whatever uuid is asked.
        if (now - lastEquipRead > 2000) {
            lastEquipRead = now;
            equippedId = Json.string(
                    Json.read(VeloPaths.accountConfig(uuid, "cosmetics-cape.json")),
                    "equippedCapeId");
        }
        String id = equippedId;
        // An id whose zip is no longer in the library gives null.
        return id == null ? null : library().get(id);
    }

    /** Every .velocape in the folder */
    public static Collection<Bundle> all() {
        return library().values();
    }

    /** Equips (or with null, unequips) a cape for the account and saves the choice. */
    public static void equip(String uuid, String id) {
        try {
            Path file = VeloPaths.config().resolve("accounts").resolve(uuid)
                    .resolve("cosmetics-cape.json");
            // A missing or unreadable file starts a fresh object; other keys in an existing file
            // are kept.
            JsonObject o = Files.exists(file) ? Json.read(file) : null;
            if (o == null) {
                o = new JsonObject();
            }
            if (id == null) {
                o.remove("equippedCapeId");
            } else {
                o.addProperty("equippedCapeId", id);
            }
            Files.createDirectories(file.getParent());
            Files.write(file, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(o).getBytes(StandardCharsets.UTF_8));
            // Updating the cache and its timestamp here lets equipped see the new choice at once
            // instead of after the next reread.
            equippedId = id;
            lastEquipRead = System.currentTimeMillis();
        } catch (IOException e) {
            VeloLegacy.LOGGER.warn("Velo: couldn't save the cloak choice", e);
        }
    }

    /** The equipped cape's id, or null when none is equipped */
    public static String equippedId(String uuid) {
        Bundle b = equipped(uuid);
        return b == null ? null : b.id();
    }

    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    public static String name(Bundle bundle) {
        // The key includes the file's modification time, so an edited zip is read again while
        // older entries stay in the map.
        return NAMES.computeIfAbsent(bundle.file() + "@" + bundle.file().toFile().lastModified(),
                k -> readName(bundle));
    }

    private static String readName(Bundle bundle) {
        try {
            byte[] meta = entry(bundle.file(), "meta.json");
            String n = meta == null ? null
                    : Json.string(Json.parse(new String(meta, StandardCharsets.UTF_8)), "name");
            // Falls back to the id when meta.json is missing, unreadable or has no name.
            return n != null ? n : bundle.id();
        } catch (Exception e) {
            return bundle.id();
        }
    }

    /** The local cloak baked from the given item, or null */
    public static Bundle bySourceItem(String itemId) {
        for (Bundle bundle : library().values()) {
            // itemId must not be null, since equals is called on it.
            if (itemId.equals(bundle.sourceItemId())) {
                return bundle;
            }
        }
        return null;
    }

    private static Map<String, Bundle> library() {
        long now = System.currentTimeMillis();
        // Within five seconds of the last attempt, the current map is returned without touching
        // the disk.
        if (now - lastScan < 5000) {
            return library;
        }
        lastScan = now;
        Path dir = VeloPaths.capes();
        try {
            // A missing folder gives stamp 0, so it is only rescanned once after appearing or
            // disappearing.
            long stamp = Files.isDirectory(dir) ? Files.getLastModifiedTime(dir).toMillis() : 0;
            if (stamp == libraryStamp) {
                return library;
            }
            Map<String, Bundle> map = new HashMap<>();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    // Zips whose meta.json has no id are skipped; with duplicate ids, whichever
                    // file is listed later wins.
                    files.filter(p -> p.toString().endsWith(".velocape")).forEach(p -> {
                        try {
                            byte[] meta = entry(p, "meta.json");
                            if (meta != null) {
                                JsonObject o = Json.parse(new String(meta, StandardCharsets.UTF_8));
                                String id = Json.string(o, "id");
                                if (id != null) {
                                    map.put(id, new Bundle(id, p, Json.string(o, "sourceItemId")));
                                }
                            }
                        } catch (Exception ignored) {
                            // broken/foreign zip in the folder: not a cape, leave it be
                        }
                    });
                }
            }
            // On an IOException the old map and stamp stay, but lastScan has already advanced, so
            // the next try waits five seconds.
            library = map;
            libraryStamp = stamp;
        } catch (IOException ignored) {
        }
        return library;
    }

    /** The bundle's image bytes: the gif when present, else the flat png */
    public static byte[] art(Bundle bundle) throws IOException {
        // An animated frames.gif takes precedence over texture.png; null when the zip has neither.
        byte[] gif = entry(bundle.file(), "frames.gif");
        return gif != null ? gif : entry(bundle.file(), "texture.png");
    }

    /** One named entry out of a zip, or null when absent */
    static byte[] entry(Path zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Names must match exactly, so an entry under a folder inside the zip is not found.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return readAll(in);
                }
            }
            return null;
        }
    }

    /** Reads a stream to the end */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String publishedId(String base, String token, String uuid) {
        Bundle bundle = equipped(uuid);
        if (bundle == null) {
            return null;
        }
        // A cloak baked from an item publishes as that item's id, with no upload.
        if (bundle.sourceItemId() != null && !bundle.sourceItemId().isBlank()) {
            return bundle.sourceItemId();
        }
        try {
            byte[] bytes = art(bundle);
            if (bytes == null) {
                return null;
            }
            // The key ties a result to the service, the account and the exact art, so editing the
            // image gives a new hash and a new upload.
            String hash = sha256(bytes);
            String key = base + "|" + uuid + "|" + hash;
            String known = uploaded.get(key);
            if (known == null) {
                known = fromUploadCache(key);
            }
            // A known id or an earlier refusal returns without any network call.
            if (known != null || refused.contains(key)) {
                return known;
            }
            // Only the first byte picks the content type; art() returns either the GIF or the PNG
            // entry.
            boolean gif = bytes[0] == 'G';
            HttpResponse<String> response = VeloNetwork.HTTP.send(
                    HttpRequest.newBuilder(URI.create(base + "/v1/cape/upload"))
                            .header("Authorization", "Bearer " + token)
                            .header("Content-Type", gif ? "image/gif" : "image/png")
                            .timeout(Duration.ofSeconds(60))
                            .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
                    HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Any 2xx response counts; a body without capeId returns null and caches nothing, so
            // the next call posts again.
            if (status / 100 == 2) {
                String id = Json.string(Json.parse(response.body()), "capeId");
                if (id != null) {
                    uploaded.put(key, id);
                }
                return id;
            }
            // Statuses 401, 429 and 5xx leave nothing recorded and are retried on the next call;
            // every other status marks the key refused.
            if (status != 401 && status != 429 && status < 500) {
                refused.add(key);
                VeloLegacy.LOGGER.warn(
                        "Velo Network refused your cloak ({}): {}", status, response.body());
            }
        } catch (Exception e) {
            VeloLegacy.LOGGER.debug("Cloak upload failed", e);
        }
        return null;
    }

    private static String fromUploadCache(String key) {
        JsonObject cache = Json.read(VeloPaths.config().resolve("network-uploads.json"));
        if (cache != null && cache.has("capeIdByKey")) {
            return Json.string(cache.getAsJsonObject("capeIdByKey"), key);
        }
        return null;
    }

    /**
     * Lowercase hex with two digits per byte, so always 64 characters.
     */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
