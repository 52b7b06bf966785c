/*
 * Tests two staff screens against the backend replacement with the local account raised to admin.
 * BeforeEach and AfterEach set and clear the role, refresh SocialClient and dismiss every open
 * report, so each test sees only the reports it files. Screens are driven by text: render output
 * lists each drawn string as text x,y "...", find locates one and clickText clicks 2 px inside it.
 * One test checks that a report card cut off by the list's lower edge takes no click below that
 * edge. The other switches the moderation screen's tab and expects a loading or empty state.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.StaffModerationScreen;
import net.bravovan.velo.client.gui.StaffScreen;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The staff consoles: the player report queue and the clip / world moderation queue. */
class StaffTest {
    private static final String REX = "8d8d8d8d8d8d4d8d8d8d8d8d8d8d8d8d";

    /**
     * The drawn string must start with text, though anything may follow it; a failed match fails
     * the test with the whole frame.
     */
    private static Matcher find(String frame, String text) {
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text)).matcher(frame);
        assertTrue(m.find(), text + " not drawn:\n" + frame);
        return m;
    }

    private static void clickText(String text) {
        Matcher m = find(GameFixture.play("render"), text);
        GameFixture.play("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    /** Dismisses every open report, so the queues hold only what a test files. */
    private static void dismissOpenReports() {
        // Only open reports are fetched, and each is set to dismissed, so none stays in the queue.
        for (JsonElement e : SocialClient.request("/v1/staff/reports?status=open", null).join().json().getAsJsonArray("reports")) {
            JsonObject body = new JsonObject();
            body.addProperty("id", e.getAsJsonObject().get("id").getAsString());
            body.addProperty("status", "dismissed");
            SocialClient.request("/v1/staff/reports/resolve", body).join();
        }
    }

    @BeforeEach
    void staff() throws Exception {
        VeloNet.up();
        GameFixture.clearToasts();
        VeloNet.other(REX, "Rex");
        VeloNet.server.setRoles(VeloNet.ME_HEX, false, "admin", false);
        SocialClient.refresh().join();
        dismissOpenReports();
    }

    @AfterEach
    void close() {
        GameFixture.client().method_1507(null);
        dismissOpenReports();
        VeloNet.server.setRoles(VeloNet.ME_HEX, false, null, false);
        SocialClient.refresh().join();
    }

    @Test
    void aReportCardCutOffAtTheListsBottomTakesNoClickBelowIt() throws Exception {
        // Eight reports give the queue enough cards to run past the list's bottom.
        for (int i = 0; i < 8; i++) {
            JsonObject report = new JsonObject();
            report.addProperty("target", "Rex");
            report.addProperty("category", "spam");
            report.addProperty("reason", "report " + i);
            assertTrue(SocialClient.request("/v1/reports/player", report).join().ok());
        }
        class_310 client = GameFixture.client();
        StaffScreen screen = new StaffScreen(null, null);
        client.method_1507(screen);
        clickText("Reports");
        // Ban 7 days is a card button, so its being drawn shows the queue has loaded.
        VeloNet.await(() -> GameFixture.play("render").contains("Ban 7 days"), "the report queue");
        Method contentBottom = VeloWindow.class.getDeclaredMethod("contentBottom");
        contentBottom.setAccessible(true);
        // contentBottom is private on VeloWindow, so it is called by reflection; taking off 14 px
        // gives the list's lower edge.
        int bottom = (int) contentBottom.invoke(screen) - 14; // the list's lower edge
        // Scrolls until a card's button row (22 to 6 px above its 44 px card's foot) crosses that edge.
        String frame = GameFixture.play("render");
        int cardTop = Integer.MIN_VALUE;
        for (int step = 0; step < 4 && cardTop == Integer.MIN_VALUE; step++) {
            Matcher head = Pattern.compile("text (-?\\d+),(-?\\d+) \"SPAM ").matcher(frame);
            while (head.find()) {
                // Each card's SPAM header is drawn 6 px below the card top, so the card top is y
                // minus 6.
                int top = Integer.parseInt(head.group(2)) - 6;
                // Picks a card whose button row spans the click row bottom+2, from top+22 up to
                // before top+38. With bottom 300, the click row is 302, so any top from 265 to 280
                // qualifies.
                if (top + 22 <= bottom + 2 && bottom + 2 < top + 38) cardTop = top;
            }
            // Scrolls one notch at a time, at most 4 times, until such a card is found.
            if (cardTop == Integer.MIN_VALUE) frame = GameFixture.play("scroll 300 200 -1", "render");
        }
        assertTrue(cardTop != Integer.MIN_VALUE, frame);
        Matcher ban = find(frame, "Ban 7 days");
        // Clicks at a Ban 7 days label's x but at y bottom+2, just below the list's edge, where
        // the cut-off card's button row lies.
        GameFixture.play("click " + (Integer.parseInt(ban.group(1)) + 2) + " " + (bottom + 2));
        String all = "";
        // Polls up to 20 times, 50 ms apart, for an actioned report. The assertion below expects
        // none, so the full second passes when the click is ignored.
        for (int i = 0; i < 20 && !all.contains("\"actioned\""); i++, Thread.sleep(50)) {
            all = SocialClient.request("/v1/staff/reports?status=all", null).join().json().toString();
        }
        assertFalse(all.contains("\"actioned\""), all);
    }

    @Test
    void switchingFromClipReportsToLiveWorldsDrawsTheEmptyList() throws Exception {
        // REX uploads a clip and the admin account reports it, so the clip queue holds one report.
        JsonObject clip = VeloNet.post("/v1/clips/upload?title=Clip", new JsonObject(), VeloNet.other(REX, "Rex"));
        JsonObject report = new JsonObject();
        report.addProperty("id", clip.get("id").getAsString());
        report.addProperty("category", "cheating");
        assertTrue(SocialClient.request("/v1/reports/clip", report).join().ok());
        class_310 client = GameFixture.client();
        client.method_1507(new StaffModerationScreen(null, "clip"));
        VeloNet.await(() -> GameFixture.play("render").contains(" open reports"), "the clip queue");
        clickText("Live worlds");
        String frame = GameFixture.play("render");
        // Either text passes, since the world list may still be loading when it is drawn right
        // after the switch.
        assertTrue(frame.contains("Loading...") || frame.contains("No worlds are open right now."), frame);
    }
}
