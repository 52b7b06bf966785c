/*
 * Checks single rules of the legacy client: how sliders clamp and snap, how network.json's
 * serverUrl turns into a base URL, which cape ids are refused, and how a dragged HUD element is
 * kept on screen. The game is started first because these rules read files under the home folder
 * it sets up.
 */
package net.bravovan.legacy;

import static net.bravovan.legacy.Game.mc;
import static net.bravovan.legacy.Game.module;
import static net.bravovan.legacy.Game.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.bravovan.legacy.cape.RemoteCapes;
import net.bravovan.legacy.feature.LegacyModule;
import net.bravovan.legacy.feature.Setting;
import net.bravovan.legacy.menu.HudEditScreen;
import net.bravovan.legacy.net.VeloNetwork;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rule branches of the legacy client. */
class LegacyRulesTest {

    @BeforeAll
    static void startTheGame() {
        // Touching Game runs its static setup, which sets user.home and writes network.json before
        // any test reads them.
        mc();
    }

    @Test
    void slidersClampAndSnapToTheirStep() {
        Setting.Slider zoom = new Setting.Slider("Zoom Amount", 2, 10, 0.5, 4, "x");
        // Steps of 0.5 from 2: 3.74 lies 0.24 above 3.5 and 0.26 below 4.0, so it snaps to 3.5,
        // shown with its x unit.
        zoom.set(3.74);
        assertEquals("3.5x", zoom.shown());
        zoom.set(99);
        assertEquals(10, zoom.value);
        zoom.set(-1);
        assertEquals(2, zoom.value);
    }

    @Test
    void theServerUrlSettingDisablesMapsTheOldHostAndDropsTheSlash() throws Exception {
        Path file = VeloPaths.config().resolve("network.json");
        String before = Files.readString(file);
        try {
            Files.writeString(file, "{\"serverUrl\": \"  \"}");
            // base() rereads the file on each call; a blank value turns the network off and gives
            // null.
            assertNull(VeloNetwork.base());
            Files.writeString(file, "{\"serverUrl\": \"https://client.legacy-host.example/v\"}");
            assertEquals(VeloNetwork.DEFAULT_SERVER, VeloNetwork.base());
            Files.writeString(file, "{}");
            assertEquals(VeloNetwork.DEFAULT_SERVER, VeloNetwork.base());
        } finally {
            Files.writeString(file, before);
        }
        // With the file restored, the loopback URL comes back with its trailing slash dropped.
        assertEquals("http://127.0.0.1:9", VeloNetwork.base());
    }

    @Test
    void capeIdsThatCouldLeaveTheCacheOrQueryAreRefusedWithoutARequest() throws Exception {
        assertNull(RemoteCapes.bytes("custom:../../etc"));
        assertNull(RemoteCapes.bytes("Not/An-Id"));
    }

    @Test
    void aDraggedHudElementStaysOnScreen() throws Exception {
        mc().m_52715402(new HudEditScreen(null));
        LegacyModule keys = module("keystrokes");     // 70 x 74 px
        // The grab point is 38,21 inside the element's top-left corner, and 900,900 lies far
        // beyond the 427 by 240 area, so the element stops with its right and bottom edges on the
        // screen's.
        play("drag " + Math.round(keys.hx * 427 + 38) + " " + Math.round(keys.hy * 240 + 21) + " 900 900");
        assertEquals((427f - 70) / 427, keys.hx, 1e-6);
        assertEquals((240f - 74) / 240, keys.hy, 1e-6);
        mc().m_52715402(null);
    }
}
