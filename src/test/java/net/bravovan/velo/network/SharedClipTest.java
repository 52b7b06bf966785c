/*
 * Checks that a ClipWatchScreen opened on an uploaded clip and closed at once still receives the
 * clip's info later, but never creates a player. The private fields info and player are read by
 * reflection. The wait polls info until the asynchronous fetch has filled it, so player is checked
 * only after the info has arrived.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.media.ClipWatchScreen;
import net.bravovan.velo.client.network.SocialClient;
import org.junit.jupiter.api.Test;

class SharedClipTest {
    /** A shared clip's screen closed before the clip's info arrives starts no player for it afterwards. */
    @Test
    void closingTheScreenBeforeTheInfoArrivesLeavesNoPlayer() throws Exception {
        VeloNet.up();
        SocialClient.Reply upload = SocialClient.request("/v1/clips/upload?title=Shared", new JsonObject()).join();
        assertTrue(upload.ok(), upload.error());
        ClipWatchScreen screen = new ClipWatchScreen(null, upload.json().get("id").getAsString(), null);
        // Opening and then closing on the same thread means the screen is closed before any
        // network reply can land.
        GameFixture.client().method_1507(screen);
        GameFixture.client().method_1507(null);
        Field info = ClipWatchScreen.class.getDeclaredField("info");
        Field player = ClipWatchScreen.class.getDeclaredField("player");
        info.setAccessible(true);
        player.setAccessible(true);
        VeloNet.await(() -> {
            try {
                return info.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, "the clip's info");
        assertNull(player.get(screen));
    }
}
