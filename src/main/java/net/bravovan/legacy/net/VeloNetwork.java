package net.bravovan.legacy.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_87604186;
import net.bravovan.legacy.Json;
import net.bravovan.legacy.VeloLegacy;
import net.bravovan.legacy.VeloPaths;
import net.bravovan.legacy.cape.LocalCape;

/**
 * The Velo Network connection.
 *
 * Authentication: tell the server who we are, get a server id, join Mojang's session
 * server with it, then hand the server the same server id. The server answers with a
 * session token, and from then on we heartbeat with it every 20 seconds. The list of
 * online Velo clients is polled separately and cached locally.
 *
 * If a heartbeat fails with 401 the token is dropped and the next tick re-authenticates.
 * Failed sign-in attempts are retried at most every two minutes.
 *
 * All of this is best-effort and off the render thread.
 */
public final class VeloNetwork {
    private VeloNetwork() {}

    public static final String DEFAULT_SERVER = "https://api.network.example";
    public static final HttpClient HTTP =
            HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
    private static final long AUTH_RETRY_MILLIS = 2L * 60_000L;

    private static ScheduledExecutorService scheduler;
    private static volatile String sessionToken;
    private static volatile String signedInUuid;
    private static volatile long nextAuth;
    private static volatile String status = "Not connected";
    private static volatile boolean warned;

    /** Human-readable connection state. */
    public static String status() {
        return status;
    }

    /** The current session token, or null. */
    public static String sessionToken() {
        return sessionToken;
    }

    public static synchronized void start() {
        // base() reads network.json on every call, so a blank serverUrl keeps the scheduler from
        // ever starting; changing the file later only takes effect on the next start().
        if (scheduler != null || base() == null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velo-network");
            t.setDaemon(true);
            return t;
        });
        // Single-threaded executor, so tick and the poll task never overlap; a slow heartbeat
        // delays the next poll rather than racing it on sessionToken.
        scheduler.scheduleWithFixedDelay(VeloNetwork::tick, 2, 20, TimeUnit.SECONDS);
        // Between heartbeats just refresh who else is online, the heartbeat only runs every
        // 20s. Only while signed in.
        scheduler.scheduleWithFixedDelay(() -> { if (sessionToken != null) poll(); }, 5, 5, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (scheduler == null) {
            return;
        }
        // The scheduler and session token are cleared before the end-session call, so no tick can
        // start a new session while it is in flight.
        scheduler.shutdownNow();
        scheduler = null;
        String token = sessionToken;
        sessionToken = null;
        VeloUsers.clear();
        if (token != null) {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("sessionToken", token);
                // Short 3 second timeout: stop() holds the class lock and blocks the caller for up
                // to that long.
                post("/v1/session/end", body, 3);
            } catch (Exception ignored) {
                // best effort
            }
        }
    }

    /** Base URL with any trailing slash stripped, or null if disabled. */
    public static String base() {
        JsonObject cfg = Json.read(VeloPaths.config().resolve("network.json"));
        // A config file without serverUrl falls back to the default server, while an explicit
        // blank value disables the network.
        String url = cfg != null && cfg.has("serverUrl") ? Json.string(cfg, "serverUrl") : DEFAULT_SERVER;
        if (url == null || url.isBlank()) {
            return null;
        }
        url = url.trim();
        if (url.contains("client.legacy-host.example")) {
            // Old endpoint, map it to the default server.
            url = DEFAULT_SERVER;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Our own account: dashless lowercase uuid, display name, Mojang access token. */
    static String[] account() {
        C_87604186 session = Minecraft.m_20213497().m_69521290();
        String uuid = session.m_27174212();
        String token = session.m_50076801();
        // A null uuid or a token shorter than 32 chars is treated as an offline account and gets
        // no network session.
        if (uuid == null || token == null || token.length() < 32) {
            return null;
        }
        uuid = uuid.replace("-", "").toLowerCase(Locale.ROOT);
        // After stripping dashes the uuid must be exactly 32 hex chars, matching the dashless form
        // VeloUsers uses for lookups.
        return uuid.length() == 32 ? new String[]{uuid, session.m_46001946(), token} : null;
    }

    private static void tick() {
        try {
            String[] account = account();
            if (account == null) {
                status = "Offline account - sign in with a Microsoft account to use Velo Network";
                return;
            }
            // The session is tied to the uuid it was issued for; switching accounts in-game drops
            // it so the new account authenticates itself.
            if (sessionToken != null && !account[0].equals(signedInUuid)) {
                sessionToken = null; // account switched, the old session is theirs not ours
            }
            if (sessionToken == null) {
                authenticate(account);
            }
            String token = sessionToken;
            if (token == null) {
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("sessionToken", token);
            // Publish the equipped cape's id.
            String capeId = LocalCape.publishedId(base(), token, account[0]);
            if (capeId != null) {
                body.addProperty("capeId", capeId);
            }
            // Respect a hidden Plus badge.
            JsonObject plusCfg = Json.read(VeloPaths.config().resolve("plus-badge.json"));
            // The badge is hidden only when "show" is present and false; a missing file or key
            // means it is shown.
            boolean hidePlus = plusCfg != null && plusCfg.has("show") && !plusCfg.get("show").getAsBoolean();
            body.addProperty("hidePlus", hidePlus);
            body.addProperty("gameVersion", "1.8.9");
            // Equipped cosmetics: send their ids so other clients can render them on us.
            String wingsId = Json.string(Json.read(VeloPaths.accountConfig(account[0], "cosmetics-wings.json")), "wingsId");
            if (wingsId != null) {
                body.addProperty("wingsId", wingsId);
            }
            String auraId = Json.string(Json.read(VeloPaths.accountConfig(account[0], "cosmetics-aura.json")), "auraId");
            if (auraId != null) {
                body.addProperty("auraId", auraId);
            }
            JsonObject wear = Json.read(VeloPaths.accountConfig(account[0], "cosmetics-wear.json"));
            // Null slots are skipped; any other non-string value makes getAsString throw and the
            // whole heartbeat fails that tick.
            if (wear != null && wear.has("slots") && wear.get("slots").isJsonObject()) {
                List<String> wearIds = new ArrayList<>();
                wear.getAsJsonObject("slots").entrySet().forEach(e -> {
                    if (!e.getValue().isJsonNull()) {
                        wearIds.add(e.getValue().getAsString());
                    }
                });
                if (!wearIds.isEmpty()) {
                    body.addProperty("wear", String.join(",", wearIds));
                }
            }
            try {
                post("/v1/heartbeat", body, 15);
            } catch (HttpStatus e) {
                if (e.code == 401) {
                    // The exception is rethrown after clearing the token so the status and warning
                    // still reflect this failure.
                    sessionToken = null; // expired, re-authenticate on the next tick
                }
                throw e;
            }
            poll();
            status = "Connected";
            // Reset after a success so the next outage logs one warning again.
            warned = false;
        } catch (Exception e) {
            // A 5xx is the server being down, not us, say so instead of a vague network error.
            status = e instanceof HttpStatus h && h.code >= 500
                    ? "Velo server is down (HTTP " + h.code + ")" : "Can't reach the Velo server";
            if (!warned) { // one line per outage, not one per tick
                warned = true;
                VeloLegacy.LOGGER.warn("Velo Network: {} ({})", status, e.toString());
            }
        }
    }

    private static void authenticate(String[] account) throws Exception {
        long now = System.currentTimeMillis();
        // nextAuth is set before any request, so a failure anywhere in the three steps waits two
        // minutes before retrying.
        if (now < nextAuth) {
            return;
        }
        nextAuth = now + AUTH_RETRY_MILLIS;

        JsonObject chBody = new JsonObject();
        chBody.addProperty("uuid", account[0]);
        chBody.addProperty("username", account[1]);
        chBody.addProperty("kind", "game");
        JsonObject challenge = post("/v1/session/challenge", chBody, 15);
        // A missing serverId is sent on as null; the failure then surfaces from Mojang or the
        // verify step.
        String serverId = Json.string(challenge, "serverId");

        JsonObject join = new JsonObject();
        join.addProperty("accessToken", account[2]);
        join.addProperty("selectedProfile", account[0]);
        join.addProperty("serverId", serverId);
        String sessionHost = System.getProperty("minecraft.api.session.host", "https://sessionserver.mojang.com");
        HttpResponse<String> resp = HTTP.send(HttpRequest.newBuilder(URI.create(sessionHost + "/session/minecraft/join"))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(15))
                        .POST(HttpRequest.BodyPublishers.ofString(join.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Mojang rejected the join request (" + resp.statusCode() + ")");
        }

        JsonObject vBody = new JsonObject();
        vBody.addProperty("uuid", account[0]);
        vBody.addProperty("serverId", serverId);
        vBody.addProperty("kind", "game");
        String token = Json.string(post("/v1/session/verify", vBody, 15), "sessionToken");
        if (token == null) {
            throw new IOException("No session token from the Velo server");
        }
        signedInUuid = account[0];
        sessionToken = token;
        // Success clears the backoff, so a later 401 re-authenticates on the very next tick
        // instead of waiting.
        nextAuth = 0;
        VeloLegacy.LOGGER.info("Velo Network: signed in as {}", account[1]);
    }

    private static void poll() {
        try {
            HttpResponse<String> resp = HTTP.send(
                    HttpRequest.newBuilder(URI.create(base() + "/v1/online"))
                            .timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                // A failed poll leaves the cache untouched, so users stay visible through short
                // outages.
                return; // keep whatever we already knew rather than flashing empty
            }
            Map<String, VeloUsers.Entry> users = new HashMap<>();
            for (JsonElement el : Json.parse(resp.body()).getAsJsonArray("users")) {
                JsonObject u = el.getAsJsonObject();
                String uuid = Json.string(u, "uuid");
                String name = Json.string(u, "username");
                // Entries without a uuid or username are skipped; the rest are keyed by dashless
                // lowercase uuid so VeloUsers lookups match.
                if (uuid != null && name != null) {
                    uuid = uuid.replace("-", "").toLowerCase(Locale.ROOT);
                    users.put(uuid, new VeloUsers.Entry(name, Json.string(u, "capeId"), Json.bool(u, "plus")));
                }
            }
            VeloUsers.replaceAll(users);
        } catch (Exception e) {
            VeloLegacy.LOGGER.debug("Velo Network online poll failed", e);
        }
    }

    /** Carries the HTTP status so we can tell "server is down" (5xx) from our own mistakes. */
    public static final class HttpStatus extends IOException {
        public final int code;

        HttpStatus(int code, String body) {
            super("HTTP " + code + ": " + body);
            this.code = code;
        }
    }

    static JsonObject post(String path, JsonObject body, int timeoutSeconds) throws Exception {
        HttpResponse<String> resp = HTTP.send(HttpRequest.newBuilder(URI.create(base() + path))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .timeout(Duration.ofSeconds(timeoutSeconds))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status becomes HttpStatus carrying the code, which tick uses to tell server
        // outages (5xx) from 401s.
        if (resp.statusCode() / 100 != 2) {
            throw new HttpStatus(resp.statusCode(), resp.body());
        }
        return Json.parse(resp.body());
    }
}
