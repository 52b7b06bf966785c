/*
 * Drives a two-member party through SocialClient against the backend replacement; the second
 * member acts through raw VeloNet.post calls under its own token. The test creates a party and
 * invites the mate, who accepts. It exchanges chat and a ping, then checks that joining a server
 * while PartyFollow is requesting posts a party_follow event naming that server. Finally it
 * leaves, so later tests start outside a party.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.social.PartyFollow;
import org.junit.jupiter.api.Test;

class PartyTest {
    @Test
    void partyInviteChatPingAndFollowTheLeader() throws Exception {
        VeloNet.up();
        String mate = "dddddddd1111222233334444aaaabbbb";
        // VeloNet.other registers the mate under its 32-hex id and returns the token its own posts
        // use.
        String token = VeloNet.other(mate, "Mate");
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each party event is recorded as type:text, where text is the JSON element's string form;
        // that is why the chat expected later keeps its quotes.
        SocialClient.addPartyListener((type, data) -> heard.add(type + ":" + data.get("text")));

        assertTrue(SocialClient.request("/v1/party/create", new JsonObject()).join().ok());
        JsonObject invite = new JsonObject();
        invite.addProperty("uuid", mate);
        // The invite's reply carries the party id the mate must quote to accept.
        String partyId = SocialClient.request("/v1/party/invite", invite).join().json().get("id").getAsString();
        JsonObject accept = new JsonObject();
        accept.addProperty("party", partyId);
        accept.addProperty("accept", true);
        VeloNet.post("/v1/party/respond", accept, token);
        VeloNet.await(() -> SocialClient.inParty() && SocialClient.isPartyLeader(), "party of two");

        // A null result from partyChat and partyPing means the send went through.
        assertNull(SocialClient.partyChat("gg").join());
        JsonObject chat = new JsonObject();
        chat.addProperty("text", "on my way");
        VeloNet.post("/v1/party/chat", chat, token);
        assertNull(SocialClient.partyPing(Map.of("x", 1, "y", 64, "z", 2, "dimension", "minecraft:overworld")).join());
        VeloNet.await(() -> heard.contains("party_chat:\"on my way\""), "party chat");

        PartyFollow.setRequesting(true);
        GameFixture.play("join server play.example", "tick 2");
        // Polls the event feed as seen with the mate's token until the follow event shows up, then
        // checks it names the joined server.
        VeloNet.await(() -> events(token).contains("party_follow"), "follow");
        assertTrue(events(token).contains("play.example"));
        GameFixture.play("leave");
        // Out of the party again, so later tests start outside one.
        PartyFollow.setRequesting(false);
        assertTrue(SocialClient.request("/v1/party/leave", new JsonObject()).join().ok());
        assertNull(SocialClient.refresh().join().party);
    }

    /**
     * Fetches every event from the start (after=0) visible to the given token, as raw text. Any
     * failure returns an empty string, so the polling wait just tries again.
     */
    private static String events(String token) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(VeloNet.server.url() + "/v1/events?after=0"))
                    .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }
}
