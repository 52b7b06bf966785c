/*
 * Follows a player report through a staff question and the reporter's answer. A target account is
 * registered, and a staff account with the admin role asks a question on the report.
 * ReportQuestions.refresh pulls the question in and the HUD draws a toast. An answer typed into
 * ReportQuestionsScreen's class_7529 box and sent with Send answer then comes back as the thread's
 * last message.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.ReportQuestionsScreen;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.report.ReportQuestions;
import net.minecraft.class_7529;
import org.junit.jupiter.api.Test;

class ReportQuestionsTest {
    @Test
    void reportedPlayerThreadGetsTheTeamsQuestionAndAToast() throws Exception {
        VeloNet.up();
        String bad = "bbbbbbbbccccddddeeeeffffffffffff", staff = "5a5a5a5a6b6b7c7c8d8d9e9e9e9e9e9e";
        VeloNet.other(bad, "Griefer");
        // Gives the staff account the admin role, so its post to the staff ask endpoint is
        // accepted.
        VeloNet.server.setRoles(staff, false, "admin", false);
        String staffToken = VeloNet.other(staff, "Moderator");

        SocialClient.Reply sent = SocialClient.reportPlayer(bad, "spam", "Spams the chat", "dm", false).join();
        assertTrue(sent.ok(), sent.error());
        JsonObject ask = new JsonObject();
        ask.addProperty("id", sent.json().get("id").getAsString());
        ask.addProperty("text", "Which server was it on?");
        VeloNet.post("/v1/staff/reports/ask", ask, staffToken);

        AtomicBoolean done = new AtomicBoolean();
        // refresh works asynchronously and the callback sets done; only then are unreadCount and
        // last read.
        ReportQuestions.refresh(() -> done.set(true));
        VeloNet.await(done::get, "questions");
        assertEquals(1, ReportQuestions.unreadCount());
        assertEquals("Which server was it on?", ReportQuestions.last().get(0).thread().getLast().text());
        // One render between join and leave gives the frame text in which the toast must appear.
        String frame = GameFixture.play("join", "tick", "render", "leave");
        assertTrue(frame.contains("The Velo team has a question"), frame);

        // The answer typed into the screen's multi-line box goes back to the team.
        GameFixture.client().method_1507(new ReportQuestionsScreen(null, sent.json().get("id").getAsString()));
        GameFixture.play("render");
        // The box is found among the screen's children by type. Clicking 2 px inside its top-left
        // corner focuses it before typing.
        class_7529 box = (class_7529) GameFixture.client().field_1755.method_25396().stream().filter(c -> c instanceof class_7529).findFirst().orElseThrow();
        GameFixture.play("click " + (box.method_46426() + 2) + " " + (box.method_46427() + 2), "type On the survival server");
        // Render output lists drawn text as text x,y "label", so the button's position is parsed
        // from the frame and clicked 2 px inside it.
        Matcher send = Pattern.compile("text (\\d+),(\\d+) \"Send answer\"").matcher(GameFixture.play("render"));
        assertTrue(send.find());
        GameFixture.play("click " + (Integer.parseInt(send.group(1)) + 2) + " " + (Integer.parseInt(send.group(2)) + 2));
        VeloNet.await(() -> ReportQuestions.last().get(0).thread().getLast().text().equals("On the survival server"), "the answer");
        // Closes the screen so later tests start with none open.
        GameFixture.client().method_1507(null);
    }
}
