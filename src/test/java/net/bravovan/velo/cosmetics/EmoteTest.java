/*
 * Checks the emote wheel against the local test server. Store items are added and granted to the
 * signed-in account, and the client's cosmetics catalog and wallet are refreshed before slots are
 * assigned. Key presses through GameFixture then open the wheel with B and pick a slot with a
 * number key. Each test revokes its grant in a finally block so later tests see an unpaid account.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.emotes.EmoteLibrary;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.gui.EmoteWheelScreen;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.veloserver.VeloServer;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** B opens the emote wheel; a slot plays an owned emote, never an unowned one, and the bundled one plays. */
class EmoteTest {
    @Test
    void theWheelPlaysOwnedEmotesOnly() throws Exception {
        VeloServer server = Rig.server();
        // Two emote items are put in the store; substring(6) drops the six-character "emote_"
        // prefix, so "emote_wave" is named "wave".
        for (String id : new String[]{"emote_wave", "emote_dance"}) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("type", "emote");
            item.addProperty("name", id.substring(6));
            item.addProperty("price", 500);
            server.putCosmetic(item);
        }
        // Only wave is granted, so dance is in the catalog but not owned.
        server.grant(Rig.ME, "emote_wave");
        try {
            wheel();
        } finally {
            Rig.revoke(server, "emote_wave");
        }
    }

    private static void wheel() throws Exception {
        CosmeticsCatalog.refresh(true);
        boolean[] wallet = {false};
        // The callback sets an array element because a lambda can only change captured state
        // through an effectively final reference.
        StoreClient.refresh(true, () -> wallet[0] = true);
        // Waits until the wallet refresh has called back, wave is owned and dance's type is known;
        // the ternary yields null so Rig.await keeps polling.
        Rig.await(() -> wallet[0] && EmoteCatalog.owns("wave") && EmoteCatalog.type("dance").isPresent() ? true : null);

        class_310 client = Rig.inWorld();
        Emotes.stopLocal();
        // Key 1 picks slot 0, holding the unowned dance, and key 2 picks slot 1, holding the owned
        // wave.
        EmoteCatalog.setSlot(0, "dance");
        EmoteCatalog.setSlot(1, "wave");
        GameFixture.play("key B", "tick");
        assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
        // Picking the unowned slot starts nothing; the wheel is then reopened, and key 2 must play
        // wave.
        GameFixture.play("key 1");
        assertNull(Emotes.localEmote());
        GameFixture.play("key B", "tick", "key 2");
        assertEquals("wave", Emotes.localEmote());
    }

    @Test
    void theWheelHoldsAndPlaysTheBundledEmote() throws Exception {
        VeloServer server = Rig.server();
        // idle is not added with putCosmetic here, yet once granted the catalog owns it and names
        // it "Idle".
        server.grant(Rig.ME, "emote_idle");
        try {
            boolean[] wallet = {false};
            StoreClient.refresh(true, () -> wallet[0] = true);
            Rig.await(() -> wallet[0] && EmoteCatalog.owns("idle") ? true : null);
            assertEquals("Idle", EmoteCatalog.name("idle"));
            class_310 client = Rig.inWorld();
            Emotes.stopLocal();
            EmoteCatalog.setSlot(0, "idle");
            GameFixture.play("key B", "tick", "key 1");
            assertEquals("idle", Emotes.localEmote());
            // The clip comes from the jar: the right arm stands at its pivot.
            float[] pose = new float[EmoteLibrary.POSE_FLOATS];
            // sample returns a positive value once the clip is playing; index 12 of the filled
            // pose must then be -5.
            Rig.await(() -> Emotes.sample(client.field_1724.method_5667(), pose) > 0 ? true : null);
            assertEquals(-5f, pose[12]);
            Emotes.stopLocal();
        } finally {
            Rig.revoke(server, "emote_idle");
        }
    }
}
