/*
 * Opens the report screen from two places in FriendsScreen and checks the backend stores each
 * report with its context. It also checks that Report a bug's Send goes through once a spike
 * recording exists. Navigation is by text: the fixture's render output lists each drawn string
 * with its position, and clickText clicks just inside the first match. The local account is made
 * admin in the first test so it can read the staff report list. The AfterEach closes any screen
 * left open.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.gui.BugReportScreen;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.client.gui.ReportScreen;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.report.SpikeRecorder;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Report from Friends (a friend's conversation, the party page) and Report a bug's send. */
class ReportsTest {
    /** Clicks the first drawn text that ends with the given text. */
    private static void clickText(String text) {
        String frame = GameFixture.play("render");
        // Matches text x,y "...label" lines, allowing negative coordinates and any text before the
        // label, so a label drawn after a prefix still matches. The click lands 2 px right of and
        // below the text's origin.
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"[^\"]*" + Pattern.quote(text) + "\"").matcher(frame);
        assertTrue(m.find(), text + " not drawn:\n" + frame);
        GameFixture.play("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    private static String reports() {
        // Reads every report, open or closed, through the staff endpoint; this needs the admin
        // role given in the test.
        return SocialClient.request("/v1/staff/reports?status=all", null).join().json().toString();
    }

    @AfterEach
    void close() {
        GameFixture.client().method_1507(null);
    }

    @Test
    void reportOpensFromAFriendsConversationAndThePartyPageAndTheServerStoresIt() throws Exception {
        VeloNet.up();
        GameFixture.clearToasts();
        String rex = "8d8d8d8d8d8d4d8d8d8d8d8d8d8d8d8d";
        String token = VeloNet.other(rex, "Rex");
        JsonObject ask = new JsonObject();
        ask.addProperty("target", "Rex");
        // The second account is made a friend, so its conversation appears in FriendsScreen.
        assertTrue(SocialClient.request("/v1/friends/request", ask).join().ok());
        JsonObject me = new JsonObject();
        me.addProperty("uuid", VeloNet.ME_HEX);
        VeloNet.post("/v1/friends/accept", me, token);
        // The same account also joins a party, so the Party page has a member to report.
        SocialClient.request("/v1/party/create", new JsonObject()).join();
        JsonObject invite = new JsonObject();
        invite.addProperty("uuid", rex);
        JsonObject join = new JsonObject();
        join.addProperty("party", SocialClient.request("/v1/party/invite", invite).join().json().get("id").getAsString());
        join.addProperty("accept", true);
        VeloNet.post("/v1/party/respond", join, token);
        // The admin role lets reports() read the staff list; finally takes it back.
        VeloNet.server.setRoles(VeloNet.ME_HEX, false, "admin", false);
        class_310 client = GameFixture.client();
        try {
            client.method_1507(new FriendsScreen(null));
            // Waits for both the party membership and the friend entry, since both must be drawn
            // before clicking.
            VeloNet.await(() -> SocialClient.inParty() && SocialClient.friends().stream().anyMatch(f -> f.username.equals("Rex")), "Rex");
            clickText("Rex");
            clickText("Report");
            assertInstanceOf(ReportScreen.class, client.field_1755);
            clickText("Send report");
            // The conversation's report is stored with context dm, and the party page's report
            // below with context party.
            VeloNet.await(() -> reports().contains("\"context\":\"dm\""), "the conversation's report stored");

            // A fresh FriendsScreen starts again from its first page for the second path.
            client.method_1507(new FriendsScreen(null));
            clickText("Party");
            clickText("Report");
            assertInstanceOf(ReportScreen.class, client.field_1755);
            clickText("Send report");
            VeloNet.await(() -> reports().contains("\"context\":\"party\""), "the party's report stored");
            assertTrue(reports().contains("\"targetName\":\"Rex\""), reports());
        } finally {
            // Removes the role, leaves the party and refreshes the state, so later tests start
            // outside a party and without admin.
            VeloNet.server.setRoles(VeloNet.ME_HEX, false, null, false);
            SocialClient.request("/v1/party/leave", new JsonObject()).join();
            SocialClient.refresh().join();
        }
    }

    @Test
    void reportABugSendsTheLastRecording() throws Exception {
        VeloNet.up();
        GameFixture.clearToasts();
        // The wait calls onFrameRendered on each poll, so frames keep arriving until last returns
        // a recording.
        SpikeRecorder.start(1);
        VeloNet.await(() -> {
            ClipRecorder.onFrameRendered();
            return SpikeRecorder.last() != null;
        }, "the recording");
        GameFixture.client().method_1507(new BugReportScreen(null));
        clickText("Send");
        // The send works asynchronously, so the test renders until the confirmation text is drawn.
        VeloNet.await(() -> GameFixture.play("render").contains("Report sent - thank you!"), "the report sent");
    }
}
