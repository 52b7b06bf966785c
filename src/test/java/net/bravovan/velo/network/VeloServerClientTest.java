/*
 * Runs the heartbeat and online list end to end. A second player signs in over HTTP and sends a
 * heartbeat with a wings id. Meanwhile the client adds a pet field to its own heartbeats through
 * HEARTBEAT_EXTRAS, and an ONLINE_LISTENERS hook watches its own entry for that pet. After a
 * forced sync, the test waits until both players are online and the pet has come back. It then
 * checks the session uuid, the other player's wings id and the username list.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.network.VeloUserRegistry;
import org.junit.jupiter.api.Test;

class VeloServerClientTest {
    @Test
    void signsInHeartbeatsAndSeesOthersCosmeticsInTheOnlineList() throws Exception {
        VeloNet.up();
        // The dashless form of otherId below.
        String other = "99999999888877776666555555555555";
        String token = VeloNet.other(other, "Other");
        JsonObject beat = new JsonObject();
        beat.addProperty("wingsId", "sky;1.0");
        // Sent with the other player's bearer token, so the wings id is stored for that player.
        VeloNet.post("/v1/heartbeat", beat, token);
        java.util.function.Consumer<JsonObject> fox = body -> body.addProperty("pet", "fox");
        VeloServerClient.HEARTBEAT_EXTRAS.add(fox);
        AtomicReference<String> myPet = new AtomicReference<>();
        java.util.function.Consumer<com.google.gson.JsonArray> listener = users -> users.forEach(u -> {
            JsonObject o = u.getAsJsonObject();
            // Only the entry matching ME_HEX counts, so the pet must have made the round trip for
            // this client.
            if (VeloNet.ME_HEX.equals(o.get("uuid").getAsString()) && o.has("pet")) myPet.set(o.get("pet").getAsString());
        });
        VeloServerClient.ONLINE_LISTENERS.add(listener);

        // Forces a heartbeat now so the extra and the listener take part.
        VeloServerClient.syncSoon();
        UUID otherId = UUID.fromString("99999999-8888-7777-6666-555555555555");
        try {
            VeloNet.await(() -> VeloUserRegistry.isOnline(VeloNet.ME) && VeloUserRegistry.isOnline(otherId)
                    && myPet.get() != null, "online list");
        } finally {
            // This test's own extra and listener: later heartbeats are the client's alone again.
            VeloServerClient.HEARTBEAT_EXTRAS.remove(fox);
            VeloServerClient.ONLINE_LISTENERS.remove(listener);
        }

        assertEquals(VeloNet.ME_HEX, VeloServerClient.sessionUuid());
        assertEquals("sky;1.0", VeloUserRegistry.wingsIdFor(otherId, "Other"));
        assertTrue(VeloUserRegistry.onlineUsernames().contains("Me"));
    }
}
