/*
 * Shows a tester window that loads the current build's test plan from the server, records
 * Works/Broken/Skip answers, and sends bug, broken-item or suggestion reports with attachments.
 * load() runs in the background; results and every later change are handed back through
 * class_310.method_1551().execute, which sets mode and calls layoutContent(). layoutContent()
 * re-adds the widgets for the current mode, and method_25394 draws the matching text every frame
 * using the same row geometry. send() and request() are shared by the plan fetch, the answer
 * events and the two-step report upload, which is submit() and then attach() for each file.
 */
package net.bravovan.velo.client.tester;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.VeloServerClient;

/**
 * The tester window:
 *
 * <ul>
 *   <li>the plan lists the build's test items, a few per page - each can be marked Works,
 *       Broken or Skip</li>
 *   <li>Broken opens a report form - a title, a free-text field, optional screenshots and clips
 *       picked from the newest ones, and the game log comes along automatically, scrubbed of
 *       anything token-shaped</li>
 *   <li>a general button reports bugs and ideas that have nothing to do with the plan</li>
 * </ul>
 *
 * Talks to the server's /v1/tester API: {@code /me} and {@code /builds} to load the plan,
 * {@code /event} for answers, {@code /report} + {@code /attachment} to send a report.
 */
@Environment(EnvType.CLIENT)
public final class TesterScreen extends VeloWindow {

    /**
     * One client shared by every request in this class; only the connect step has a 10-second
     * limit here, and each request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(java.time.Duration.ofSeconds(10))
        .build();

    /**
     * Plan rows per page; the paging arithmetic in layoutContent and the row loop in method_25394
     * both rely on it.
     */
    private static final int PER_PAGE = 5;

    @Environment(EnvType.CLIENT)
    private enum Mode {
        LOADING, PLAN, REPORT, MESSAGE
    }

    /**
     * LOADING and MESSAGE both fall into the default branches, which draw message wrapped and add
     * a single Close button.
     */
    private Mode mode = Mode.LOADING;
    private String message = "Loading the test plan...";

    // plan
    private String buildVersion;
    private String buildTitle = "";
    private final List<JsonObject> items = new ArrayList<>();
    /**
     * Maps a plan item id to "works", "broken" or "skip", seeded from the server's saved feedback
     * and updated by local answers; any id present counts as checked, and the value picks the row
     * colour.
     */
    private final Map<String, String> states = new HashMap<>();
    /**
     * Zero-based page index; layoutContent clamps it whenever the item count shrinks.
     */
    private int page;

    // report form
    private String reportItem;        // null = general bug/idea, not tied to a plan item
    /**
     * Plan item title shown in the report heading and used to seed the title as "<title> doesn't
     * work".
     */
    private String reportItemTitle;
    /**
     * "bug" or "suggestion" for general reports, "broken" for a plan item; openReport resets it
     * every time the form opens.
     */
    private String reportType = "bug";
    private class_342 titleField;
    private class_342 textField;
    /**
     * Up to 6 screenshots plus 3 clips, newest first, rebuilt by each openReport.
     */
    private final List<Path> candidates = new ArrayList<>();
    /**
     * Insertion-ordered, so files upload in the order they were ticked.
     */
    private final Set<Path> picked = new LinkedHashSet<>();
    private String status = "";
    /**
     * Set while a report is in flight; the Send button ignores clicks until the background task
     * clears it.
     */
    private boolean sending;

    /**
     * load() starts at once, so the window opens in LOADING with the default message until the
     * fetch answers.
     */
    public TesterScreen(class_437 parent) {
        super(class_2561.method_43470("Velo Tester"), 420, 300);
        returnTo(parent);
        load();
    }

    /**
     * Throws before any network use if the server URL or session token is missing; callers either
     * show that message or swallow it.
     */
    private static HttpRequest.Builder request(String path, java.time.Duration timeout) {
        String base = VeloServerClient.serverBaseUrl();
        String token = VeloServerClient.sessionToken();
        if (base == null || token == null) throw new IllegalStateException(
            "Not connected to the Velo Network yet - wait a moment and try again");
        return HttpRequest.newBuilder(URI.create(base + path))
            .timeout(timeout)
            .header("Authorization", "Bearer " + token);
    }

    /**
     * Any non-2xx status becomes an IllegalStateException carrying the server's "error" text, or
     * e.g. "Server error 503" when there is none.
     */
    private static JsonObject send(HttpRequest request) throws Exception {
        HttpResponse<String> r = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        JsonObject json;
        // A body that is not a JSON object is replaced by an empty object, so the status check
        // below still gives a readable error.
        try { json = JsonParser.parseString(r.body()).getAsJsonObject(); } catch (RuntimeException e) { json = new JsonObject(); }
        if (r.statusCode() / 100 != 2)
            throw new IllegalStateException(json.has("error") ? json.get("error").getAsString() : "Server error " + r.statusCode());
        return json;
    }

    /**
     * Runs off the client thread: checks tester access, picks a build, then posts the plan and
     * saved answers back in one step; any failure becomes a MESSAGE screen.
     */
    private void load() {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject me = send(request("/v1/tester/me", Duration.ofSeconds(15)).GET().build());
                // Owners pass the check too; a missing flag counts as false.
                boolean allowed = (me.has("tester") && me.get("tester").getAsBoolean())
                    || (me.has("owner") && me.get("owner").getAsBoolean());
                if (!allowed) {
                    show("You're not a tester. Testers get the Tester role on the Velo Discord - link your account with /link there.");
                    return;
                }
                JsonArray builds = send(request("/v1/tester/builds", Duration.ofSeconds(15)).GET().build())
                    .getAsJsonArray("builds");
                // The build whose version matches the installed mod wins; if none matches, the
                // first listed build is used.
                String mine = myVersion();
                JsonObject build = null;
                for (JsonElement b : builds) {
                    JsonObject o = b.getAsJsonObject();
                    if (build == null || o.get("version").getAsString().equals(mine)) build = o;
                }
                if (build == null || !build.has("notes")) {
                    show("No tester build with a test plan yet.");
                    return;
                }
                JsonObject b = build;
                JsonObject notes = b.getAsJsonObject("notes");
                // Saved answers live under mine.<version>; a tester with none for this build gets
                // an empty object, so no states are preloaded.
                JsonObject stat = me.has("mine") && me.getAsJsonObject("mine").has(b.get("version").getAsString())
                    ? me.getAsJsonObject("mine").getAsJsonObject(b.get("version").getAsString())
                    : new JsonObject();
                // All screen fields are written only inside this callback, never from the worker
                // thread.
                class_310.method_1551().execute(() -> {
                    buildVersion = b.get("version").getAsString();
                    buildTitle = notes.has("title") ? notes.get("title").getAsString() : "Tester build";
                    items.clear();
                    // A plan without a "test" array yields zero items, so the page shows "0 of 0
                    // checked".
                    if (notes.has("test")) notes.getAsJsonArray("test").forEach(element -> items.add(element.getAsJsonObject()));
                    // Each saved feedback entry keeps only its "state", keyed by item id.
                    if (stat.has("feedback")) {
                        for (Map.Entry<String, JsonElement> f : stat.getAsJsonObject("feedback").entrySet())
                            states.put(f.getKey(), f.getValue().getAsJsonObject().get("state").getAsString());
                    }
                    mode = Mode.PLAN;
                    layoutContent();
                });
            } catch (Exception e) {
                // Covers refused access, HTTP errors and the not-connected check in request().
                show(e.getMessage());
            }
        });
    }

    /** Stores a report on the server and returns its id. */
    public static String submit(JsonObject report) throws Exception {
        // The returned id is required before any attachment can be uploaded.
        return send(request("/v1/tester/report", Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(report.toString()))
            .build()).get("id").getAsString();
    }

    /** Uploads a file as an attachment of the stored report {@code id}. */
    public static void attach(String id, Path f) throws Exception {
        // Characters outside letters, digits and ._()- become underscores, e.g. "clip 1#.mp4"
        // becomes "clip_1_.mp4", before the name is URL-encoded.
        String name = f.getFileName().toString().replaceAll("[^A-Za-z0-9._()-]", "_");
        // Fifteen-minute timeout, since clips can be large; the file is streamed as the request
        // body.
        send(request("/v1/tester/attachment?report=" + id + "&name="
            + URLEncoder.encode(name, StandardCharsets.UTF_8), Duration.ofMinutes(15))
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofFile(f))
            .build());
    }

    /**
     * Strips everything from the first '-' or '+', so "1.4.0-beta+7" becomes "1.4.0", to compare
     * with server build versions; an absent mod gives "".
     */
    private static String myVersion() {
        return FabricLoader.getInstance().getModContainer("velo-client")
            .map(m -> m.getMetadata().getVersion().getFriendlyString())
            .orElse("")
            .replaceAll("[-+].*$", "");
    }

    /**
     * Safe to call from the worker thread: the change is posted, and layoutContent swaps the
     * buttons for a single Close.
     */
    private void show(String text) {
        class_310.method_1551().execute(() -> {
            mode = Mode.MESSAGE;
            message = text;
            layoutContent();
        });
    }

    // --- plan actions ----------------------------------------------------------------------

    private void answer(JsonObject item, String state) {
        // The answer is stored locally before the network call, so the row recolours and the
        // progress count updates right away.
        String id = item.get("id").getAsString();
        states.put(id, state);
        JsonObject e = new JsonObject();
        e.addProperty("kind", "feedback");
        e.addProperty("version", buildVersion);
        e.addProperty("item", id);
        e.addProperty("state", state);
        // fire-and-forget: a failed send shouldn't interrupt someone clicking through the list
        CompletableFuture.runAsync(() -> {
            try {
                send(request("/v1/tester/event", Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(e.toString()))
                    .build());
            } catch (Exception ignored) {
                // the answer is kept locally either way
            }
        });
        // layoutContent runs immediately and does not wait for the event to be sent.
        BravoVan.LOGGER.info("[tester] {} -> {}", id, state);
        layoutContent();
    }

    /**
     * Opens the form for a plan item (id and title) or, with null for both, a general report.
     */
    private void openReport(String item, String title) {
        mode = Mode.REPORT;
        reportItem = item;
        reportItemTitle = title;
        // A plan item is always reported as "broken"; a general report starts as "bug" and can be
        // switched in the form.
        reportType = item == null ? "bug" : "broken";
        status = "";
        picked.clear();
        candidates.clear();
        Path game = FabricLoader.getInstance().getGameDir();
        // Rescanned on each open, so screenshots taken since the last report show up.
        candidates.addAll(newest(game.resolve("screenshots"), ".png", 6));
        candidates.addAll(newest(game.resolve("velo-clips"), ".mp4", 3));
        titleField = null; // rebuilt by layoutContent with fresh values for this report
        textField = null;
        layoutContent();
    }

    /**
     * Looks at most two levels deep and matches the extension case-insensitively, newest first; a
     * missing folder or any walk error gives an empty list.
     */
    private static List<Path> newest(Path dir, String ext, int max) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir, 2)) {
            return files
                .filter(p -> p.toString().toLowerCase().endsWith(ext) && Files.isRegularFile(p))
                .sorted((a, b) -> Long.compare(modified(b), modified(a)))
                .limit(max)
                .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * An unreadable timestamp counts as 0, which sorts that file last.
     */
    private static long modified(Path p) {
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (Exception e) { return 0; }
    }

    /**
     * Refuses to send when the text is blank and nothing is picked; an empty title is allowed.
     */
    private void sendReport() {
        String text = textField == null ? "" : textField.method_1882().strip();
        if (text.isEmpty() && picked.isEmpty()) {
            status = "Write a few words (or pick a screenshot) first.";
            return;
        }
        sending = true;
        status = "Sending...";
        JsonObject report = new JsonObject();
        report.addProperty("version", buildVersion);
        report.addProperty("type", reportType);
        if (reportItem != null) report.addProperty("item", reportItem);
        report.addProperty("title", titleField == null ? "" : titleField.method_1882().strip());
        // Appends the Minecraft and Velo versions to the text, using "?" for a mod that is not
        // found.
        report.addProperty("text", text
            + "\n\n(sent from the game: Minecraft "
            + FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?")
            + ", Velo "
            + FabricLoader.getInstance().getModContainer("velo-client")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?") + ")");
        // Snapshot of the picks, so toggling a file during the upload doesn't change what is sent.
        List<Path> files = List.copyOf(picked);
        CompletableFuture.runAsync(() -> {
            try {
                // The log is read and redacted on the worker thread, after the Send click, so it
                // includes lines written up to that moment.
                report.addProperty("gameLog", redact(tail(
                    FabricLoader.getInstance().getGameDir().resolve("logs").resolve("latest.log"))));
                // The report is stored first, and each file is then uploaded in order against its
                // id; a failure stops the loop and the files after it are not sent.
                String id = submit(report);
                int n = 0;
                // k copies n because the posted lambda needs an effectively final value; for 3
                // files the status reads "Uploading 1 of 3...", then 2, then 3.
                for (Path f : files) {
                    n++;
                    int k = n;
                    class_310.method_1551().execute(() ->
                        status = "Uploading " + k + " of " + files.size() + "...");
                    attach(id, f);
                }
                BravoVan.LOGGER.info("[tester] report {} sent ({} file(s))", id, files.size());
                class_310.method_1551().execute(() -> {
                    sending = false;
                    // a broken item with a report is answered - don't make the tester mark it too
                    if (reportItem != null) states.put(reportItem, "broken");
                    // Success returns to the plan, where the status appears after the checked
                    // count.
                    mode = Mode.PLAN;
                    status = "Report sent - thank you!";
                    layoutContent();
                });
            } catch (Exception e) {
                // A failure keeps the REPORT form and its typed text, so the tester can retry.
                class_310.method_1551().execute(() -> {
                    sending = false;
                    status = "Couldn't send it: " + e.getMessage();
                    layoutContent();
                });
            }
        });
    }

    /**
     * Keeps at most the last 1,500,000 bytes; for a 2,000,000-byte log, from is 500,000. A missing
     * or unreadable log gives "".
     */
    private static String tail(Path file) {
        try {
            byte[] all = Files.readAllBytes(file);
            // Shorter files are kept whole because from never drops below 0.
            int from = Math.max(0, all.length - 1_500_000);
            return new String(all, from, all.length - from, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Strip anything token-shaped before a log leaves the machine. */
    private static String redact(String log) {
        // The first pattern keeps the keyword and separator, e.g. "token=abcdefghijklmnopqr"
        // becomes "token=[redacted]"; values under 16 characters stay. The second replaces any
        // three-part dot-separated JWT-style string starting with eyJ.
        return log
            .replaceAll("(?i)(accessToken|token|authorization)([\"'=: ]+)[A-Za-z0-9._\\-]{16,}", "$1$2[redacted]")
            .replaceAll("eyJ[A-Za-z0-9_\\-]{20,}\\.[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}", "[redacted jwt]");
    }

    private String fit(String text, int width) {
        if (field_22793.method_1727(text) <= width) return text;
        // Removes one character at a time until the text plus the ellipsis fits, but always keeps
        // at least one character.
        String s = text;
        while (s.length() > 1 && field_22793.method_1727(s + "\u2026") > width) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    // --- layout ----------------------------------------------------------------------------

    @Override
    protected void layoutContent() {
        // Called again after every state change; the widgets for the current mode are added below.
        method_37067();
        int x = contentX();
        int w = contentWidth();
        int bottom = contentBottom() - 20;
        switch (mode) {
            case PLAN -> {
                // Ceiling division with a minimum of one page, e.g. 12 items give (12+4)/5 = 3
                // pages and 0 items give 1.
                int pages = Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
                // Keeps page valid if the item list got shorter since the last layout.
                page = Math.min(page, pages - 1);
                int y = contentY() + 26;
                for (int i = page * PER_PAGE; i < Math.min(items.size(), (page + 1) * PER_PAGE); i++) {
                    JsonObject item = items.get(i);
                    String id = item.get("id").getAsString();
                    String title = item.has("title") ? item.get("title").getAsString() : id;
                    // three answer buttons per row
                    int bw = 52;
                    // The three buttons and their 4-pixel gaps end exactly at the right edge: with
                    // w=400, bx is x+236 and the last button ends at x+400.
                    int bx = x + w - bw * 3 - 8;
                    method_37063(new VeloButton(bx, y, bw, 16, class_2561.method_43470("Works"), b -> answer(item, "works")));
                    method_37063(new VeloButton(bx + bw + 4, y, bw, 16, class_2561.method_43470("Broken"), b -> openReport(id, title)));
                    method_37063(new VeloButton(bx + (bw + 4) * 2, y, bw, 16, class_2561.method_43470("Skip"), b -> answer(item, "skip")));
                    y += 34;
                }
                // The arrow buttons appear only when there is more than one page, and each one
                // clamps page at its end.
                if (pages > 1) {
                    method_37063(new VeloButton(x, bottom - 22, 20, 16, class_2561.method_43470("<"), b -> {
                        page = Math.max(0, page - 1);
                        layoutContent();
                    }));
                    method_37063(new VeloButton(x + 24, bottom - 22, 20, 16, class_2561.method_43470(">"), b -> {
                        page = Math.min(pages - 1, page + 1);
                        layoutContent();
                    }));
                }
                // Splits the bottom row into two equal buttons with an 8-pixel gap.
                int half = (w - 8) / 2;
                method_37063(new VeloButton(x, bottom, half, 20, class_2561.method_43470("Report a bug / idea"),
                    b -> openReport(null, null)).primary());
                method_37063(new VeloButton(x + half + 8, bottom, half, 20, class_2561.method_43470("Close"), b -> requestClose()));
            }
            case REPORT -> {
                int y = contentY() + 16;
                // Only general reports get the Bug/Suggestion toggle; the "●" marks the current
                // choice.
                if (reportItem == null) {
                    // a general report needs its own kind
                    method_37063(new VeloButton(x, y, 70, 16,
                        class_2561.method_43470((reportType.equals("bug") ? "\u25CF " : "") + "Bug"), b -> {
                            reportType = "bug";
                            layoutContent();
                        }));
                    method_37063(new VeloButton(x + 74, y, 90, 16,
                        class_2561.method_43470((reportType.equals("suggestion") ? "\u25CF " : "") + "Suggestion"), b -> {
                            reportType = "suggestion";
                            layoutContent();
                        }));
                    y += 22;
                }
                // A null field means the form was just opened, so the title is seeded; otherwise
                // the text already typed carries over into the rebuilt field.
                String oldTitle = titleField == null
                    ? (reportItemTitle == null ? "" : reportItemTitle + " doesn't work")
                    : titleField.method_1882();
                String oldText = textField == null ? "" : textField.method_1882();
                titleField = new class_342(field_22793, x, y, w, 16, class_2561.method_43470("Title"));
                titleField.method_1880(150);
                titleField.method_1852(oldTitle);
                titleField.method_47404(class_2561.method_43470("Short title"));
                method_37063(titleField);
                y += 22;
                textField = new class_342(field_22793, x, y, w, 16, class_2561.method_43470("What happened"));
                textField.method_1880(2000);
                textField.method_1852(oldText);
                textField.method_47404(class_2561.method_43470("What happened? What did you expect?"));
                method_37063(textField);
                y += 26;
                // attachment picker - two per row, a click toggles one
                int col = 0;
                // Each candidate becomes a toggle button two per row, and a click flips its
                // membership in picked and re-lays out.
                for (Path f : candidates) {
                    boolean on = picked.contains(f);
                    String name = f.getFileName().toString();
                    // Names longer than 26 characters are cut to 26 plus an ellipsis; a tick marks
                    // picked files.
                    String label = (on ? "\u2714 " : "") + (name.length() > 26 ? name.substring(0, 26) + "\u2026" : name);
                    int cw = (w - 6) / 2;
                    method_37063(new VeloButton(x + col * (cw + 6), y, cw, 14, class_2561.method_43470(label), b -> {
                        if (!picked.remove(f)) picked.add(f);
                        layoutContent();
                    }));
                    if (++col == 2) {
                        col = 0;
                        y += 17;
                    }
                }
                int half = (w - 8) / 2;
                // The label is set only when the layout is built, so it reads "Sending..." only if
                // a re-layout happens while a send is running.
                VeloButton send = new VeloButton(x + half + 8, bottom, half, 20,
                    class_2561.method_43470(sending ? "Sending..." : "Send report"), b -> {
                        if (!sending) sendReport();
                    }).primary();
                method_37063(new VeloButton(x, bottom, half, 20, class_2561.method_43470("Back"), b -> {
                    mode = Mode.PLAN;
                    layoutContent();
                }));
                method_37063(send);
            }
            // LOADING and MESSAGE both only offer Close.
            default -> method_37063(
                new VeloButton(x, bottom, w, 20, class_2561.method_43470("Close"), b -> requestClose()));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Text is drawn after the superclass, using the same offsets that layoutContent uses for
        // the widgets.
        super.method_25394(context, mouseX, mouseY, delta);
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        switch (mode) {
            case PLAN -> {
                // Progress counts only plan items that have any stored state.
                long done = items.stream().filter(i -> states.containsKey(i.get("id").getAsString())).count();
                context.method_25303(field_22793, buildTitle, x, y, VeloStyle.text());
                context.method_25303(field_22793, done + " of " + items.size() + " checked"
                    + (status.isEmpty() ? "" : "  \u00B7  " + status), x, y + 11,
                    VeloStyle.textMuted());
                int rowY = y + 26;
                for (int i = page * PER_PAGE; i < Math.min(items.size(), (page + 1) * PER_PAGE); i++) {
                    JsonObject item = items.get(i);
                    String id = item.get("id").getAsString();
                    String state = states.get(id);
                    String title = (i + 1) + ". " + (item.has("title") ? item.get("title").getAsString() : id);
                    // Leaves room for the three 52-pixel buttons plus an 8-pixel gap, e.g. 228
                    // pixels when w=400.
                    int textW = w - 52 * 3 - 16;
                    context.method_25303(field_22793, fit(title, textW), x, rowY + 4,
                        state == null ? VeloStyle.text()
                            : state.equals("works") ? 0xFF3DDC97 : state.equals("broken") ? 0xFFFF6B73 : 0xFF9A9396);
                    if (item.has("how"))
                        context.method_25303(field_22793, fit(item.get("how").getAsString(), w), x, rowY + 19,
                            VeloStyle.textMuted());
                    rowY += 34;
                }
            }
            case REPORT -> {
                context.method_25303(field_22793,
                    reportItem == null ? "Report a bug or an idea" : "Broken: " + reportItemTitle,
                    x, y, VeloStyle.text());
                // Must match the y steps in layoutContent's REPORT branch (16, then 22 for the
                // kind row, 22 for the title, 26 for the text), so the caption sits just above the
                // first attachment row.
                int listY = y + 16 + (reportItem == null ? 22 : 0) + 22 + 22 + 4;
                context.method_25303(field_22793, candidates.isEmpty()
                    ? "Tip: press F2 for a screenshot - it shows up here to attach."
                    : "Attach (newest screenshots and clips):",
                    x, listY - 10, VeloStyle.textMuted());
                // The send status takes the place of the log notice once one exists.
                context.method_25303(field_22793, status.isEmpty() ? "Your game log is attached automatically."
                    : status, x, contentBottom() - 32, VeloStyle.textMuted());
            }
            default -> {
                int ly = y;
                // Wraps the message to the content width, 11 pixels per line.
                for (String line : VeloUi.wrap(message, w)) {
                    context.method_25303(field_22793, line, x, ly, VeloStyle.text());
                    ly += 11;
                }
            }
        }
    }
}
