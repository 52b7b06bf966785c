/*
 * Turns a cloak id into image bytes by trying sources in a fixed order and stopping at the first
 * that yields art. Ids of the form custom:<hash> go straight to a hash-named cache file and its
 * download path. Other ids try LocalCape, then a jar resource, then a server metadata request
 * whose files entry names the hash to fetch. Both hash paths share cached(), which serves a disk
 * copy whose SHA-256 still matches, or else downloads, checks and stores the file.
 */
package net.bravovan.legacy.cape;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import net.bravovan.legacy.Json;
import net.bravovan.legacy.VeloPaths;
import net.bravovan.legacy.net.VeloNetwork;

/**
 * Resolves cloak art by id: user-uploaded ("custom:sha256") art, locally known
 * cloaks, art bundled in the jar, and items served by the Velo server.
 * Downloads are verified against their SHA-256 and cached on disk.
 */
public final class RemoteCapes {
    /**
     * Upper bound of 12 MiB (12,582,912 bytes) on a downloaded body; larger bodies are rejected
     * before they are hashed or written.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;

    private RemoteCapes() {}

    /**
     * Returns null when nothing can be resolved (malformed custom hash, no server base, or an id
     * failing the pattern) but throws when the server answers badly or names no art, so callers
     * can tell the two cases apart.
     */
    public static byte[] bytes(String capeId) throws Exception {
        // "custom:<sha256>" -> the account's own uploaded art.
        if (capeId.startsWith("custom:")) {
            String hash = capeId.substring("custom:".length());
            // Only lowercase 64-character hex passes, which also keeps the value a single plain
            // file name when it is resolved into the cache directory.
            if (!hash.matches("[0-9a-f]{64}")) return null;
            return cached(VeloPaths.cache("remote-capes").resolve(hash), hash,
                    "/v1/cape/" + hash);
        }

        // 1) A locally known cloak: serve its art without a network hop.
        LocalCape.Bundle own = LocalCape.bySourceItem(capeId);
        // A null from LocalCape.art does not end the lookup; it falls through to the jar and then
        // the server.
        if (own != null) {
            byte[] art = LocalCape.art(own);
            if (art != null) return art;
        }

        // 2) Built-in art bundled in the jar - works with no network at all.
        try (InputStream in = RemoteCapes.class.getResourceAsStream(
                "/assets/velo-client/textures/cape/" + capeId + ".gif")) {
            if (in != null) return LocalCape.readAll(in);
        }

        // 3) Fall back to the Velo server.
        String base = VeloNetwork.base();
        // The id pattern is checked only here, before it reaches a URL; with no base configured
        // the method returns null rather than failing.
        if (base == null || !capeId.matches("[a-z0-9_]{1,64}")) return null;
        HttpRequest.Builder item = HttpRequest.newBuilder(URI.create(base
                        + "/v1/cosmetics/item?id=" + java.net.URLEncoder.encode(capeId, StandardCharsets.UTF_8)))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20)).GET();
        String token = net.bravovan.legacy.net.VeloNetwork.sessionToken();
        if (token != null) item.header("Authorization", "Bearer " + token);
        HttpResponse<String> res = VeloNetwork.HTTP.send(item.build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, including 404, is an error here, not a null result.
        if (res.statusCode() != 200)
            throw new java.io.IOException("Cloak " + capeId + ": HTTP " + res.statusCode());
        JsonObject json = Json.parse(res.body());
        JsonObject files = json.has("files") && json.get("files").isJsonObject()
                ? json.getAsJsonObject("files") : null;
        // The gif entry takes priority and texture is the fallback; either must be a 64-character
        // lowercase hex hash.
        String sha = Json.string(files, "gif");
        if (sha == null) sha = Json.string(files, "texture");
        if (sha == null || !sha.matches("[0-9a-f]{64}"))
            throw new java.io.IOException("Cloak " + capeId + " has no art");

        return cached(VeloPaths.cache("cosmetics").resolve("files").resolve(sha), sha,
                "/v1/cosmetics/file/" + sha);
    }

    /**
     * A cache hit needs both an existing file and an exact string match between its hash and sha,
     * so a corrupt or stale file is downloaded again and replaced. With no server base and no
     * valid cached copy it returns null.
     */
    private static byte[] cached(Path file, String sha, String path) throws Exception {
        if (Files.exists(file)) {
            byte[] bytes = Files.readAllBytes(file);
            if (LocalCape.sha256(bytes).equals(sha)) return bytes;
        }
        String base = net.bravovan.legacy.net.VeloNetwork.base();
        if (base == null) return null;
        HttpResponse<byte[]> res = net.bravovan.legacy.net.VeloNetwork.HTTP.send(
                HttpRequest.newBuilder(URI.create(base + path))
                        .timeout(Duration.ofSeconds(60)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        byte[] bytes = res.body();
        // The || short-circuits, so an oversized or failed response is rejected without hashing
        // it.
        if (res.statusCode() != 200 || bytes.length > MAX_BYTES
                || !LocalCape.sha256(bytes).equals(sha))
            throw new java.io.IOException("Bad cloak download " + path
                    + " (HTTP " + res.statusCode() + ")");
        Files.createDirectories(file.getParent());
        // The temp file sits in the target directory so the atomic move stays on one file store;
        // readers never see a partly written cache file.
        Path tmp = Files.createTempFile(file.getParent(), "dl", ".tmp");
        Files.write(tmp, bytes);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return bytes;
    }
}
