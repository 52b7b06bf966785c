/*
 * Searches Modrinth for resource packs that match the typed query and the current game version,
 * and shows them as a grid of cards that fetches the next page when scrolled near the end. A
 * chosen pack's primary .zip is downloaded into PackBridge.packDir(). Network work runs on a
 * virtual-thread executor, and each reply is handed back through field_22787.execute, where a
 * generation counter drops replies from superseded searches. Editing the query arms a countdown
 * that method_25393 runs down before startSearch(false) begins. Each render rebuilds the clickable
 * hits that method_25402 tests.
 */
package net.bravovan.velo.client.gui.packs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Browse and install resource packs from Modrinth: sort and paged infinite scroll. Installing
 * drops the pack's .zip into the pack directory and it shows up under "Available" in the pack list.
 */
@Environment(EnvType.CLIENT)
public final class PackLibraryScreen extends VeloWindow {
    /**
     * Base URL; every request path below is appended to it.
     */
    private static final String API = "https://api.modrinth.com/v2";
    /**
     * Shared by searches, version lookups and downloads, with a 10-second connect timeout and
     * redirects followed under HttpClient.Redirect.NORMAL.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * One virtual thread per task, so each search or install runs on its own thread and blocking
     * HTTP calls stay off the thread that renders.
     */
    private static final ExecutorService WORK = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Sent as the search "index" parameter; SORT_LABELS must stay in the same order because both
     * are read with the same sort index.
     */
    private static final String[] SORTS = {"relevance", "downloads", "follows", "updated", "newest"};
    private static final String[] SORT_LABELS = {"Relevance", "Downloads", "Follows", "Updated", "Newest"};
    /**
     * Card height and the gap between cards feed both card placement and the scroll content
     * height, so changing either moves both consistently.
     */
    private static final int CARD_H = 74;
    private static final int GAP = 10;
    /**
     * Results per request. Appended pages use results.size() as the offset, so offsets advance 0,
     * 30, 60 and so on.
     */
    private static final int PAGE = 30;

    /**
     * One search result as read from the JSON; str turns missing string fields into empty strings,
     * and a missing download count becomes 0.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(String projectId, String slug, String title, String author, String description,
                       long downloads, String iconUrl) {}

    /**
     * Click targets rebuilt on every render; method_25402 runs the first one that contains the
     * click.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private final List<Hit> results = new ArrayList<>();
    /**
     * Maps a project id to its icon texture. PLACEHOLDER marks a load already started, so each
     * icon is requested once. The map is concurrent because loader callbacks write to it as well
     * as drawCard.
     */
    private final Map<String, class_2960> icons = new ConcurrentHashMap<>();
    /**
     * Maps a project id to "Installing...", "Installed" or "Failed". It is written from worker
     * threads and read by drawCard to choose the button label.
     */
    private final Map<String, String> installState = new ConcurrentHashMap<>();
    private class_342 search;
    private String query = "";
    private int sort = 0;
    /**
     * Bumped by every fresh search; replies carrying an older value are ignored, so a slow earlier
     * query can't overwrite newer results.
     */
    private int generation;
    private boolean loading;
    /**
     * True while total_hits reports results beyond those loaded; it gates the scroll-triggered
     * page request.
     */
    private boolean more;
    private String error;
    /**
     * Countdown in calls to method_25393 before a fresh search starts. It starts at 1 so the first
     * search runs on the first call, and each edit resets it to 8, which spreads a burst of typing
     * into one search.
     */
    private int searchIn = 1;
    private float scroll;
    private float scrollTarget;
    /**
     * Holds the list's x, y, width and height as last rendered, so method_25401 can tell whether a
     * wheel scroll belongs to the list.
     */
    private int[] listArea = new int[4];
    private String status = "";
    /**
     * Time the status was set; the hint line shows the status for 8 seconds after this.
     */
    private long statusAt;

    public PackLibraryScreen(class_437 parent) {
        super(class_2561.method_43470("Pack Library"), 860, 500);
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        // The search box is rebuilt on each layout and reseeded from query, so the typed text
        // survives a re-layout.
        method_37067();
        search = new class_342(field_22793, contentX() + 22, contentY() + 6, searchWidth() - 28, 12,
                class_2561.method_43470("Search"));
        search.method_47404(VeloUi.placeholder("Search Modrinth resource packs"));
        search.method_1858(false);
        search.method_1852(query);
        // Only a changed value updates query and re-arms the countdown, so the search fires eight
        // calls of method_25393 after the last edit.
        search.method_1863(v -> { if (!v.equals(query)) { query = v; searchIn = 8; } });
        method_37063(search);
    }

    private int searchWidth() {
        // Half the content width clamped to 160..340; for example, a content width of 500 gives
        // 250, and 860 gives 430, which is clamped to 340.
        return Math.max(160, Math.min(340, contentWidth() / 2));
    }

    /**
     * With append false, this starts a new generation, clears the results and scroll, and requests
     * offset 0. With append true, it keeps the current generation and asks for the page after the
     * results already loaded.
     */
    private void startSearch(boolean append) {
        final int gen = append ? generation : ++generation;
        final int offset = append ? results.size() : 0;
        if (!append) {
            results.clear();
            scrollTarget = 0;
            more = false;
        }
        loading = true;
        error = null;
        // Query, version and sort index are captured here, before the worker starts, so the
        // request uses the values of the moment the search began.
        final String text = query.strip();
        final String version = ClientCompat.minecraftVersion();
        final int idx = sort;
        WORK.execute(() -> {
            try {
                // Facet groups are ANDed: resource packs only, plus the current game version when
                // it is known; a blank version leaves the version filter out.
                String facets = "[[\"project_type:resourcepack\"]"
                        + (version.isBlank() ? "" : ",[\"versions:" + version + "\"]") + "]";
                String url = API + "/search?limit=" + PAGE + "&offset=" + offset
                        + "&index=" + SORTS[idx] + "&facets=" + enc(facets)
                        + (text.isEmpty() ? "" : "&query=" + enc(text));
                // A non-200 reply, bad JSON or a missing "hits" array throws, and the catch below
                // reports it.
                JsonObject json = JsonParser.parseString(get(url)).getAsJsonObject();
                List<Hit> page = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray("hits")) {
                    JsonObject o = e.getAsJsonObject();
                    page.add(new Hit(str(o, "project_id"), str(o, "slug"), str(o, "title"),
                            str(o, "author"), str(o, "description"),
                            o.has("downloads") ? o.get("downloads").getAsLong() : 0L,
                            str(o, "icon_url")));
                }
                int total = json.has("total_hits") ? json.get("total_hits").getAsInt() : 0;
                // Results are applied back through field_22787.execute. The generation check drops
                // a reply if another fresh search started meanwhile.
                field_22787.execute(() -> {
                    if (gen != generation) {
                        return;
                    }
                    results.addAll(page);
                    // Paging stops once results reach total_hits or a page comes back empty. For
                    // example, with a total of 75, pages of 30, 30 and 15 bring results.size() to
                    // 75, and more turns false.
                    more = !page.isEmpty() && results.size() < total;
                    loading = false;
                });
            } catch (Exception e) {
                field_22787.execute(() -> {
                    if (gen != generation) {
                        return;
                    }
                    loading = false;
                    more = false;
                    // Shown only when no results are loaded; with results on screen, a failed page
                    // just stops paging.
                    error = "Couldn't reach Modrinth - " + e.getMessage();
                });
            }
        });
    }

    /**
     * Ignores clicks while an install is running or after it succeeded; only a "Failed" state lets
     * the same project be installed again.
     */
    private void install(final Hit hit) {
        if (installState.containsKey(hit.projectId()) && !installState.get(hit.projectId()).startsWith("Failed")) {
            return;
        }
        // Marked before the worker starts, so a second click arriving before the download finishes
        // is ignored.
        installState.put(hit.projectId(), "Installing...");
        final String version = ClientCompat.minecraftVersion();
        WORK.execute(() -> {
            try {
                // First asks for versions built for the current game version, passed as a
                // URL-encoded JSON array, and uses the first entry returned.
                JsonArray versions = JsonParser.parseString(get(API + "/project/" + enc(hit.projectId())
                        + "/version?game_versions=" + enc("[\"" + version + "\"]"))).getAsJsonArray();
                if (versions.isEmpty()) {
                    // No build for this game version: fall back to the project's full version list.
                    versions = JsonParser.parseString(get(API + "/project/" + enc(hit.projectId())
                            + "/version")).getAsJsonArray();
                }
                if (versions.isEmpty()) {
                    throw new IllegalStateException("no files");
                }
                // Takes the first version in the returned array and its primary file.
                JsonObject file = primaryFile(versions.get(0).getAsJsonObject());
                // Slashes, backslashes and ".." are replaced, so the resolved target stays inside
                // the pack directory.
                String name = safeName(str(file, "filename"));
                if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    throw new IllegalStateException("not a .zip pack");
                }
                Path dir = PackBridge.packDir();
                Files.createDirectories(dir);
                Path target = dir.resolve(name);
                // A file already present under that name is kept and not downloaded again; the
                // pack still reports Installed.
                if (!Files.exists(target)) {
                    // The download goes to a .part file and is moved into place afterwards, so an
                    // interrupted or rejected download never sits under the final name.
                    Path tmp = dir.resolve(name + ".part");
                    download(str(file, "url"), tmp, file.has("hashes")
                            ? str(file.getAsJsonObject("hashes"), "sha1") : null);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                installState.put(hit.projectId(), "Installed");
                field_22787.execute(() -> setStatus(hit.title() + " installed - it's under Available in the pack list."));
            } catch (Exception e) {
                installState.put(hit.projectId(), "Failed");
                field_22787.execute(() -> setStatus("Couldn't install " + hit.title() + ": " + e.getMessage()));
            }
        });
    }

    /**
     * Returns the file flagged primary, or the first file when none is flagged; an empty files
     * array makes files.get(0) throw, which install reports as Failed.
     */
    private static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.getAsJsonArray("files");
        for (JsonElement f : files) {
            if (f.getAsJsonObject().has("primary") && f.getAsJsonObject().get("primary").getAsBoolean()) {
                return f.getAsJsonObject();
            }
        }
        return files.get(0).getAsJsonObject();
    }

    /**
     * Streams the body into target in 64 KiB chunks while computing SHA-1 over the same bytes.
     * When sha1 is non-null and doesn't match, the file is deleted and the call throws; a null
     * sha1 skips the check.
     */
    private static void download(String url, Path target, String sha1) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(5)).header("User-Agent", userAgent()).GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("download answered " + response.statusCode());
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = response.body();
                OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of() produces lowercase hex, so the comparison ignores case to accept either
        // form.
        if (sha1 != null && !sha1.equalsIgnoreCase(HexFormat.of().formatHex(digest.digest()))) {
            Files.deleteIfExists(target);
            throw new IllegalStateException("the download was damaged - try again");
        }
    }

    /**
     * Fetches the body as a UTF-8 string with a 20-second request timeout; any status other than
     * 200 throws with the code in the message.
     */
    private static String get(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20)).header("User-Agent", userAgent()).GET().build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Modrinth answered " + response.statusCode());
        }
        return response.body();
    }

    private static String userAgent() {
        return "velo-client/pack-library (client-home.example)";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Missing and JSON-null keys both read as an empty string, so callers test isEmpty or isBlank
     * rather than null.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * For example, "a/../b.zip" becomes "a_.._b.zip" and then "a___b.zip"; a name that is empty
     * after stripping becomes "pack.zip".
     */
    private static String safeName(String name) {
        String n = name.replace('\\', '_').replace('/', '_').replace("..", "_").strip();
        return n.isEmpty() ? "pack.zip" : n;
    }

    private void setStatus(String s) {
        status = s;
        statusAt = System.currentTimeMillis();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Decrements only a positive countdown, so a zero value stays idle until the next edit;
        // the search starts on the call that reaches zero.
        if (searchIn > 0 && --searchIn == 0) {
            startSearch(false);
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        PackUi.frame();
        // Cleared every frame, so only buttons drawn this frame are clickable.
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        int bottom = contentBottom();

        VeloStyle.drawInputField(context, x, y, searchWidth(), 24, search != null && search.method_25370(),
                VeloUi.inside(mouseX, mouseY, x, y, searchWidth(), 24));
        VeloDraw.searchGlyph(context, x + 11, y + 12, 10.0F, 0xff8e8384);

        int bx = x + w - 120;
        // Each click advances to the next sort, wrapping after "newest", and restarts the search
        // from offset 0.
        hits.add(PackUi.button(context, bx, y + 3, 120, 18, "Sort: " + SORT_LABELS[sort],
                0, true, mouseX, mouseY, () -> { sort = (sort + 1) % SORTS.length; startSearch(false); }));
        hits.add(PackUi.button(context, bx - 98, y + 3, 92, 18, "Open folder", 0, true, mouseX, mouseY,
                () -> FileManagerOpener.open(PackBridge.packDir().toFile(), this::setStatus)));

        int top = y + 34;
        int listBottom = bottom - 28;
        int listHeight = listBottom - top;
        listArea = new int[] {x, top, w, listHeight};
        // Three columns from 760 px wide, two from 480 px, else one. For example, w = 800 gives 3
        // columns of (800 - 20) / 3 = 260 px.
        int cols = w >= 760 ? 3 : w >= 480 ? 2 : 1;
        int cardW = (w - GAP * (cols - 1)) / cols;
        // Ceiling division; for example, 31 results in 3 columns make 11 rows.
        int rows = (results.size() + cols - 1) / cols;
        // The extra 30 px leaves room for the "Loading more..." line below the last row.
        float contentH = rows * (CARD_H + GAP) + (more || loading ? 30 : 0);
        float maxScroll = Math.max(0, contentH - listHeight);
        // Clamped each frame, because results and window size can change between wheel events.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        // Eases 35% of the remaining distance per frame, giving a smooth glide toward the target.
        scroll += (scrollTarget - scroll) * 0.35F;
        // Within 40 px of the end, the next page is requested; loading stays true until the reply
        // arrives, so this fires once per page.
        if (more && !loading && scroll >= maxScroll - 40) {
            startSearch(true);
        }

        if (results.isEmpty()) {
            String message = loading ? "Searching Modrinth..." : (error != null ? error : "No packs found");
            int tw = field_22793.method_1727(message);
            MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(message, w - 20)),
                    x + Math.max(0, (w - tw) / 2), top + listHeight / 2 - 4, 0xff8e8384);
        } else {
            context.method_44379(x, top, x + w, listBottom);
            for (int i = 0; i < results.size(); i++) {
                int col = i % cols;
                int row = i / cols;
                int cx = x + col * (cardW + GAP);
                int cy = Math.round(top + row * (CARD_H + GAP) - scroll);
                // Cards wholly above or below the list are skipped.
                if (cy + CARD_H < top || cy > listBottom) {
                    continue;
                }
                drawCard(context, results.get(i), cx, cy, cardW, mouseX, mouseY, top, listBottom);
            }
            if (loading) {
                String more = "Loading more...";
                // Placed just under the last row, so it scrolls with the cards.
                int ly = Math.round(top + rows * (CARD_H + GAP) - scroll) + 8;
                MenuKit.text(context, field_22793, MenuKit.ui(more),
                        x + (w - field_22793.method_1727(more)) / 2, ly, 0xff8e8384);
            }
            context.method_44380();
        }

        // A recent status replaces the default hint for 8 seconds.
        String hint = (!status.isEmpty() && System.currentTimeMillis() - statusAt < 8_000)
                ? status : "Resource packs from Modrinth for " + ClientCompat.minecraftVersion()
                + " - Install puts them in your pack list.";
        MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(hint, w - 110)), x, bottom - 13, 0xff8e8384);
        hits.add(PackUi.button(context, x + w - 86, bottom - 19, 86, 19, "Done", 1, true, mouseX, mouseY,
                this::requestClose));
    }

    private void drawCard(class_332 context, Hit hit, int x, int y, int w, int mouseX, int mouseY,
                          int clipTop, int clipBottom) {
        // The pointer must lie within the list's vertical bounds, so parts of cards scrolled past
        // the edges are neither hovered nor clickable.
        boolean inList = mouseY >= clipTop && mouseY <= clipBottom;
        boolean hovered = inList && VeloUi.inside(mouseX, mouseY, x, y, w, CARD_H);
        float h = PackUi.hover("lib:" + hit.projectId(), hovered);
        int fill = VeloAnim.lerpArgb(0x0cffffff, 0x1affffff, h);
        VeloDraw.fillRounded(context, x, y, w, CARD_H, 8, fill);
        VeloDraw.strokeRounded(context, x, y, w, CARD_H, 8, 0x14ffffff);

        int icon = 48;
        class_2960 texture = icons.get(hit.projectId());
        // The first time a card is drawn starts one load; PLACEHOLDER blocks repeat requests until
        // the callback stores the real texture.
        if (texture == null && !hit.iconUrl().isBlank()) {
            icons.put(hit.projectId(), PLACEHOLDER);
            RemoteTextureLoader.load(hit.iconUrl(), id -> icons.put(hit.projectId(), id));
        }
        // PLACEHOLDER is compared by identity and never drawn; until a real texture arrives, the
        // card shows the title's first letter.
        if (texture != null && texture != PLACEHOLDER) {
            context.method_25302(class_10799.field_56883, texture, x + 8, y + 8, 0.0F, 0.0F, icon, icon, icon, icon,
                    icon, icon);
        } else {
            VeloDraw.fillRounded(context, x + 8, y + 8, icon, icon, 6, 0x22ffffff);
            String letter = hit.title().isEmpty() ? "?" : hit.title().substring(0, 1).toUpperCase(Locale.ROOT);
            MenuKit.text(context, field_22793, MenuKit.uiBold(letter),
                    x + 8 + (icon - field_22793.method_1727(letter)) / 2, y + 8 + icon / 2 - 4, 0xffb3a8a9);
        }

        int tx = x + icon + 16;
        int tw = w - icon - 24;
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(hit.title()), tw),
                tx, y + 8, 0xffede6e6);
        String meta = "by " + hit.author() + "  \u00b7  " + compact(hit.downloads()) + " downloads";
        MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(meta, tw)), tx, y + 20, 0xff8e8384);
        // Wraps to at least 30 px even on very narrow cards.
        List<String> lines = VeloUi.wrap(hit.description(), Math.max(30, tw));
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // When the description runs past two lines, the second line ends in "..." and is
            // trimmed to fit.
            String line = i == 1 && lines.size() > 2 ? VeloUi.trim(lines.get(i) + "...", tw) : lines.get(i);
            context.method_25303(field_22793, line, tx, y + 33 + i * 10, 0xffb3a8a9);
        }

        String state = installState.get(hit.projectId());
        boolean busy = "Installing...".equals(state);
        boolean done = "Installed".equals(state);
        String label = done ? "Installed" : (busy ? "Installing..." : ("Failed".equals(state) ? "Retry" : "Install"));
        int bw = 84;
        VeloUi.Hit button = PackUi.button(context, x + w - bw - 8, y + CARD_H - 24, bw, 18, label,
                done ? 0 : 1, !busy && !done && inList, mouseX, mouseY, () -> install(hit));
        if (inList) {
            hits.add(button);
        }
    }

    /**
     * Sentinel identifier stored in icons to mark a load in progress.
     */
    private static final class_2960 PLACEHOLDER =
            class_2960.method_60655("velo-client", "pack_library_placeholder");

    /**
     * For example, 1_234_567 gives "1.2M", 15_300 gives "15.3k" and 999 gives "999".
     */
    private static String compact(long n) {
        if (n >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
        }
        if (n >= 1_000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1_000.0);
        }
        return String.valueOf(n);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Iterates a copy, so an action that changes hits can't disturb the loop.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each notch moves the target 40 px, and a positive vertical amount scrolls toward the
        // top; scrolls outside the list pass to super.
        if (VeloUi.inside(mouseX, mouseY, listArea[0], listArea[1], listArea[2], listArea[3])) {
            scrollTarget -= (float) verticalAmount * 40;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
