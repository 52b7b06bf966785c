package net.bravovan.velo.dev.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the library service (VAYXO_LIBRARY_URL) how a server should be shown on Discord and
 * caches the answer per address.
 */
final class ServerMappingsClient {
    record Mapping(String id, String name, String logo,
                   String details, String state, String largeComponent,
                   JsonElement buttons) {
    }

    private static final Mapping NONE = new Mapping(null, null, null, null, null, null, null);
    /**
     * Keys are trimmed, lower-cased addresses, so "Play.Example " and "play.example" share one
     * entry.
     */
    private static final Map<String, Mapping> CACHE = new ConcurrentHashMap<>();
    /**
     * Records when a fetch was started, not when it finished, so a failing lookup is not retried
     * on every call.
     */
    private static final Map<String, Long> FETCHED = new ConcurrentHashMap<>();
    /**
     * Timeouts keep a stuck service from holding fetch threads: 5 s to connect, 8 s for each
     * request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    private static final String LIBRARY_URL = System.getenv("VAYXO_LIBRARY_URL");

    private ServerMappingsClient() {
    }

    /** The mapping for this address, or null if unknown. Never blocks: an address not yet looked
     *  up answers null and is fetched in the background for next time. */
    static Mapping get(String address) {
        if (LIBRARY_URL == null || LIBRARY_URL.isBlank() || address == null || address.isBlank()) {
            return null;
        }
        String key = address.trim().toLowerCase(Locale.ROOT);
        Mapping m = CACHE.get(key);
        long now = System.currentTimeMillis();
        Long at = FETCHED.get(key);
        // an unknown address is re-checked sooner (the server may have been added to the library)
        if (at == null || now - at > (m == NONE ? 600_000L : 1_800_000L)) {
            // Recording the time before starting the thread stops repeated calls from starting
            // duplicate fetches.
            FETCHED.put(key, now);
            Thread.ofVirtual().name("velo-server-mapping").start(() -> fetch(key));
        }
        // Stale entries are still returned while the refresh runs; NONE is turned into null for
        // callers.
        return m != null && m != NONE ? m : null;
    }

    private static void fetch(String key) {
        try {
            // Trailing slashes are removed so the path never contains "//".
            String url = LIBRARY_URL.strip().replaceAll("/+$", "")
                    + "/v2/servers/lookup?address="
                    + URLEncoder.encode(key, StandardCharsets.UTF_8);
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", "VayxoClient").timeout(Duration.ofSeconds(8)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Only a 404 is stored as a definite "unknown"; other failures leave any earlier entry
            // in place.
            if (r.statusCode() == 404) {
                CACHE.put(key, NONE);
                return;
            }
            if (r.statusCode() != 200) {
                return;
            }
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            JsonObject p = o.has("presence") && o.get("presence").isJsonObject()
                    ? o.getAsJsonObject("presence") : new JsonObject();
            // A missing name or id throws, falls into the catch, and caches nothing.
            String name = o.get("name").getAsString();
            CACHE.put(key, new Mapping(o.get("id").getAsString(), name,
                    o.has("logo") && !o.get("logo").isJsonNull() ? o.get("logo").getAsString() : null,
                    str(p, "details", "Playing on %name%"), str(p, "state", null),
                    str(p, "largeImageComponent", name),
                    p.get("buttons")));
        } catch (Exception ignored) {
            // offline or a bad answer - no mapping this time
        }
    }

    private static String str(JsonObject o, String k, String fallback) {
        String v = o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
        return v != null && !v.isBlank() ? v : fallback;
    }
}
