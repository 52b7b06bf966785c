/*
 * Drives the velo:bridge channel. After joining a server that accepts the payload, a tick sends a
 * hello with protocol 1 and the module list. Incoming welcome, toast and lock_modules messages
 * then mark the client as on a bridge server, show a toast and lock a module until the client
 * leaves.
 */
package net.bravovan.velo.dev.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;

/** The velo:bridge channel - hello with the module list, then the server's messages. */
class BridgeTest {
    /**
     * Feeds the JSON as an incoming bridge payload; receive must return true for each message.
     */
    private static void receive(String json) {
        assertTrue(ClientPlayNetworking.receive(new BridgeNet.Payload(json.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void helloListsTheModulesAndServerMessagesDoTheirPart() {
        GameFixture.play("join server arena.example");
        // Marking the payload id as accepted lets the client send on the channel, and clearing
        // SENT makes the hello its first entry.
        ClientPlayNetworking.SERVER_ACCEPTS.add(BridgeNet.Payload.ID);
        ClientPlayNetworking.SENT.clear();
        GameFixture.play("tick");
        JsonObject hello = JsonParser.parseString(new String(
                ((BridgeNet.Payload) ClientPlayNetworking.SENT.get(0)).data(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("hello", hello.get("t").getAsString());
        assertEquals(1, hello.get("protocol").getAsInt());
        assertTrue(hello.getAsJsonArray("modules").size() > 0);

        receive("{\"t\":\"welcome\",\"name\":\"Arena\"}");
        assertTrue(VeloBridgeClient.onBridgeServer());
        receive("{\"t\":\"toast\",\"title\":\"Round two\",\"text\":\"Get ready\"}");
        assertTrue(GameFixture.play("render").contains("Round two"));

        Module heads = ModuleRegistry.get("chat-heads").orElseThrow();
        heads.setEnabled(true);
        // After the lock, setEnabled(true) is called again but chat-heads stays off.
        receive("{\"t\":\"lock_modules\",\"modules\":[\"chat-heads\"]}");
        heads.setEnabled(true);
        assertFalse(heads.isEnabled());
        // After leaving, the client is no longer on a bridge server, and chat-heads can be enabled
        // again.
        GameFixture.play("leave");
        assertFalse(VeloBridgeClient.onBridgeServer());
        heads.setEnabled(true);
        assertTrue(heads.isEnabled());
    }
}
