package net.bravovan.velo.client.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.gui.ReportQuestionsScreen;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The player half of the Questions mailbox — your own reports and the conversation on them. A team reply
 * shows up on the report's thread, marks the report unread, and a toast announces it.
 *
 * <p>Server: {@code GET /v1/reports/questions} · {@code POST /v1/reports/read} · {@code POST /v1/reports/reply}.</p>
 */
@Environment(EnvType.CLIENT)
public final class ReportQuestions {

    /** One message on a report thread. Team messages have {@code from} = team. */
    @Environment(EnvType.CLIENT)
    public record Message(boolean team, String name, String text, long at) {
    }

    /** A report and the conversation on it. {@code unread} = there is a team reply you haven't read. */
    @Environment(EnvType.CLIENT)
    public record Question(
            String id,
            String title,              // what you gave the report
            long createdAt,            // when you filed it
            boolean unread,            // new team reply you haven't opened yet
            boolean answered,          // the team has replied
            long updated,              // last update
            List<Message> thread) {    // the full conversation
    }

    /**
     * Replaced whole and never mutated, so render code can read it without locking while a
     * background fetch swaps in a new list.
     */
    private static volatile List<Question> last = List.of();
    /**
     * Keyed by thread size so each new message on a report toasts once, e.g. "abc:3" then "abc:4";
     * touched only by whichever thread runs check.
     */
    private static final Set<String> TOASTED = new HashSet<>(); // "id:threadSize" keys already toasted
    private static boolean started;

    private ReportQuestions() {
    }

    /** Latest report questions; never null (empty until signed in and something has arrived). Cheap — render-safe. */
    public static List<Question> last() {
        return last;
    }

    public static int unreadCount() {
        return (int) last.stream().filter(Question::unread).count();
    }

    /** Polls 25 seconds after start, then every 4 minutes; a toast fires when something new appears. Idempotent. */
    public static synchronized void start() {
        // Synchronized with started, so repeated calls never start a second polling thread.
        if (started) return;
        started = true;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(25_000L);
                while (true) {
                    try {
                        check();
                    } catch (Exception ignored) {
                    }
                    Thread.sleep(240_000L);
                }
            } catch (InterruptedException e) {
                // stop polling
            }
        }, "velo-report-questions");
        t.setDaemon(true);
        t.start();
    }

    private static void check() throws Exception {
        JsonObject body = call(HttpRequest.newBuilder(uri("/v1/reports/questions")).GET());
        // Signed out leaves last as it was instead of clearing it.
        if (body == null) return; // signed out
        List<Question> list = parse(body);
        last = list;
        for (Question q : list) {
            // add returns false for a key already seen, so one unread report does not toast on
            // every poll.
            if (q.unread() && TOASTED.add(q.id() + ":" + q.thread().size())) {
                Message ask = lastTeam(q);
                // Toasts are built on the client thread through execute, never on this polling
                // thread.
                class_310.method_1551().execute(() -> NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                        "The Velo team has a question",
                        "About your report \"" + shorten(q.title(), 40) + "\"" + (ask == null ? "" : ": " + shorten(ask.text(), 70)),
                        15_000L, () -> open(q.id()), null, null)));
            }
        }
    }

    /** Opens the question thread on report {@code reportId} (e.g. from the toast). */
    public static void open(String reportId) {
        class_310 client = class_310.method_1551();
        client.method_1507(new ReportQuestionsScreen(ClientCompat.currentScreen(), reportId));
    }

    /** Re-fetches in the background, then {@code done} on the render thread. */
    public static void refresh(Runnable done) {
        Thread.ofVirtual().start(() -> {
            try {
                check();
            } catch (Exception ignored) {
            }
            // done runs even when the fetch failed, so a waiting screen is always called back.
            class_310.method_1551().execute(done);
        });
    }

    /** Tells the server a report's thread was read. Best-effort, fire-and-forget. */
    public static void markRead(String id) {
        Thread.ofVirtual().start(() -> {
            try {
                JsonObject req = new JsonObject();
                req.addProperty("id", id);
                call(HttpRequest.newBuilder(uri("/v1/reports/read"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(req.toString())));
            } catch (Exception ignored) {
            }
        });
    }

    /** Sends a message to the team on report {@code id}. {@code onDone} gets an error or null. */
    public static void reply(String id, String text, Consumer<String> onDone) {
        Thread.ofVirtual().start(() -> {
            String error = null;
            try {
                JsonObject req = new JsonObject();
                req.addProperty("id", id);
                req.addProperty("text", text);
                JsonObject body = call(HttpRequest.newBuilder(uri("/v1/reports/reply"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(req.toString())));
                // On success the server returns the updated question list, which replaces last
                // right away.
                if (body == null) error = "Sign in to the Velo Network first";
                else last = parse(body);
            } catch (IllegalStateException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = "Couldn't reach the Velo server";
            }
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned error.
            String result = error;
            class_310.method_1551().execute(() -> onDone.accept(result));
        });
    }

    private static URI uri(String path) {
        String base = VeloServerClient.serverBaseUrl();
        if (base == null) throw new IllegalStateException("The Velo server is turned off (Velo Network module settings)");
        return URI.create(base + path);
    }

    /** Null when signed out, the parsed body on 2xx, an IllegalStateException with the server's message otherwise. */
    private static JsonObject call(HttpRequest.Builder request) throws Exception {
        String token = VeloServerClient.sessionToken();
        // No session token means signed out; callers take null as that state, not as failure.
        if (token == null) return null;
        HttpResponse<String> response = VeloServerClient.HTTP.send(
                request.header("Authorization", "Bearer " + token).timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The body is parsed before the status check so a non-2xx reply can carry its error text;
        // a non-JSON body throws here instead.
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(body.has("error") ? body.get("error").getAsString() : ("HTTP " + response.statusCode()));
        }
        return body;
    }

    private static List<Question> parse(JsonObject body) {
        List<Question> out = new ArrayList<>();
        // A missing questions key gives an empty list; a missing thread or timestamp field on an
        // entry throws and fails the whole parse.
        JsonArray array = body.has("questions") ? body.getAsJsonArray("questions") : new JsonArray();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            List<Message> thread = new ArrayList<>();
            for (JsonElement m : o.getAsJsonArray("thread")) {
                JsonObject mo = m.getAsJsonObject();
                // Any from value other than "team" counts as a player message.
                thread.add(new Message("team".equals(str(mo, "from")), str(mo, "name"), str(mo, "text"), mo.get("at").getAsLong()));
            }
            out.add(new Question(str(o, "id"), str(o, "title"), o.get("createdAt").getAsLong(),
                    o.get("unread").getAsBoolean(), o.get("answered").getAsBoolean(), o.get("updated").getAsLong(), List.copyOf(thread)));
        }
        return List.copyOf(out);
    }

    private static Message lastTeam(Question q) {
        for (int i = q.thread().size() - 1; i >= 0; i--) if (q.thread().get(i).team()) return q.thread().get(i);
        return null;
    }

    private static String str(JsonObject o, String key) {
        // A missing or JSON-null string field becomes "" so records never hold null text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String shorten(String s, int max) {
        return s == null ? "" : s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }
}
