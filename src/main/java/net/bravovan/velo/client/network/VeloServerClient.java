package net.bravovan.velo.client.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.plus.PlusAccess;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The Velo Network connection.
 *
 * Sign-in: tell the server who we are, get a server id, join the session server with it
 * (Mojang's, or whatever {@code minecraft.api.session.host} names, as the game's own session
 * service does), then hand the server the same server id for a session token. From then on a
 * heartbeat every 20 seconds carries what we wear; {@link #syncSoon()} sends one early after a
 * change. The list of online Velo users is polled between heartbeats and fed to
 * {@link VeloUserRegistry} and {@link #ONLINE_LISTENERS}.
 *
 * A heartbeat answered with 401 drops the token and the next tick signs in again; failed
 * sign-ins are retried at most every two minutes. Everything runs off the render thread.
 */
@Environment(EnvType.CLIENT)
public final class VeloServerClient {
    private VeloServerClient() {}

    /**
     * Shared by every Velo request. NORMAL follows redirects except from https to http.
     */
    public static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** What else the heartbeat carries (the worn cosmetics, addons' fields); run on the network thread. */
    public static final Collection<Consumer<JsonObject>> HEARTBEAT_EXTRAS = new CopyOnWriteArrayList<>();
    /** Called with the {@code users} array of every online poll. */
    public static final Collection<Consumer<JsonArray>> ONLINE_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Two minutes between sign-in attempts.
     */
    private static final long AUTH_RETRY_MILLIS = 2L * 60_000L;

    /**
     * Read and written only under the class lock (start, stop, syncSoon).
     */
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> pendingSync;
    private static volatile String sessionToken;
    private static volatile String signedInUuid;
    private static volatile long nextAuth;
    private static volatile boolean warned;

    /** The session token, or null while signed out. */
    public static String sessionToken() {
        return sessionToken;
    }

    /** The signed-in account's dashless uuid, or null while signed out. */
    public static String sessionUuid() {
        // Ties the uuid to the token, so no uuid is reported once the token is dropped.
        return sessionToken == null ? null : signedInUuid;
    }

    /** The server's base URL without a trailing slash, from the "network" config; null = network off. */
    public static String serverBaseUrl() {
        // Calls load() on each request rather than keeping a URL.
        VeloNetworkConfig config = VeloNetworkConfig.load();
        return config.isConfigured() ? config.normalizedUrl() : null;
    }

    public static synchronized void start() {
        // Already running, or no server configured: nothing to start.
        if (scheduler != null || serverBaseUrl() == null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velo-network");
            t.setDaemon(true);
            return t;
        });
        // One thread: a heartbeat and a poll never overlap on sessionToken.
        scheduler.scheduleWithFixedDelay(VeloServerClient::tick, 2, 20, TimeUnit.SECONDS);
        // Polls every 5 seconds on the same thread, only while signed in.
        scheduler.scheduleWithFixedDelay(() -> {
            if (sessionToken != null) poll();
        }, 5, 5, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (scheduler == null) {
            return;
        }
        scheduler.shutdownNow();
        scheduler = null;
        pendingSync = null;
        // Taken and cleared before the end call, so any later use sees no session.
        String token = sessionToken;
        sessionToken = null;
        VeloUserRegistry.clear();
        if (token != null) {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("sessionToken", token);
                // A 3-second timeout keeps stopping short; failures are ignored.
                post("/v1/session/end", body, 3);
            } catch (Exception ignored) {
                // best effort
            }
        }
    }

    /** Sends a heartbeat about a second from now, so a change shows to others without waiting. */
    public static synchronized void syncSoon() {
        // Only one early heartbeat is pending at a time; further calls add none, and nothing
        // happens while stopped.
        if (scheduler == null || pendingSync != null && !pendingSync.isDone()) {
            return;
        }
        pendingSync = scheduler.schedule(VeloServerClient::tick, 1, TimeUnit.SECONDS);
    }

    /** Our own account: dashless lowercase uuid, name, access token; null for an offline account. */
    static String[] account() {
        class_310 client = class_310.method_1551();
        class_320 session = client == null ? null : client.method_1548();
        if (session == null) {
            return null;
        }
        UUID id = session.method_44717();
        String token = session.method_1674();
        // Missing uuid or a token under 32 characters is treated as an offline account.
        if (id == null || token == null || token.length() < 32) {
            return null;
        }
        // The uuid is made dashless and lowercase, the same form poll() stores others under.
        return new String[]{id.toString().replace("-", "").toLowerCase(Locale.ROOT), session.method_1676(), token};
    }

    static void tick() {
        try {
            String[] account = account();
            if (account == null) {
                return; // offline account: no Velo Network
            }
            if (sessionToken != null && !account[0].equals(signedInUuid)) {
                sessionToken = null; // account switched
            }
            if (sessionToken == null) {
                // Can return without a token while the retry wait runs; then this tick sends no
                // heartbeat.
                authenticate(account);
            }
            String token = sessionToken;
            if (token == null) {
                return;
            }
            JsonObject body = heartbeat(token);
            JsonObject answer;
            try {
                answer = post("/v1/heartbeat", body, 15);
            } catch (HttpStatusException e) {
                if (e.status == 401) {
                    // Only a 401 drops the token; other failures keep it for the next tick.
                    sessionToken = null; // expired, sign in again next tick
                }
                // Rethrown so the outer catch reports it.
                throw e;
            }
            if (answer.has("ogEligible")) {
                OgBadgeSetting.setEligible(answer.get("ogEligible").getAsBoolean());
            }
            poll();
            // Reset only after a full success, so the next outage is logged once again.
            warned = false;
        } catch (Exception e) {
            // 5xx reads as the server being down; anything else, refusals included, as
            // unreachable.
            String status = e instanceof HttpStatusException h && h.status >= 500
                    ? "Velo server is down (HTTP " + h.status + ")" : "Can't reach the Velo server";
            if (!warned) {
                warned = true;
                BravoVan.LOGGER.warn("Velo Network: {} ({})", status, e.toString());
            }
        }
    }

    /** What we wear and show, as the heartbeat carries it; null values are left out. */
    private static JsonObject heartbeat(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionToken", token);
        body.addProperty("hidePlus", !PlusBadgeSetting.show());
        body.addProperty("gameVersion", ClientCompat.minecraftVersion());
        body.addProperty("og", OgBadgeSetting.use());
        // A failing extra is logged at debug and the heartbeat still goes out.
        for (Consumer<JsonObject> extra : HEARTBEAT_EXTRAS) {
            try {
                extra.accept(body);
            } catch (RuntimeException e) {
                BravoVan.LOGGER.debug("Heartbeat extra failed", e);
            }
        }
        JsonObject out = new JsonObject();
        // Nulls are dropped after the extras run, so an extra can remove a field by setting it to
        // null.
        body.entrySet().forEach(e -> {
            if (!e.getValue().isJsonNull()) out.add(e.getKey(), e.getValue());
        });
        return out;
    }

    private static void authenticate(String[] account) throws Exception {
        long now = System.currentTimeMillis();
        if (now < nextAuth) {
            return;
        }
        // Set before any request, so a sign-in that fails partway also waits two minutes.
        nextAuth = now + AUTH_RETRY_MILLIS;

        JsonObject challenge = new JsonObject();
        challenge.addProperty("uuid", account[0]);
        challenge.addProperty("username", account[1]);
        challenge.addProperty("kind", "game");
        String serverId = string(post("/v1/session/challenge", challenge, 15), "serverId");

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
        // Without a 2xx join, the verify step is never tried.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("The session server rejected the join request (" + resp.statusCode() + ")");
        }

        JsonObject verify = new JsonObject();
        verify.addProperty("uuid", account[0]);
        verify.addProperty("serverId", serverId);
        verify.addProperty("kind", "game");
        // Verify sends the same serverId the join used.
        String token = string(post("/v1/session/verify", verify, 15), "sessionToken");
        if (token == null) {
            throw new IOException("No session token from the Velo server");
        }
        // uuid before token, so sessionUuid never pairs a new token with the old uuid.
        signedInUuid = account[0];
        sessionToken = token;
        // Cleared so that after a later 401 the next tick signs in at once.
        nextAuth = 0;
        BravoVan.LOGGER.info("Velo Network: signed in as {}", account[1]);
        PlusAccess.refresh();
        // The wallet, for what we own; the heartbeat then tells others what we wear of it.
        StoreClient.refresh(true, VeloServerClient::syncSoon);
        SocialClient.start();
    }

    /** The online list into the registry and the listeners; then the offline players asked about. */
    static void poll() {
        try {
            JsonObject online = get("/v1/online");
            JsonArray users = online.getAsJsonArray("users");
            Map<String, VeloUserRegistry.Entry> entries = new HashMap<>();
            for (JsonElement el : users) {
                JsonObject u = el.getAsJsonObject();
                String uuid = string(u, "uuid");
                VeloUserRegistry.Entry entry = entry(u);
                // Entries without a uuid or username are skipped.
                if (uuid == null || entry == null) continue;
                uuid = uuid.replace("-", "").toLowerCase(Locale.ROOT);
                entries.put(uuid, entry);
            }
            // Replaces the whole online set; a failed poll throws before this, so the last list
            // stays.
            VeloUserRegistry.replaceAll(entries);
            for (Consumer<JsonArray> listener : ONLINE_LISTENERS) {
                try {
                    listener.accept(users);
                } catch (RuntimeException e) {
                    BravoVan.LOGGER.debug("Online listener failed", e);
                }
            }
            // At most 50 uuids per lookup.
            List<String> wanted = VeloUserRegistry.takeWanted(50);
            if (!wanted.isEmpty()) {
                JsonObject ask = new JsonObject();
                JsonArray uuids = new JsonArray();
                wanted.forEach(uuids::add);
                ask.add("uuids", uuids);
                Map<String, VeloUserRegistry.Entry> found = new HashMap<>();
                for (JsonElement el : post("/v1/users/lookup", ask, 10).getAsJsonArray("users")) {
                    JsonObject u = el.getAsJsonObject();
                    VeloUserRegistry.Entry entry = entry(u);
                    if (entry != null && string(u, "uuid") != null)
                        found.put(string(u, "uuid").replace("-", "").toLowerCase(Locale.ROOT), entry);
                }
                VeloUserRegistry.putOffline(wanted, found);
            }
        } catch (Exception e) {
            // Keep what we knew rather than flashing everyone off.
            BravoVan.LOGGER.debug("Velo Network online poll failed", e);
        }
    }

    private static VeloUserRegistry.Entry entry(JsonObject u) {
        String name = string(u, "username");
        if (name == null) return null;
        return new VeloUserRegistry.Entry(name, string(u, "capeId"), string(u, "wingsId"), string(u, "auraId"),
                bool(u, "plus"), string(u, "nameStyle"), string(u, "wear"), bool(u, "og"));
    }

    /** Carries the HTTP status so callers can tell the server being down (5xx) from a refusal. */
    public static final class HttpStatusException extends IOException {
        public final int status;

        public HttpStatusException(int status, String body) {
            super("HTTP " + status + ": " + body);
            this.status = status;
        }
    }

    static JsonObject get(String path) throws Exception {
        // A 10-second timeout for every GET.
        return send(HttpRequest.newBuilder(URI.create(serverBaseUrl() + path)).GET(), 10);
    }

    static JsonObject post(String path, JsonObject body, int timeoutSeconds) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(serverBaseUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), timeoutSeconds);
    }

    private static JsonObject send(HttpRequest.Builder builder, int timeoutSeconds) throws Exception {
        builder.header("Accept", "application/json").timeout(Duration.ofSeconds(timeoutSeconds));
        String token = sessionToken;
        // The bearer token goes with every request once signed in, sign-in calls included.
        if (token != null) builder.header("Authorization", "Bearer " + token);
        HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2) {
            throw new HttpStatusException(resp.statusCode(), resp.body());
        }
        // A blank body gives an empty object; a body that isn't a JSON object throws.
        return resp.body().isBlank() ? new JsonObject() : JsonParser.parseString(resp.body()).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        // Unlike string, this needs a non-null object.
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
