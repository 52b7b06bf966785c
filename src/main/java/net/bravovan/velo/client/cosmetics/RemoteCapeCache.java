/*
 * Resolves a cloak id to a CapeDefinition for other players without blocking the caller. resolve
 * checks the success cache and a 15-second failure backoff, then asks art for a file. art tries a
 * hash-named download cache, then the local bundles from CapeManager, then an unpacked or
 * jar-bundled GIF, then the catalogue's file. It starts a background download or a catalogue
 * request and returns null when nothing is on disk yet. download runs on a virtual thread and
 * shares the three maps with resolve: DOWNLOADING stops duplicate fetches, FAILED starts the
 * backoff, and the cached file lets the next resolve succeed.
 */
package net.bravovan.velo.client.cosmetics;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.VeloPaths;

/**
 * Other players' cloaks by id: uploaded art ({@code custom:<sha256>}), a local bundle made from the
 * same store item, art bundled in the jar, then the catalogue item's art. Never blocks: a cloak
 * still downloading resolves empty until its file is cached.
 */
@Environment(EnvType.CLIENT)
public final class RemoteCapeCache {
    /** Largest cloak download accepted (12 MiB). */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Holds ids that produced a definition; only successes are stored, so an id still pending is
     * looked up again on each call.
     */
    private static final Map<String, CapeDefinition> RESOLVED = new ConcurrentHashMap<>();
    /**
     * Maps an id to the wall-clock millis of its last failure, which resolve reads as a 15-second
     * backoff.
     */
    private static final Map<String, Long> FAILED = new ConcurrentHashMap<>();
    /**
     * Holds ids with a download in flight, so repeated resolves start at most one fetch per id at
     * a time.
     */
    private static final Set<String> DOWNLOADING = ConcurrentHashMap.newKeySet();

    private RemoteCapeCache() {}

    public static Optional<CapeDefinition> resolve(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        CapeDefinition known = RESOLVED.get(id);
        if (known != null) return Optional.of(known);
        Long failed = FAILED.get(id);
        // A failure at time t blocks lookups until t + 15 s: a resolve 10 s later returns empty,
        // and one 16 s later tries again.
        if (failed != null && System.currentTimeMillis() - failed < 15_000) return Optional.empty();
        Path art = art(id);
        if (art == null) return Optional.empty();
        // A path ending in .velocape comes from a local bundle and is looked up in the bundle map
        // by that path; any other file becomes a new definition built around the id.
        CapeDefinition definition = art.getFileName().toString().endsWith(".velocape")
                ? CapeManager.allBundles().get(art)
                : new CapeDefinition(id, id, art, CapePhysicsPreset.defaults(), true, isGif(art), id);
        // A bundle missing from the map gives empty without caching, so a later call retries.
        if (definition == null) return Optional.empty();
        RESOLVED.put(id, definition);
        return Optional.of(definition);
    }

    /** Drops a cloak that failed, so it is looked up again after a short wait. */
    public static void forget(String id) {
        if (id == null) return;
        RESOLVED.remove(id);
        FAILED.put(id, System.currentTimeMillis());
    }

    /** The file holding the cloak's art, or null while it is not (yet) available. */
    private static Path art(String id) {
        if (id.startsWith("custom:")) {
            String hash = id.substring("custom:".length());
            // Only a lowercase hex digest may name a cache file or a request path.
            if (!hash.matches("[0-9a-f]{64}")) return null;
            Path file = VeloPaths.root().resolve("cache").resolve("remote-capes").resolve(hash);
            if (Files.isRegularFile(file)) return file;
            // The download runs in the background, so this call reports nothing until the file
            // exists.
            download(id, file, hash, "/v1/cape/" + hash);
            return null;
        }
        // A cloak made locally from the same store item uses that bundle's file.
        for (CapeDefinition own : CapeManager.allBundles().values()) {
            if (id.equals(own.sourceItemId())) return own.bundleFile();
        }
        // The id is sanitised for the file name, so "red.cape" becomes "bundled-red_cape.gif".
        Path bundled = VeloPaths.root().resolve("cache").resolve("remote-capes").resolve("bundled-" + id.replaceAll("[^a-z0-9_]", "_") + ".gif");
        if (Files.isRegularFile(bundled)) return bundled;
        // A jar resource is copied into the cache once, and later lookups find the file above.
        try (InputStream in = RemoteCapeCache.class.getResourceAsStream("/assets/velo-client/textures/cape/" + id + ".gif")) {
            if (in != null) {
                Files.createDirectories(bundled.getParent());
                Files.write(bundled, in.readAllBytes());
                return bundled;
            }
        } catch (Exception e) {
            BravoVan.LOGGER.debug("Couldn't unpack bundled cloak {}", id, e);
        }
        Optional<CosmeticsCatalog.Item> item = CosmeticsCatalog.item(id);
        if (item.isEmpty()) {
            // An unknown item is requested from the catalogue, and null is returned until it
            // arrives.
            CosmeticsCatalog.requestItem(id);
            return null;
        }
        Map<String, String> files = item.get().files();
        // The "gif" file is preferred over "texture"; an item with neither has no art.
        String sha = files == null ? null : files.getOrDefault("gif", files.get("texture"));
        return sha == null ? null : CosmeticsCatalog.file(sha);
    }

    private static void download(String id, Path file, String sha, String path) {
        String base = VeloServerClient.serverBaseUrl();
        // Without a server address nothing is fetched, and add fails when the id is already
        // downloading.
        if (base == null || !DOWNLOADING.add(id)) return;
        Thread.ofVirtual().name("velo-remote-cape").start(() -> {
            try {
                HttpResponse<byte[]> res = VeloServerClient.HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                        .timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                byte[] bytes = res.body();
                // Status, size and digest are checked before anything reaches the cache.
                if (res.statusCode() != 200 || bytes.length > MAX_BYTES || !CapeManager.sha256(bytes).equals(sha)) {
                    throw new java.io.IOException("Bad cloak download " + path + " (HTTP " + res.statusCode() + ")");
                }
                Files.createDirectories(file.getParent());
                // The bytes go to a temporary file in the same folder and are then moved into
                // place, so art's isRegularFile check never sees a partial file.
                Path tmp = Files.createTempFile(file.getParent(), "dl", ".tmp");
                Files.write(tmp, bytes);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // Any failure, including a rejected response, starts the resolve backoff.
                FAILED.put(id, System.currentTimeMillis());
                BravoVan.LOGGER.debug("Cloak {} download failed", id, e);
            } finally {
                // Clearing the flag lets a later resolve start a fresh download.
                DOWNLOADING.remove(id);
            }
        });
    }

    private static boolean isGif(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // Only the first byte is checked against 'G'; an empty or unreadable file counts as
            // not a GIF.
            return in.read() == 'G';
        } catch (Exception e) {
            return false;
        }
    }
}
