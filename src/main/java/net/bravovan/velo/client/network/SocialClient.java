/*
 * Wraps the Velo server's social HTTP API around a single request method that signs each call with
 * the session token and never completes exceptionally; apiGet, apiPost and errorOf adapt its Reply
 * for callers. A daemon thread launched by start fetches the state and then long-polls the event
 * endpoint with an after cursor, handing each event to dispatch, which shows toasts and calls the
 * listeners. The cached State is replaced as a whole by refresh and cleared when the loop ends, so
 * readers do one volatile read and work on that snapshot.
 */
package net.bravovan.velo.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.social.NotificationOverlay;

/**
 * Friends, messages, the party, reports and the staff tools on the Velo server, plus its event
 * channel: a long poll of {@code /v1/events} while signed in. Events go to the event listeners;
 * party events ({@code party_*}) also go to the party listeners. The friends/party state is
 * fetched after sign-in, every 30 seconds and whenever an event says it changed.
 */
@Environment(EnvType.CLIENT)
public final class SocialClient {
    private SocialClient() {}

    /**
     * Copy-on-write lists let the loop thread iterate the listeners while other threads add to
     * them, without any locking.
     */
    private static final Collection<BiConsumer<String, JsonObject>> EVENT_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Collection<BiConsumer<String, JsonObject>> PARTY_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * This age limit is checked only after a poll returns, so with polls waiting up to 25 seconds
     * the real gap can exceed it by up to one poll.
     */
    private static final long REFRESH_MILLIS = 30_000L;

    /**
     * Only ever replaced, never changed in place; it is null before the first good reply, after a
     * 401 from refresh, and once the loop ends.
     */
    private static volatile State state;
    /**
     * Guards start so that only one loop thread runs; the loop clears it in its finally block,
     * which lets a later start launch a new thread.
     */
    private static volatile boolean running;
    /**
     * Set when refresh begins, not when it completes, so a slow state request still counts against
     * the 30-second window.
     */
    private static volatile long lastRefresh;

    /** A friend as the state lists them. */
    @Environment(EnvType.CLIENT)
    public static final class Friend {
        public final String uuid;
        public final String username;
        public final boolean online;
        public final int unread;

        Friend(JsonObject o) {
            uuid = str(o, "uuid");
            username = str(o, "username");
            // A missing online field reads as offline, and a missing unread field reads as 0.
            online = o.has("online") && o.get("online").getAsBoolean();
            unread = o.has("unread") ? o.get("unread").getAsInt() : 0;
        }
    }

    /** The last friends/party state from the server. */
    @Environment(EnvType.CLIENT)
    public static final class State {
        public final List<Friend> friends = new ArrayList<>();
        public final List<Friend> incoming = new ArrayList<>();
        public final JsonObject party;
        public final String staff;

        State(JsonObject o) {
            add(friends, o, "friends");
            add(incoming, o, "incoming");
            // Party and me are used only when they are JSON objects; otherwise party is null, and
            // the empty me object leaves staff null.
            party = o.has("party") && o.get("party").isJsonObject() ? o.getAsJsonObject("party") : null;
            JsonObject me = o.has("me") && o.get("me").isJsonObject() ? o.getAsJsonObject("me") : new JsonObject();
            staff = str(me, "staff");
        }

        private static void add(List<Friend> into, JsonObject o, String key) {
            if (o.has(key) && o.get(key).isJsonArray())
                for (JsonElement e : o.getAsJsonArray(key)) into.add(new Friend(e.getAsJsonObject()));
        }
    }

    /** One answer: a 2xx with its JSON, or the server's error text. */
    @Environment(EnvType.CLIENT)
    public record Reply(int status, JsonObject json, String error) {
        public boolean ok() {
            // Integer division groups statuses by hundreds, so 204 counts as ok, while 0 (server
            // unreachable) and 401 do not.
            return status / 100 == 2;
        }
    }

    // ---- state ----

    /** The last state, or null before the first one arrived (or while signed out). */
    public static State snapshot() {
        return state;
    }

    public static Collection<Friend> friends() {
        State s = state;
        // Returns the snapshot's own list; with no state it returns an empty immutable list.
        return s == null ? List.of() : s.friends;
    }

    public static int totalUnread() {
        int n = 0;
        for (Friend f : friends()) n += f.unread;
        return n;
    }

    /** Our party {id, leader, members[{uuid,name,leader,online}], voice?}, or null. */
    public static JsonObject party() {
        State s = state;
        return s == null ? null : s.party;
    }

    /** In a party with at least one other member. */
    public static boolean inParty() {
        JsonObject party = party();
        // A solo party has one member, so more than one means someone else is in it; a party with
        // no members field counts as not in a party.
        return party != null && party.has("members") && party.getAsJsonArray("members").size() > 1;
    }

    /** In a party, even one of our own. */
    public static boolean inPartyOrSolo() {
        return party() != null;
    }

    public static boolean isPartyLeader() {
        JsonObject party = party();
        String me = myUuidPublic();
        // Compares our session UUID with the party's leader field; the result is false when either
        // of them is absent.
        return party != null && me != null && me.equals(str(party, "leader"));
    }

    public static String myUuidPublic() {
        return VeloServerClient.sessionUuid();
    }

    /** "mod", "admin", or null for everyone else. */
    public static String staffLevel() {
        State s = state;
        return s == null ? null : s.staff;
    }

    /** Non-null for members of the staff team. */
    public static String staffTeam() {
        return staffLevel();
    }

    public static void addEventListener(BiConsumer<String, JsonObject> listener) {
        EVENT_LISTENERS.add(listener);
    }

    public static void addPartyListener(BiConsumer<String, JsonObject> listener) {
        PARTY_LISTENERS.add(listener);
    }

    // ---- requests ----

    /** GET when body is null, else POST; never fails, the reply says what went wrong. */
    public static CompletableFuture<Reply> request(String path, JsonObject body) {
        String base = VeloServerClient.serverBaseUrl();
        String token = VeloServerClient.sessionToken();
        // A missing base URL or token gives an already completed 401 reply, which refresh treats
        // as signed out and the loop treats as its end.
        if (base == null || token == null) {
            return CompletableFuture.completedFuture(new Reply(401, null, "You're not signed in to Velo Network"));
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(path.startsWith("/v1/events") ? 25 + 15 : 15))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token);
        // Any non-null body, even an empty one, makes the request a POST; apiPost relies on this
        // by sending an empty object in place of null.
        if (body != null) {
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return VeloServerClient.HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(SocialClient::reply)
                .exceptionally(e -> new Reply(0, null, "Couldn't reach the Velo server"));
    }

    private static Reply reply(HttpResponse<String> resp) {
        JsonObject json = null;
        try {
            // A blank body counts as an empty object; text that does not parse, or JSON that is
            // not an object such as an array, leaves json null.
            JsonElement parsed = resp.body().isBlank() ? new JsonObject() : JsonParser.parseString(resp.body());
            json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            // not JSON
        }
        boolean ok = resp.statusCode() / 100 == 2;
        // The error text takes the server's error field when there is one, otherwise it names the
        // status, for example Request failed (HTTP 503).
        String error = ok ? null : json != null && json.has("error") ? json.get("error").getAsString()
                : "Request failed (HTTP " + resp.statusCode() + ")";
        // A 2xx with no usable object still gets an empty JsonObject, so callers of an ok reply
        // get a non-null json.
        return new Reply(resp.statusCode(), ok && json == null ? new JsonObject() : json, error);
    }

    /** The JSON of a GET; completes exceptionally with the server's error text. */
    public static CompletableFuture<JsonObject> apiGet(String path) {
        return json(request(path, null));
    }

    public static CompletableFuture<JsonObject> apiPost(String path, JsonObject body) {
        return json(request(path, body == null ? new JsonObject() : body));
    }

    private static CompletableFuture<JsonObject> json(CompletableFuture<Reply> reply) {
        // A non-2xx reply, including status 0, becomes a failed future whose IOException carries
        // the reply's error text.
        return reply.thenCompose(r -> r.ok() ? CompletableFuture.completedFuture(r.json())
                : CompletableFuture.failedFuture(new IOException(r.error())));
    }

    /** Completes with null on success, else the error text. */
    private static CompletableFuture<String> errorOf(String path, JsonObject body) {
        return request(path, body).thenApply(r -> {
            // Every successful action starts a state fetch, so the friend list and party catch up
            // without waiting for an event.
            if (r.ok()) refreshSoon();
            return r.ok() ? null : r.error();
        });
    }

    public static CompletableFuture<String> sendMessage(String uuid, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("to", uuid);
        body.addProperty("text", text);
        return errorOf("/v1/messages/send", body);
    }

    public static CompletableFuture<String> partyChat(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return errorOf("/v1/party/chat", body);
    }

    /** Shares our storage for a server (and world); a null payload stops sharing. */
    public static CompletableFuture<String> partyStorageShare(String server, String world, String data) {
        JsonObject body = new JsonObject();
        body.addProperty("server", server);
        // World and data are left out of the body when null, rather than sent as JSON null.
        if (world != null) body.addProperty("world", world);
        if (data != null) body.addProperty("data", data);
        return errorOf("/v1/party/storage", body);
    }

    /** {shares[{uuid,name,server,world,at,data?}], now}; data only for shares newer than since. */
    public static CompletableFuture<JsonObject> partyStorageShares(long since) {
        return apiGet("/v1/party/storage?since=" + since);
    }

    public static CompletableFuture<List<JsonObject>> partyPositions() {
        return apiGet("/v1/party/positions").thenApply(json -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("positions")) out.add(e.getAsJsonObject());
            return out;
        });
    }

    /** Our position for the party map; null stops sharing it. */
    public static CompletableFuture<String> partyPosition(Map<String, Object> position) {
        // A null map becomes an empty JSON object, so the call is still sent as a POST with an
        // empty body.
        return errorOf("/v1/party/position", toJson(position));
    }

    public static CompletableFuture<String> partyPing(Map<String, Object> ping) {
        return errorOf("/v1/party/ping", toJson(ping));
    }

    public static CompletableFuture<String> partyFollow(String address, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("server", address);
        body.addProperty("serverName", name);
        return errorOf("/v1/party/follow", body);
    }

    public static CompletableFuture<String> partyVoice(String name, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("password", password);
        return errorOf("/v1/party/voice", body);
    }

    public static CompletableFuture<String> partyRespond(String partyId, boolean accept) {
        JsonObject body = new JsonObject();
        body.addProperty("party", partyId);
        body.addProperty("accept", accept);
        return errorOf("/v1/party/respond", body);
    }

    /** Reports a player from a DM or party context, optionally with the conversation attached. */
    public static CompletableFuture<Reply> reportPlayer(String uuid, String category, String reason,
                                                        String context, boolean attach) {
        JsonObject body = new JsonObject();
        body.addProperty("target", uuid);
        body.addProperty("category", category);
        body.addProperty("reason", reason);
        body.addProperty("context", context);
        body.addProperty("attach", attach);
        return request("/v1/reports/player", body);
    }

    public static CompletableFuture<Reply> reportClip(String id, String category, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("category", category);
        body.addProperty("reason", reason);
        return request("/v1/reports/clip", body);
    }

    public static CompletableFuture<Reply> reportWorld(String id, String reason, String details) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("reason", reason);
        body.addProperty("details", details);
        return request("/v1/reports/world", body);
    }

    private static JsonObject toJson(Map<String, Object> map) {
        JsonObject o = new JsonObject();
        if (map != null) map.forEach((k, v) -> {
            // Numbers and booleans keep their JSON types, any other non-null value is sent as its
            // toString text, and null entries are dropped.
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        });
        return o;
    }

    // ---- state refresh and events ----

    /** Fetches the state now; completes with it (null while signed out). */
    public static CompletableFuture<State> refresh() {
        lastRefresh = System.currentTimeMillis();
        return request("/v1/social/state", null).thenApply(r -> {
            // A failure other than 401 keeps the previous state, so a brief outage does not empty
            // the friend list.
            if (r.ok() && r.json() != null) state = new State(r.json());
            else if (r.status() == 401) state = null;
            return state;
        });
    }

    private static void refreshSoon() {
        refresh();
    }

    /** Starts the event loop after sign-in; it ends by itself once signed out. */
    static synchronized void start() {
        if (running) return;
        running = true;
        Thread t = new Thread(SocialClient::loop, "velo-social");
        // Daemon, so the poll thread does not keep the JVM running on exit.
        t.setDaemon(true);
        t.start();
    }

    private static void loop() {
        // The server's event cursor: 0 asks for events from the start, and each reply's last field
        // moves it forward so no event is delivered twice.
        long after = 0;
        try {
            // The state is fetched and waited for before the first poll begins.
            refresh().join();
            // The loop ends when the token is gone between polls, or when a poll returns 401.
            while (VeloServerClient.sessionToken() != null) {
                Reply r = request("/v1/events?after=" + after + "&wait=25", null).join();
                if (!r.ok()) {
                    if (r.status() == 401) break;
                    // Other failures, status 0 included, wait 5 seconds before the next poll; an
                    // interrupt during this sleep ends the loop through the InterruptedException
                    // handler.
                    Thread.sleep(5_000);
                    continue;
                }
                boolean changed = false;
                for (JsonElement e : r.json().getAsJsonArray("events")) {
                    JsonObject event = e.getAsJsonObject();
                    String type = str(event, "type");
                    JsonObject data = event.has("data") && event.get("data").isJsonObject()
                            ? event.getAsJsonObject("data") : new JsonObject();
                    changed |= dispatch(type, data);
                }
                // If a reply has no last field, the old cursor is kept.
                after = r.json().has("last") ? r.json().get("last").getAsLong() : after;
                // A single refresh covers every change in the batch, and it also runs when more
                // than 30 seconds have passed since the last one began.
                if (changed || System.currentTimeMillis() - lastRefresh > REFRESH_MILLIS) refresh().join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            BravoVan.LOGGER.warn("Velo social events stopped: {}", e.toString());
        } finally {
            // However the loop ends, the cached state is dropped and running is cleared, so
            // snapshot returns null and start can run the loop again.
            state = null;
            running = false;
        }
    }

    /** Hands one event to the listeners; true when the friends/party state changed with it. */
    private static boolean dispatch(String type, JsonObject data) {
        // An event with no type reaches no listener and causes no refresh.
        if (type == null) return false;
        if ("message".equals(type)) {
            NotificationOverlay.show(new NotificationOverlay.Toast(str(data, "from"), str(data, "fromName"),
                    str(data, "fromName"), str(data, "text"), 6000, null, null, null));
        } else if ("friend_request".equals(type)) {
            String uuid = str(data, "uuid");
            // Keying the toast on friend: plus the uuid makes a repeated request replace the
            // earlier toast; its two buttons accept or decline through errorOf, which also
            // refreshes the state on success.
            NotificationOverlay.replaceKeyed("friend:" + uuid, new NotificationOverlay.Toast(uuid, str(data, "username"),
                    str(data, "username") + " wants to be friends", "Accept to chat and party up", 30000, null,
                    () -> errorOf("/v1/friends/accept", uuidBody(uuid)),
                    () -> errorOf("/v1/friends/decline", uuidBody(uuid))).labels("Accept", "Decline"));
        }
        for (BiConsumer<String, JsonObject> l : EVENT_LISTENERS) call(l, type, data);
        if (type.startsWith("party_")) for (BiConsumer<String, JsonObject> l : PARTY_LISTENERS) call(l, type, data);
        // True makes the loop refresh the state; other party_ events reach the party listeners
        // without a refresh.
        return type.startsWith("friend_") || "message".equals(type) || "party_update".equals(type)
                || "party_follow".equals(type);
    }

    private static void call(BiConsumer<String, JsonObject> listener, String type, JsonObject data) {
        // Each listener is wrapped on its own, so one that throws stops neither the others nor the
        // loop; the failure is logged at debug level only.
        try {
            listener.accept(type, data);
        } catch (RuntimeException e) {
            BravoVan.LOGGER.debug("Social event listener failed on {}", type, e);
        }
    }

    private static JsonObject uuidBody(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return body;
    }

    private static String str(JsonObject o, String key) {
        // A missing key and a JSON null both give null; other primitives, such as numbers, come
        // back as their string form.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
