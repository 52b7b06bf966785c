/*
 * Checks that messaging needs friendship, then that messages flow both ways once a friend request
 * is accepted. The other account acts through VeloNet.post with its token, while SocialClient is
 * checked through its friends state and unread count.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import net.bravovan.velo.client.network.SocialClient;
import org.junit.jupiter.api.Test;

class SocialClientTest {
    @Test
    void friendRequestAcceptedThenMessagesBothWays() throws Exception {
        VeloNet.up();
        String friend = "aaaaaaaabbbbccccddddeeeeeeeeeeee";
        String token = VeloNet.other(friend, "Friend");
        // A heartbeat from the friend's token makes it count as online, which the later wait on
        // f.online needs.
        VeloNet.post("/v1/heartbeat", new JsonObject(), token);
        // Before the friendship exists, sendMessage returns the server's error text; afterwards it
        // returns null.
        assertEquals("You can only message friends", SocialClient.sendMessage(friend, "hi").join());

        JsonObject ask = new JsonObject();
        ask.addProperty("target", "Friend");
        SocialClient.Reply reply = SocialClient.request("/v1/friends/request", ask).join();
        assertEquals(true, reply.ok(), reply.error());
        JsonObject accept = new JsonObject();
        accept.addProperty("uuid", VeloNet.ME_HEX);
        VeloNet.post("/v1/friends/accept", accept, token);
        VeloNet.await(() -> SocialClient.friends().stream().anyMatch(f -> f.username.equals("Friend") && f.online),
                "friend in the state");

        assertNull(SocialClient.sendMessage(friend, "hi").join());
        JsonObject msg = new JsonObject();
        msg.addProperty("to", VeloNet.ME_HEX);
        msg.addProperty("text", "hello back");
        VeloNet.post("/v1/messages/send", msg, token);
        VeloNet.await(() -> SocialClient.totalUnread() == 1, "one unread message");
    }
}
