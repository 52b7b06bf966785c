/*
 * Tests the storage memory module against the game fixture. The first test builds a chest by hand:
 * it registers the block and a diamond item, places the block and a 27-slot block entity in a
 * loaded chunk, and fires the use-block event. It then opens a container screen with 12 diamonds
 * in slot 5, ticks, and queries a StorageIndex. The second test forms a two-person party on the
 * backend, posts back this client's uploaded share as the mate, and checks the index lists the
 * mate as an owner. The third test checks that a server file that cannot be parsed survives a
 * save.
 */
package net.bravovan.velo.dev.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.network.VeloNet;
import net.bravovan.velo.module.ModuleRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

/** Opening a chest records its items for this server; the search finds them and the chest. */
class StorageMemoryTest {
    /** A chest's block entity: a 27-slot inventory. */
    static final class Chest extends class_2586 implements class_1263 {
        /**
         * 27 slots, matching the 27 slots the test's screen handler gets.
         */
        @Override public int method_5439() { return 27; }
    }

    static {
        // Registers the diamond item under its id; putIfAbsent keeps any earlier registration in
        // the same JVM.
        class_7923.field_41178.entries.putIfAbsent(class_2960.method_60656("diamond"), class_1802.field_8833);
    }

    @Test
    void anOpenedChestIsRememberedAndFoundBySearch() throws Exception {
        GameFixture.play("join server storage.example");
        ModuleRegistry.get("storage-memory").orElseThrow().setEnabled(true);
        class_310 mc = GameFixture.client();
        class_2248 chest = new class_2248();
        // The chest block is registered the same way, so the lookup below turns the id back into
        // this block.
        class_7923.field_41175.entries.putIfAbsent(class_2960.method_60656("chest"), chest);
        class_2338 pos = new class_2338(4, 64, 7);
        mc.field_1687.blocks.put(pos, class_7923.field_41175.method_63535(class_2960.method_60656("chest")).method_9564());
        mc.field_1687.blockEntities.put(pos, new Chest());
        // Marks chunk 0,0 loaded; position 4,64,7 lies in it because x and z are both under 16.
        mc.field_1687.loadedChunks.add(List.of(0, 0));
        // Fires the use-block event with a hit at pos, as a right click on the chest does, before
        // the container screen opens.
        UseBlockCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687, class_1268.field_5808,
                new class_3965(null, null, pos, false));

        class_1703 handler = new class_1703();
        // 27 slots laid out 18 pixels apart.
        for (int i = 0; i < 27; i++) handler.field_7761.add(new class_1735(i * 18, 0));
        handler.field_7761.get(5).stack = new class_1799(class_1802.field_8833, 12);
        mc.method_1507(new class_465<>(handler, class_2561.method_43471("container.chest")) { });
        // Three ticks with the screen open let the module read its slots.
        GameFixture.play("tick 3");
        mc.method_1507(null);

        StorageIndex index = new StorageIndex(StorageStore.current(), true, List.of());
        List<StorageIndex.Hit> hits = index.where("minecraft:diamond");
        assertEquals(1, hits.size());
        // The hit carries the count of 12 and, through the container, z 7 from pos.
        assertEquals(12, hits.get(0).item().c);
        assertEquals(StorageIndex.Where.CONTAINER, hits.get(0).where());
        assertEquals(7, hits.get(0).container().z);
        // A query of "diamond" returns totals keyed by the full id.
        assertEquals(12, index.totals("diamond").get("minecraft:diamond"));
        GameFixture.play("leave");
        // After leaving, the data is saved under storage-memory/ in a file named from the server
        // key with its colon turned into an underscore, so "mp:storage.example" becomes
        // mp_storage.example.json.
        String saved = Files.readString(VeloPaths.config().resolve("storage-memory/mp_storage.example.json"));
        assertTrue(saved.contains("minecraft:diamond"), saved);
    }

    @Test
    void partySyncSharesWhatAMateSeesThroughTheBackend() throws Exception {
        VeloNet.up();
        String token = VeloNet.other("eeeeeeee1111222233334444aaaabbbb", "Mate");
        // Creates a party as this client, invites the mate by id and accepts the invite with the
        // mate's token, so both are members before sync is turned on.
        assertTrue(SocialClient.request("/v1/party/create", new JsonObject()).join().ok());
        JsonObject invite = new JsonObject();
        invite.addProperty("uuid", "eeeeeeee1111222233334444aaaabbbb");
        JsonObject accept = new JsonObject();
        accept.addProperty("party", SocialClient.request("/v1/party/invite", invite).join().json().get("id").getAsString());
        accept.addProperty("accept", true);
        VeloNet.post("/v1/party/respond", accept, token);
        VeloNet.await(SocialClient::inParty, "party of two");
        ModuleRegistry.get("storage-memory").orElseThrow().setEnabled(true);
        StorageMemoryModule.setPartySync(true);
        GameFixture.play("join server party.example");
        // Puts 5 diamonds in inventory slot 0 so there is something to share.
        GameFixture.client().field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8833, 5));

        // Our share reaches the backend; the mate shares the same back for this server and world.
        JsonObject[] ours = {null};
        // Ticks until our upload shows up in the mate's poll; the assignment inside the condition
        // keeps the share it found.
        VeloNet.await(() -> { GameFixture.play("tick"); return (ours[0] = share(token)) != null; }, "our upload");
        // Posting our own share back under the mate's token gives a share from the mate for this
        // server and world.
        VeloNet.post("/v1/party/storage", ours[0], token);
        String world = StorageStore.currentWorldKey();
        // Ticks so the client polls the backend until a share for this server and world arrives.
        VeloNet.await(() -> { GameFixture.play("tick"); return !StoragePartySync.sharesFor("mp:party.example", world).isEmpty(); }, "mate's share");
        StorageIndex index = new StorageIndex(StorageStore.current(), true, StoragePartySync.sharesFor("mp:party.example", world));
        // Any diamond hit owned by Mate shows that the share reached the index.
        assertTrue(index.where("minecraft:diamond").stream().anyMatch(h -> "Mate".equals(h.owner())));

        StorageMemoryModule.setPartySync(false);
        GameFixture.play("leave");
        assertTrue(SocialClient.request("/v1/party/leave", new JsonObject()).join().ok());
    }

    @Test
    void aServerFileThatFailsToLoadIsNotLostWhenTheServerIsSaved() throws Exception {
        GameFixture.start();
        Path dir = VeloPaths.config().resolve("storage-memory");
        Files.createDirectories(dir);
        try (var files = Files.list(dir)) {
            // Removes files left by earlier runs whose names start with this key, so only this
            // run's content is checked.
            for (Path f : files.filter(f -> f.getFileName().toString().startsWith("mp_broken.example")).toList()) Files.delete(f);
        }
        // One field holds a word where a number belongs.
        String old = "{\"key\": \"mp:broken.example\", \"worlds\": {\"1f\": {\"name\": \"Main world\", \"firstSeen\": \"soon\"}}}";
        Files.writeString(dir.resolve("mp_broken.example.json"), old);
        // Loading the server reads the broken file; marking it dirty and flushing then forces a
        // save for that key.
        StorageStore.server("mp:broken.example");
        StorageStore.markDirty("mp:broken.example");
        StorageStore.flush(true);
        boolean kept = false;
        try (var files = Files.list(dir)) {
            // Passes if any file in the folder still holds the exact original text, whether in
            // place or under another name.
            for (Path f : files.toList()) kept |= Files.readString(f).equals(old);
        }
        assertTrue(kept);
    }

    /** What the backend holds from us, as the mate polls it; null until our data is there. */
    private static JsonObject share(String token) {
        // Asks the backend for all shares since 0 using the mate's bearer token and returns the
        // first entry that has data. Any failure, including a body that cannot be parsed, ends in
        // null, so the polling caller just tries again.
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(VeloNet.server.url()
                    + "/v1/party/storage?since=0")).header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
            for (var e : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("shares"))
                if (e.getAsJsonObject().has("data")) return e.getAsJsonObject();
        } catch (Exception ignored) { }
        return null;
    }
}
