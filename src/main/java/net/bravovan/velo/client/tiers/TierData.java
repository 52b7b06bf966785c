/*
 * Keeps a client-side cache of per-player tier data fetched from the configured server. get
 * returns whatever is cached, even when stale, and queues the UUID when its entry is missing or
 * older than fifteen minutes, unless it was sent within the last four seconds. tick, called
 * repeatedly, sends up to 40 queued UUIDs at most every 500 ms, with one request in flight at a
 * time. read stores each reply with a timestamp and bumps generation when it stored any player, so
 * callers can compare generations to notice new data.
 */
package net.bravovan.velo.client.tiers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bravovan.velo.client.network.VeloNetworkConfig;
import net.bravovan.velo.client.network.VeloServerClient;

public final class TierData {

    /**
     * score folds tier and the high flag into one sortable number: tier 1 high gives 1, tier 2
     * high gives 3, tier 2 not high gives 4. Ascending order therefore puts lower tiers first, and
     * high before not high within a tier.
     */
    public record Tier(String mode, int tier, boolean high, boolean retired, int peak, boolean peakHigh) {
        public int score() {
            return tier * 2 - (high ? 1 : 0);
        }
    }

    public record Player(Map<String, Tier> pvptiers, Map<String, Tier> subtiers) {
    }

    private record Known(Player player, long at) {
    }

    private static final long KEEP_MS = 15 * 60_000L;
    private static final long RETRY_MS = 4_000L;
    /**
     * KNOWN holds the last reply per player with its arrival time. ASKED holds when each UUID was
     * last sent, which throttles re-queuing in get. WANTED is the queue that tick drains.
     */
    private static final Map<UUID, Known> KNOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();
    private static final Set<UUID> WANTED = ConcurrentHashMap.newKeySet();
    private static volatile int generation;
    /**
     * busy is set when a batch is taken and cleared when the async request completes, or at once
     * when no server is configured, so tick never starts a second request.
     */
    private static volatile boolean busy;
    private static long lastSend;

    private TierData() {
    }

    public static int generation() {
        return generation;
    }

    public static Player get(UUID uuid) {
        Known k = KNOWN.get(uuid);
        long now = System.currentTimeMillis();
        if (k == null || now - k.at() > KEEP_MS) {
            Long asked = ASKED.get(uuid);
            if (asked == null || now - asked > RETRY_MS) WANTED.add(uuid);
        }
        return k == null ? null : k.player();
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        if (busy || WANTED.isEmpty() || now - lastSend < 500) return;
        List<UUID> batch = new ArrayList<>();
        for (UUID id : WANTED) {
            batch.add(id);
            if (batch.size() == 40) break;
        }
        // Taken UUIDs leave the queue and are stamped in ASKED before sending, so a failed or
        // unconfigured request is retried only when get asks for them again after RETRY_MS.
        batch.forEach(WANTED::remove);
        batch.forEach(pending -> ASKED.put(pending, now));
        lastSend = now;
        busy = true;
        StringBuilder q = new StringBuilder();
        for (UUID id : batch) {
            if (!q.isEmpty()) q.append(',');
            q.append(id.toString().replace("-", ""));
        }
        VeloNetworkConfig config = VeloNetworkConfig.load();
        if (!config.isConfigured()) {
            busy = false;
            return;
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.normalizedUrl() + "/v1/tiers?uuids=" + q))
                .timeout(Duration.ofSeconds(10)).GET().build();
        VeloServerClient.HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((r, error) -> {
            try {
                // Transport errors and non-200 replies are dropped and parse exceptions from read
                // are swallowed; finally clears busy in every case.
                if (error == null && r.statusCode() == 200) read(r.body());
            } catch (RuntimeException ignored) {
            } finally {
                busy = false;
            }
        });
    }

    private static void read(String body) {
        JsonObject players = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("players");
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            String s = e.getKey();
            // Keys that are not 32 characters are skipped. The rest are re-hyphenated into the
            // 8-4-4-4-12 form that UUID.fromString accepts.
            if (s.length() != 32) continue;
            UUID id = UUID.fromString(s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-"
                    + s.substring(16, 20) + "-" + s.substring(20));
            JsonObject o = e.getValue().getAsJsonObject();
            KNOWN.put(id, new Known(new Player(modes(o.get("pvptiers")), modes(o.get("subtiers"))), now));
            changed = true;
        }
        if (changed) generation++;
    }

    private static Map<String, Tier> modes(JsonElement el) {
        Map<String, Tier> out = new LinkedHashMap<>();
        // A missing or non-object element, or one without modes, yields an empty map; the
        // LinkedHashMap otherwise keeps the JSON's mode order.
        if (el == null || !el.isJsonObject() || !el.getAsJsonObject().has("modes")) return out;
        for (Map.Entry<String, JsonElement> m : el.getAsJsonObject().getAsJsonObject("modes").entrySet()) {
            JsonObject t = m.getValue().getAsJsonObject();
            // t and h must be present. r defaults to false, pt to the current tier and ph to the
            // current h, so a mode with no peak data reports itself as its own peak.
            int tier = t.get("t").getAsInt();
            out.put(m.getKey(), new Tier(m.getKey(), tier, t.get("h").getAsBoolean(),
                    t.has("r") && t.get("r").getAsBoolean(), t.has("pt") ? t.get("pt").getAsInt() : tier,
                    t.has("ph") ? t.get("ph").getAsBoolean() : t.get("h").getAsBoolean()));
        }
        return out;
    }
}
