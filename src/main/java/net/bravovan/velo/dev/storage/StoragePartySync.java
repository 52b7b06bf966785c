package net.bravovan.velo.dev.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.client.network.SocialClient;

/**
 * Party storage sync. While you're in a party on a server that storage memory
 * watches, your seen world is uploaded (as a gzipped blob) to the backend and
 * every party member on the same server/world has theirs merged into yours, so
 * each of you can see chests and traders the others found.
 *
 * Sharing only runs while storage memory and its "Party sync" option are on
 * and you are in a party.
 *
 * Uploads are conservative: only when something actually changed (memory version
 * or the held inventory), at most every few seconds, and a slow heartbeat keeps
 * your entry fresh for teammates who joined late.
 */
public final class StoragePartySync {

    /** One party member's shared world. */
    public record Share(String uuid, String name, String server, String world,
                        long at, StorageStore.World data, List<StorageStore.Item> inventory) {}

    /** Wire envelope: the sender's world plus an inventory snapshot. */
    private static final class Payload {
        /**
         * Written into the payload JSON, but decodeAll never reads it back, so receivers ignore
         * it.
         */
        int v = 1;
        StorageStore.World world;
        List<StorageStore.Item> inventory;
    }

    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /**
     * Timing in milliseconds. Teammate shares are fetched at most once per POLL_MS and our own
     * upload waits UPLOAD_GAP_MS. A refresh upload still goes out after HEARTBEAT_MS (10 minutes)
     * with nothing changed.
     */
    private static final long POLL_MS = 5_000L;
    private static final long UPLOAD_GAP_MS = 8_000L;
    private static final long HEARTBEAT_MS = 10 * 60_000L;

    /**
     * Keyed by teammate uuid. Concurrent map because sharesFor and sharingCount may be called from
     * threads other than the tick.
     */
    private static final Map<String, Share> SHARES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Server timestamp of the last applied poll. Passed to partyStorageShares so the backend can
     * send only newer entries. Reset to 0 when sharing stops, so the next poll fetches everything
     * again.
     */
    private static long since;
    private static long nextPoll;
    private static long nextUpload;
    private static long lastUpload;
    /**
     * -1 never matches a real store version, so the first tick after a reset always counts as
     * changed and uploads.
     */
    private static int uploadedVersion = -1;
    private static int uploadedInventory;
    /**
     * polling and uploading keep at most one request of each kind in flight. Both are cleared on
     * the client thread when the future completes.
     */
    private static boolean polling;
    private static boolean uploading;
    private static String sharedServer;
    private static int version;

    private StoragePartySync() {}

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /** Active: the memory is on, party sync is on, and you're in a party. */
    public static boolean running() {
        // Read every tick. If any of the three turns false, the else branch of tick stops sharing
        // and clears received shares.
        return StorageMemoryModule.active() && StorageMemoryModule.partySync() && SocialClient.inParty();
    }

    /** Only multiplayer (mp:) and realm (realm:) worlds are shared, never singleplayer. */
    private static boolean shareable(String serverKey) {
        return serverKey != null && (serverKey.startsWith("mp:") || serverKey.startsWith("realm:"));
    }

    /** Team-shared worlds (other members) for one server key + world key. */
    public static List<Share> sharesFor(String serverKey, String worldKey) {
        List<Share> list = new ArrayList<>();
        if (!running() || serverKey == null || worldKey == null) return list;
        for (Share share : SHARES.values()) {
            if (serverKey.equals(share.server()) && worldKey.equals(share.world())) list.add(share);
        }
        return list;
    }

    /** Bumps whenever the set of shared worlds changes. */
    public static int version() { return version; }

    /** Teammates whose worlds are shared right now. */
    public static int sharingCount() { return running() ? SHARES.size() : 0; }

    /**
     * Runs on END_CLIENT_TICK, so it must stay cheap. Network work is handed to futures, and their
     * results are posted back with Minecraft.execute.
     */
    private static void tick() {
        long now = System.currentTimeMillis();
        String serverKey = StorageStore.currentServerKey();
        if (running() && shareable(serverKey)) {
            if (now >= nextPoll && !polling) {
                // nextPoll is set before poll() starts, so a slow response cannot cause a burst of
                // requests once it returns.
                nextPoll = now + POLL_MS;
                poll();
            }
            StorageStore.World world = StorageStore.current();
            if (world != null && !uploading && now >= nextUpload) {
                List<StorageStore.Item> inventory = StorageCapture.inventory();
                // The hash of the serialized inventory is the only change check for items. Two
                // different inventories with the same hash would skip an upload until the next
                // heartbeat or store change.
                int inventoryHash = GSON.toJson(inventory).hashCode();
                boolean changed = StorageStore.version() != uploadedVersion
                        || inventoryHash != uploadedInventory
                        || !serverKey.equals(sharedServer);
                if (changed || now - lastUpload >= HEARTBEAT_MS) {
                    upload(serverKey, StorageStore.currentWorldKey(), world, inventory, inventoryHash);
                }
            }
        } else {
            // Also reached while still running but on a singleplayer or unshareable server. In
            // that case only our own share is withdrawn, and received shares are kept.
            if (sharedServer != null) {
                SocialClient.partyStorageShare(sharedServer, null, null); // stop sharing
                sharedServer = null;
                uploadedVersion = -1;
            }
            if (!running() && !SHARES.isEmpty()) {
                SHARES.clear();
                version++;
            }
            if (!running()) since = 0;
        }
    }

    private static void upload(String serverKey, String worldKey, StorageStore.World world,
                               List<StorageStore.Item> inventory, int inventoryHash) {
        uploading = true;
        // Set before the async work, so tick cannot start a second upload while this one is
        // pending.
        nextUpload = System.currentTimeMillis() + UPLOAD_GAP_MS;
        Payload payload = new Payload();
        payload.world = world;
        payload.inventory = inventory;
        String json = GSON.toJson(payload);
        // Captured now rather than at completion, so an edit made during the upload still differs
        // from uploadedVersion and is sent next time.
        int version = StorageStore.version();
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> encode(json))
                .thenCompose(data -> SocialClient.partyStorageShare(serverKey, worldKey, data))
                .whenComplete((error, throwable) -> net.minecraft.class_310.method_1551().execute(() -> {
                    uploading = false;
                    if (throwable == null && error == null) {
                        // Only mark sent on success, so a failed upload is retried.
                        uploadedVersion = version;
                        uploadedInventory = inventoryHash;
                        sharedServer = serverKey;
                        lastUpload = System.currentTimeMillis();
                    } else {
                        // After a failure the next attempt waits 60 s instead of UPLOAD_GAP_MS.
                        // The sent markers are untouched, so the change is still pending.
                        nextUpload = System.currentTimeMillis() + 60_000; // back off, try again later
                    }
                }));
    }

    private static void poll() {
        polling = true;
        SocialClient.partyStorageShares(since)
                .thenApply(StoragePartySync::decodeAll)
                .whenComplete((result, throwable) -> net.minecraft.class_310.method_1551().execute(() -> {
                    polling = false;
                    // A failed or malformed poll changes nothing, and since stays the same, so the
                    // same window is asked for again.
                    if (result == null || throwable != null) return;
                    apply(result);
                }));
    }

    /** Decodes a whole polled batch; entries that fail to decode are skipped. */
    private static Polled decodeAll(com.google.gson.JsonObject response) {
        // A null return makes poll skip apply, so SHARES is not wiped by a bad response.
        if (response == null || !response.has("shares")) return null; // null = failed
        List<Share> shares = new ArrayList<>();
        java.util.Set<String> present = new java.util.HashSet<>();
        for (com.google.gson.JsonElement element : response.getAsJsonArray("shares")) {
            com.google.gson.JsonObject o = element.getAsJsonObject();
            String uuid = string(o, "uuid");
            if (uuid == null) continue;
            // Recorded before the data check, so a member whose data is missing or fails to decode
            // is still treated as present. Their previous share is kept instead of being dropped.
            present.add(uuid);
            String data = string(o, "data");
            if (data == null) continue;
            try {
                Payload payload = GSON.fromJson(decode(data), Payload.class);
                if (payload == null || payload.world == null) continue;
                sanitize(payload.world);
                shares.add(new Share(uuid, string(o, "name"), string(o, "server"),
                        string(o, "world"), o.get("at").getAsLong(), payload.world,
                        payload.inventory == null ? List.of() : payload.inventory));
            } catch (Exception ignored) {}
        }
        long now = response.has("now") ? response.get("now").getAsLong() : 0;
        return new Polled(now, shares, present);
    }

    private record Polled(long now, List<Share> shares, java.util.Set<String> present) {}

    private static void apply(Polled polled) {
        // Uses the server's clock, not ours. Becomes 0 if the response has no "now", which makes
        // the next poll a full fetch.
        since = polled.now();
        // Drop shares that are no longer present.
        int before = SHARES.size();
        SHARES.keySet().retainAll(polled.present());
        // version is bumped on any received share, even an identical one, so readers of version()
        // may refresh more often than the data changes.
        if (SHARES.size() != before || !polled.shares().isEmpty()) version++;
        boolean changed = false;
        for (Share share : polled.shares()) {
            // The received World object is kept in SHARES and also merged into ours. The
            // containers and traders that merge places in our world are those same objects.
            SHARES.put(share.uuid(), share);
            changed |= merge(share);
        }
        if (changed) StorageStore.markDirty(StorageStore.currentServerKey());
    }

    /** Merges a teammate's world into yours (same server+world); true if anything changed. */
    private static boolean merge(Share share) {
        // Only the server we are on is merged. Shares for other servers stay in SHARES but never
        // touch the stored data.
        if (share.server() == null || share.world() == null
                || !share.server().equals(StorageStore.currentServerKey())) return false;
        StorageStore.Server server = StorageStore.server(share.server());
        StorageStore.World mine = server.worlds.get(share.world());
        StorageStore.World theirs = share.data();
        boolean changed = false;
        if (mine == null) {
            mine = new StorageStore.World();
            mine.firstSeen = System.currentTimeMillis();
            mine.lastSeen = mine.firstSeen;
            // Example: a teammate named Alex with world name "Base" gives "Base (Alex)", or
            // "Alex's world" when the name is null.
            mine.name = theirs.name != null ? theirs.name + " (" + share.name() + ")"
                    : share.name() + "'s world";
            server.worlds.put(share.world(), mine);
            changed = true;
        }
        // Removals travel too: a tombstone newer than our copy means the team
        // emptied/evicted that container, so drop ours.
        for (Map.Entry<String, Long> gone : theirs.gone.entrySet()) {
            StorageStore.Container have = mine.containers.get(gone.getKey());
            // Compares tombstone time with the container's time field. A container seen again at
            // or after the removal time survives.
            if (have != null && gone.getValue() > have.time) {
                mine.containers.remove(gone.getKey());
                changed = true;
            }
            Long known = mine.gone.get(gone.getKey());
            // Tombstones are kept at the newest removal time of either side, so they keep
            // travelling to other teammates.
            if (known == null || known < gone.getValue()) mine.gone.put(gone.getKey(), gone.getValue());
        }
        for (Map.Entry<String, StorageStore.Container> entry : theirs.containers.entrySet()) {
            StorageStore.Container their = entry.getValue();
            Long gone = mine.gone.get(entry.getKey());
            // An equal timestamp counts as removed, so a tie goes to the tombstone.
            if (gone != null && gone >= their.time) continue; // we saw it removed first
            StorageStore.Container have = mine.containers.get(entry.getKey());
            if (have == null || their.time > have.time) {
                if (their.by == null) their.by = share.name();
                mine.containers.put(entry.getKey(), their);
                // A newer sighting overrides our tombstone, so the container is no longer treated
                // as removed.
                mine.gone.remove(entry.getKey());
                changed = true;
            }
        }
        for (Map.Entry<String, StorageStore.Trader> entry : theirs.traders.entrySet()) {
            StorageStore.Trader their = entry.getValue();
            StorageStore.Trader have = mine.traders.get(entry.getKey());
            if (have == null || their.time > have.time) {
                if (their.by == null) their.by = share.name();
                mine.traders.put(entry.getKey(), their);
                changed = true;
            }
        }
        // Stations carry no timestamp. The first copy seen wins and is never replaced.
        for (Map.Entry<String, StorageStore.Station> entry : theirs.stations.entrySet()) {
            if (!mine.stations.containsKey(entry.getKey())) {
                mine.stations.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /** Fills in missing maps and drops incomplete entries from a received world. */
    private static void sanitize(StorageStore.World world) {
        if (world.containers == null) world.containers = new java.util.LinkedHashMap<>();
        if (world.traders == null) world.traders = new java.util.LinkedHashMap<>();
        if (world.stations == null) world.stations = new java.util.LinkedHashMap<>();
        if (world.gone == null) world.gone = new java.util.LinkedHashMap<>();
        // Runs on untrusted received data before merge, so merge and the UI can dereference dim,
        // items, offers, uuid and block without null checks.
        world.containers.values().removeIf(c -> c == null || c.dim == null || c.items == null);
        world.traders.values().removeIf(t -> t == null || t.dim == null || t.offers == null || t.uuid == null);
        world.stations.values().removeIf(s -> s == null || s.dim == null || s.block == null);
        world.gone.values().removeIf(t -> t == null);
    }

    private static String string(com.google.gson.JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String encode(String json) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(bytes)) {
                gzip.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String decode(String data) throws Exception {
        try (java.util.zip.GZIPInputStream gzip = new java.util.zip.GZIPInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data)))) {
            // Caps the decompressed size at 32 MiB, so a small compressed blob cannot expand
            // without limit. Anything past the cap is cut off, and the resulting JSON then fails
            // to parse.
            byte[] out = gzip.readNBytes(32 * 1024 * 1024);
            return new String(out, java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
