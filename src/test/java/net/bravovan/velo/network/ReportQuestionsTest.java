package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.report.ReportQuestions;
import org.junit.jupiter.api.Test;

class ReportQuestionsTest {
    @Test
    void reportedPlayerThreadGetsTheTeamsQuestionAndAToast() throws Exception {
        VeloNet.up();
        String bad = "bbbbbbbbccccddddeeeeffffffffffff", staff = "5a5a5a5a6b6b7c7c8d8d9e9e9e9e9e9e";
        VeloNet.other(bad, "Griefer");
        VeloNet.server.setRoles(staff, false, "admin", false);
        String staffToken = VeloNet.other(staff, "Moderator");

        SocialClient.Reply sent = SocialClient.reportPlayer(bad, "spam", "Spams the chat", "dm", false).join();
        assertTrue(sent.ok(), sent.error());
        JsonObject ask = new JsonObject();
        ask.addProperty("id", sent.json().get("id").getAsString());
        ask.addProperty("text", "Which server was it on?");
        VeloNet.post("/v1/staff/reports/ask", ask, staffToken);

        AtomicBoolean done = new AtomicBoolean();
        ReportQuestions.refresh(() -> done.set(true));
        VeloNet.await(done::get, "questions");
        assertEquals(1, ReportQuestions.unreadCount());
        assertEquals("Which server was it on?", ReportQuestions.last().get(0).thread().getLast().text());
        String frame = GameFixture.play("join", "tick", "render", "leave");
        assertTrue(frame.contains("The Velo team has a question"), frame);
    }
}
