/*
 * Runs the owner's management window, which switches among five tabs: cosmetics, bundles,
 * collections, players and chat reports. Store data arrives from StoreClient as one JSON object
 * held in data. Each store save goes through call(), which marks the screen busy, runs the request
 * and then reloads everything. On every frame renderOverlayLayer repaints the active tab and
 * rebuilds the hits list of clickable regions that the click handler walks. layoutContent
 * recreates the text boxes whenever the tab or selection changes and keeps their text in
 * fieldText, and the mouse wheel scrolls whichever list or picker was last painted under the
 * pointer.
 */
package net.bravovan.velo.client.gui.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.StoreCard;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/**
 * The owner's panel: cosmetics (status, price, last day, collection and the
 * featured collection), bundles, collections, players (coins, Velo+ and
 * cosmetics) and chat reports.
 */
@Environment(EnvType.CLIENT)
public final class OwnerScreen extends VeloWindow {
    /**
     * Starts one player action for a UUID. ok receives the player's refreshed view and fail an
     * error message, matching the StoreClient admin methods that playerCall passes in.
     */
    @Environment(EnvType.CLIENT)
    private interface PlayerCall {
        void start(String uuid, java.util.function.Consumer<JsonObject> ok, java.util.function.Consumer<String> fail);
    }

    /**
     * Ordinal order must match TABS, since headerTab and selectHeaderTab convert between the two
     * by index.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { COSMETICS, BUNDLES, COLLECTIONS, PLAYERS, REPORTS }

    /**
     * drawList calls this once per visible row, with the row's index in the full list, the row's
     * top-left corner and its usable width.
     */
    @Environment(EnvType.CLIENT)
    private interface RowPainter {
        void paint(int index, int x, int y, int width);
    }

    private static final String[] TABS = {"Cosmetics", "Bundles", "Collections", "Players", "Reports"};
    /**
     * Order matters: the editor paints its status pills in this order, and the cosmetics sort
     * reads positions from this list.
     */
    private static final List<String> STATUSES = List.of("released", "testing", "hidden");

    private static final int ROW = 26;
    private static final int FIELD_H = 16;

    /**
     * Both are static, so the chosen tab and the cosmetics filter are shared by every instance and
     * stay set when the screen is closed and opened again.
     */
    private static Tab tab = Tab.COSMETICS;
    private static String filter = "all";

    /**
     * Click targets painted in the current frame. renderOverlayLayer clears them at its start, and
     * the click handler checks them in paint order.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();

    /**
     * The admin store payload (items, bundles, collections, featured). It stays null until the
     * first reload callback arrives.
     */
    private JsonObject data;
    private String status = "";
    private int statusColor;
    /**
     * True while a request from call or playerCall is in flight. call refuses to start another
     * while it is set; failed() and the success callbacks clear it.
     */
    private boolean busy;

    // Scroll offsets, and the last painted list and picker regions for the wheel.
    private int listScroll;
    /**
     * The first visible row of the bundle item picker. The wheel may push it past the end, and
     * drawPicker clamps it when painting.
     */
    private int pickerScroll;
    /**
     * Each array holds x, y, width and height of the region painted last frame, and the wheel
     * handler tests the pointer against them.
     */
    private final int[] listBox = new int[4];
    private final int[] pickerBox = new int[4];

    /**
     * Text of every box by key, kept across layoutContent so typed values survive when the boxes
     * are recreated. text() also reads it for keys whose box does not exist right now.
     */
    private final Map<String, String> fieldText = new HashMap<>();
    /**
     * The boxes that exist for the current layout, under the same keys as fieldText.
     */
    private final Map<String, class_342> fields = new HashMap<>();

    // Cosmetics.
    private String selectedItem;
    /**
     * Unsaved editor values for the selected cosmetic, seeded by selectItem and read by saveItem.
     */
    private String editStatus;
    private String editCollection;
    /**
     * The collection id to feature, where "" stands for the newest collection; it is null only
     * before the first load seeds it.
     */
    private String featuredChoice;

    // Bundles.
    private JsonObject editingBundle; // null when closed, empty object when new
    /**
     * Ids picked for the bundle being edited. Insertion order is kept and becomes the order of the
     * items array that saveBundle sends.
     */
    private final Set<String> bundleItems = new LinkedHashSet<>();
    /**
     * The Live/Off toggle for the edited bundle, sent as its active flag.
     */
    private boolean bundleActive = true;

    // Collections.
    private String selectedCollection; // null none, "" a new one

    // Players.
    private JsonObject view;
    /**
     * The Players tab's own list offset. drawPlayers swaps it through listScroll so that drawList
     * can clamp it.
     */
    private int playerScroll;

    // Reports.
    private JsonArray reports;
    /**
     * Chooses which reports loadReports fetches: all of them when true, only open ones when false.
     */
    private boolean allReports;

    public OwnerScreen(class_437 parent) {
        super(class_2561.method_43470("Owner panel"), 880, 540);
        returnTo(parent);
        // The load is asynchronous, so the first frames paint the loading text until data arrives.
        reload();
    }

    /**
     * Reloads the store payload, and on the Reports tab the report list too. The layout is rebuilt
     * only after data lands, because the cosmetics editor's boxes exist only for an item found in
     * data.
     */
    private void reload() {
        StoreClient.adminCosmetics(data -> {
            this.data = data;
            // The featured pick seeds from the live setting, once.
            if (featuredChoice == null) featuredChoice = str(data, "featured", "");
            layoutContent();
        }, error -> setStatus(error, true));
        // Reports are fetched here only while that tab is showing; selectHeaderTab fetches them on
        // the first visit.
        if (tab == Tab.REPORTS) loadReports();
    }

    private void loadReports() {
        StoreClient.staffReports(allReports ? "all" : "open", result -> {
            // A reply without "reports" becomes an empty array, so drawReports shows its empty
            // message instead of loading forever.
            reports = result.has("reports") ? result.getAsJsonArray("reports") : new JsonArray();
            listScroll = 0;
        }, error -> setStatus(error, true));
    }

    // ---- The shell ----

    @Override
    protected String[] headerTabs() {
        return TABS;
    }

    @Override
    protected int headerTab() {
        return tab.ordinal();
    }

    @Override
    protected void selectHeaderTab(int index) {
        // The index comes from the header, in the same order as TABS and Tab.
        tab = Tab.values()[index];
        listScroll = 0;
        pickerScroll = 0;
        setStatus("", false);
        // Reports load lazily, once. Later visits keep the cached list until the Open/All pills or
        // a resolve action reload it.
        if (tab == Tab.REPORTS && reports == null) loadReports();
        // Each tab has different boxes, so the layout is rebuilt.
        layoutContent();
    }

    /** The count of open reports, shown on the Reports tab. */
    @Override
    protected String headerTabBadge(int index) {
        // The badge counts the loaded list only in open mode, so switching to All hides it. An
        // empty or unloaded list shows no badge.
        if (index == Tab.REPORTS.ordinal() && reports != null && !allReports && !reports.isEmpty())
            return String.valueOf(reports.size());
        return null;
    }

    /** Where the content starts: below the KPI row on the store tabs. */
    private int kpiBottom() {
        // The store tabs reserve 40 px for the 30-px KPI tiles plus a gap; Players and Reports
        // start at the very top.
        return contentY() + (tab == Tab.PLAYERS || tab == Tab.REPORTS ? 0 : 40);
    }

    /** Where the editor pane starts, right of the list's 55%. */
    private int editorX() {
        // Example: with contentX 0 and width 800, the list takes 440 px and the editor starts at
        // 454, 14 px to its right.
        return contentX() + contentWidth() * 55 / 100 + 14;
    }

    private int editorWidth() {
        // Continuing the example, 800 - 454 leaves a 346-px editor.
        return contentX() + contentWidth() - editorX();
    }

    @Override
    protected void layoutContent() {
        // Each box's text is saved before the boxes are dropped, so field() can restore it into
        // the new ones.
        for (var entry : fields.entrySet()) fieldText.put(entry.getKey(), entry.getValue().method_1882());
        fields.clear();
        method_37067();

        int x = contentX();
        int ex = editorX();
        int ew = editorWidth();
        // The vertical positions below mirror the offsets used by the matching draw method, so the
        // labels painted there sit just above these boxes.
        int y = kpiBottom();
        switch (tab) {
            case COSMETICS -> {
                // The search box fills the list width minus the filter pills and an 8-px gap,
                // because drawCosmetics places the pills at the list's right end.
                field("search", x, y, contentWidth() * 55 / 100 - filterWidth() - 8, "Search name or id");
                // The editor boxes exist only for a selected item still present in data; if a
                // reload drops that item, they vanish.
                if (selectedItem != null && item(selectedItem) != null) {
                    // The boxes sit 110 px below the KPI row. drawCosmetics paints its PRICE and
                    // LAST DAY labels at (kpiBottom + 22) + 79, nine pixels above them.
                    y += 110;
                    field("price", ex + 10, y, 80, "Coins");
                    field("until", ex + 100, y, ew - 110, "No end  (YYYY-MM-DD)");
                }
            }
            case BUNDLES -> {
                if (editingBundle != null) {
                    y += 22;
                    // A new bundle is an object without an id. Only then is the id box shown,
                    // sharing the row 40/60 with the name.
                    if (!editingBundle.has("id")) {
                        field("b.id", ex, y, ew * 40 / 100 - 6, "id, e.g. starter_pack");
                        field("b.name", ex + ew * 40 / 100, y, ew * 60 / 100, "Name");
                    } else {
                        field("b.name", ex, y, ew, "Name");
                    }
                    // The rows are 30 px apart. drawBundles paints its PRICE and LAST DAY labels
                    // 21 px below the name row, 9 px above these boxes.
                    field("b.price", ex, y + 30, 90, "Coins");
                    field("b.until", ex + 100, y + 30, ew - 100, "No end  (YYYY-MM-DD)");
                    field("b.description", ex, y + 60, ew, "One line for the store card");
                }
            }
            case COLLECTIONS -> {
                if (selectedCollection != null) {
                    y += 22;
                    // "" marks a new collection, and only a new one gets an id box.
                    if (selectedCollection.isEmpty()) {
                        field("c.id", ex, y, ew * 40 / 100 - 6, "id, e.g. winter");
                        field("c.name", ex + ew * 40 / 100, y, ew * 60 / 100, "Name, e.g. Winterfrost");
                    } else {
                        field("c.name", ex, y, ew, "Name");
                    }
                    field("c.tag", ex, y + 30, ew, "Tag, e.g. CHRISTMAS COLLECTION");
                    field("c.description", ex, y + 60, ew, "Shown on the store banner");
                }
            }
            case PLAYERS -> {
                // This box is present whether or not a player is shown; 90 px are left free for
                // the Look up pill painted at the right.
                field("p.name", x, contentY(), contentWidth() - 90, "Player name or UUID");
                if (view != null) {
                    // The left column takes 46% of the width minus the 14-px gap, the same split
                    // drawPlayers uses.
                    int half = (contentWidth() - 14) * 46 / 100;
                    // This box shares a row with the Apply pill, which drawPlayers paints at
                    // (contentY + 26) + 132; it stops 60 px short to leave room for that pill.
                    field("p.amount", x, contentY() + 158, half - 60, "Custom: 750 or -200");
                    int giveX = x + half + 14;
                    // The box sits between the Cosmetics heading at contentY + 104 and the list
                    // that drawPlayers starts at contentY + 140.
                    field("p.give", giveX, contentY() + 116, x + contentWidth() - giveX, "Give a cosmetic (type a name)");
                }
                method_48265(fields.get("p.name"));
            }
            default -> {}
        }
    }

    /**
     * Builds one box at the given place, restores its remembered text, and registers it in fields
     * and with the screen. The width is at least 20.
     */
    private class_342 field(String key, int x, int y, int width, String placeholder) {
        class_342 box = new class_342(field_22793, x, y, Math.max(20, width), FIELD_H, class_2561.method_43470(placeholder));
        box.method_1880(400);
        box.method_47404(VeloUi.placeholder(placeholder));
        box.method_1852(fieldText.getOrDefault(key, ""));
        // Every edit is written to fieldText at once, so the text survives the next relayout even
        // if nothing has read it yet.
        box.method_1863(text -> {
            fieldText.put(key, text);
            // A changed search starts its list from the top.
            if (key.equals("search") || key.equals("p.give")) {
                listScroll = 0;
                playerScroll = 0;
            }
        });
        fields.put(key, box);
        method_37063(box);
        return box;
    }

    /**
     * Reads the live box when one exists, otherwise the remembered text, otherwise "". The result
     * is always trimmed, so whitespace-only input counts as empty.
     */
    private String text(String key) {
        class_342 box = fields.get(key);
        return (box != null ? box.method_1882() : fieldText.getOrDefault(key, "")).trim();
    }

    /**
     * Writes both the memory and any live box, so the value shows now or after the next
     * layoutContent.
     */
    private void setText(String key, String value) {
        fieldText.put(key, value);
        class_342 box = fields.get(key);
        if (box != null) box.method_1852(value);
    }

    private void setStatus(String text, boolean error) {
        status = text;
        // Errors show in red, other messages in green.
        statusColor = error ? 0xFFFF7A7E : 0xFF3DDC97;
    }

    /**
     * Runs one store request with a status line: working while it runs, done on success. run
     * receives only the success callback, so each caller wires failure itself through failed(). On
     * success, after runs before reload, so the state it sets (a selection, a closed editor) is in
     * place when the fresh data is laid out.
     */
    private void call(
        String working,
        String done,
        java.util.function.Consumer<java.util.function.Consumer<JsonObject>> run,
        Runnable after
    ) {
        // A second click while a request is pending is ignored.
        if (busy) return;
        busy = true;
        setStatus(working, false);
        run.accept(result -> {
            busy = false;
            setStatus(done, false);
            if (after != null) after.run();
            reload();
        });
    }

    /**
     * The shared error callback: it clears busy so the buttons work again and shows the message in
     * red.
     */
    private java.util.function.Consumer<String> failed() {
        return error -> {
            busy = false;
            setStatus(error, true);
        };
    }

    // ---- Rendering ----

    @Override
    protected void renderOverlayLayer(class_332 g, int mx, int my, float tick) {
        // Hits are rebuilt from scratch on every frame, so only what was painted last frame can be
        // clicked.
        hits.clear();
        if (tab != Tab.PLAYERS && tab != Tab.REPORTS) drawKpis(g);
        // Store tabs need data. Until it loads they show Loading..., or the error set by a failed
        // reload.
        if (data == null && tab != Tab.PLAYERS && tab != Tab.REPORTS) {
            MenuKit.text(g, field_22793, MenuKit.ui(status.isEmpty() ? "Loading..." : status),
                contentX(), kpiBottom(), status.isEmpty() ? 0xFF8E8384 : statusColor);
            return;
        }
        switch (tab) {
            case COSMETICS -> drawCosmetics(g, mx, my);
            case BUNDLES -> drawBundles(g, mx, my);
            case COLLECTIONS -> drawCollections(g, mx, my);
            case PLAYERS -> drawPlayers(g, mx, my);
            case REPORTS -> drawReports(g, mx, my);
        }
        // The status line sits at the bottom of the content area, trimmed to its width.
        if (!status.isEmpty()) {
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), contentWidth()),
                contentX(), contentBottom() - 8, statusColor);
        }
    }

    /** The shop's state in four numbers. */
    private void drawKpis(class_332 g) {
        // Counts the three statuses among all items, plus the bundles whose active flag is true.
        // An item with no status counts as testing.
        List<JsonObject> items = items();
        long[] counts = {
            items.stream().filter(item -> status(item).equals("released")).count(),
            items.stream().filter(item -> status(item).equals("testing")).count(),
            items.stream().filter(item -> status(item).equals("hidden")).count(),
            bundles().stream().filter(bundle -> bundle.has("active") && bundle.get("active").getAsBoolean()).count()
        };
        String[] labels = {"Released", "Testing", "Hidden", "Bundles live"};
        int[] colors = {0xFF3DDC97, 0xFF5AA9FF, 0xFFB3A8A9, 0xFFF7C04A};
        // Four tiles with three 8-px gaps fill the width. At width 800 each tile is 194 px wide,
        // at x offsets 0, 202, 404 and 606.
        int width = (contentWidth() - 24) / 4;
        for (int i = 0; i < 4; i++) {
            int x = contentX() + i * (width + 8);
            int y = contentY();
            MenuKit.panel(g, x, y, width, 30, 7);
            VeloDraw.fillCircle(g, x + 10.0f, y + 10.0f, 2.5f, colors[i]);
            MenuKit.text(g, field_22793, MenuKit.ui(labels[i]), x + 16, y + 7, 0xFFB3A8A9);
            MenuKit.text(g, field_22793, MenuKit.displaySm(data == null ? "-" : String.valueOf(counts[i])), x + 8, y + 18, 0xFFEDE6E6);
        }
    }

    // ---- Cosmetics ----

    private void drawCosmetics(class_332 g, int mx, int my) {
        int x = contentX();
        int y = kpiBottom();
        int width = contentWidth() * 55 / 100;

        // Filter pills.
        int fx = x + width - filterWidth();
        for (String entry : List.of("all", "testing", "released", "hidden")) {
            int w = field_22793.method_1727(cap(entry)) + 12;
            String chosen = entry;
            hits.add(VeloUi.pill(g, fx, y + 1, w, 14, cap(entry), entry.equals(filter) ? 1 : 0, mx, my, () -> {
                filter = chosen;
                listScroll = 0;
            }));
            fx += w + 3;
        }

        String q = text("search").toLowerCase(java.util.Locale.ROOT);
        // Keeps items that match the status pill and whose lower-cased name plus id contains the
        // search text. It then sorts testing first, released second and hidden or any other status
        // last, by name within each group. That works because a status's index in STATUSES is 1
        // for testing, 0 for released, and 2 or -1 otherwise.
        List<JsonObject> rows = items().stream()
            .filter(item -> filter.equals("all") || status(item).equals(filter))
            .filter(item -> q.isEmpty() || (str(item, "name", "") + " " + id(item)).toLowerCase(java.util.Locale.ROOT).contains(q))
            .sorted(java.util.Comparator
                .<JsonObject>comparingInt(item -> STATUSES.indexOf(status(item)) == 1 ? 0 : STATUSES.indexOf(status(item)) == 0 ? 1 : 2)
                .thenComparing(item -> str(item, "name", "")))
            .toList();

        int ly = y + 22;
        // The list runs down to 14 px above the content bottom, leaving room for the status line.
        drawList(g, x, ly, width, contentBottom() - 14 - ly, rows.size(), (i, rx, ry, rw) -> {
            JsonObject item = rows.get(i);
            boolean on = id(item).equals(selectedItem);
            rowBackground(g, rx, ry, rw, on, mx, my);
            StoreItems.drawArt(g, id(item), rx + 3, ry + 2, 19);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(str(item, "name", id(item))), rw - 150), rx + 26 + 2, ry + 4, 0xFFEDE6E6);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.mono(id(item)), rw - 150), rx + 26 + 2, ry + 14, 0xFF8E8384);
            statusPill(g, rx + rw - 110, ry + 6, status(item));
            price(g, rx + rw - 48, ry + 8, item.get("price").getAsInt());
            // Each row is 23 px tall inside its 26-px slot, and the whole row selects the item.
            hits.add(new VeloUi.Hit(rx, ry, rw, 23, () -> selectItem(item)));
        });
        if (rows.isEmpty()) MenuKit.text(g, field_22793, MenuKit.ui("Nothing matches."), x + 4, ly + 4, 0xFF8E8384);

        // ---- Editor ----
        int ex = editorX();
        int ew = editorWidth();
        MenuKit.text(g, field_22793, MenuKit.small("STORE FEATURES"), ex, y + 4, 0xFF8E8384);
        List<String> collections = collectionIds();
        // The label is computed each frame and captured by the Feature action, so the success
        // message names the pick that was shown at the click.
        String label = featuredChoice == null || featuredChoice.isEmpty() ? "The newest collection" : collectionName(featuredChoice);
        // Steps through "" and each collection id, wrapping at both ends.
        cycle(g, ex + 70, y, ew - 70 - 64, label, mx, my,
            delta -> featuredChoice = cycleValue(collections, featuredChoice, delta));
        // Sends "" when no pick has been seeded.
        hits.add(VeloUi.pill(g, ex + ew - 58, y, 58, 14, "Feature", 1, mx, my,
            () -> call("Saving...", "The Store now features " + label,
                done -> StoreClient.adminFeatured(featuredChoice == null ? "" : featuredChoice, done, failed()), null)));

        // The selection may point at an item missing from the latest data; in that case the hint
        // shows instead of the editor.
        JsonObject item = selectedItem == null ? null : item(selectedItem);
        y += 22;
        if (item == null) {
            editorHint(g, ex, y, ew, """
                Pick a cosmetic to change its status, price, last day or \
                collection.

                Released = in the store (inside its window). Testing = only \
                you hand it out, and everyone sees it on whoever has it. \
                Hidden = out of the store, but owners keep it.""");
            return;
        }

        // The panel runs down to the bottom margin.
        MenuKit.panel(g, ex, y, ew, contentBottom() - 14 - y, 9);
        StoreItems.drawArt(g, selectedItem, ex + 10, y + 10, 44);
        MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.display(str(item, "name", selectedItem)), ew - 70), ex + 62, y + 14, 0xFFEDE6E6);
        MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.mono(selectedItem), ew - 70), ex + 62, y + 30, 0xFF8E8384);

        fieldLabel(g, ex + 10, y + 62, "STATUS");
        int px = ex + 62;
        // Pills are laid left to right in STATUSES order. A click only changes editStatus; nothing
        // is sent until Save.
        for (String s : STATUSES) {
            int w = field_22793.method_1727(cap(s)) + 14;
            hits.add(VeloUi.pill(g, px, y + 58, w, 14, cap(s), s.equals(editStatus) ? 1 : 0, mx, my, () -> editStatus = s));
            px += w + 4;
        }

        fieldLabel(g, ex + 10, y + 79, "PRICE");
        fieldLabel(g, ex + 100, y + 79, "LAST DAY IN THE STORE");

        // cy is kpiBottom + 136, below the price and last-day boxes that layoutContent placed at
        // kpiBottom + 110.
        int cy = y + 114;
        fieldLabel(g, ex + 10, cy + 3, "COLLECTION");
        // "" or null shows None. An id missing from collections shows the raw id, through
        // collectionName.
        String collection = editCollection == null || editCollection.isEmpty() ? "None" : collectionName(editCollection);
        cycle(g, ex + 80, cy, ew - 90, collection, mx, my,
            delta -> editCollection = cycleValue(collections, editCollection, delta));

        hits.add(VeloUi.pill(g, ex + 10, cy + 26, ew - 20, 18, busy ? "Saving..." : "Save", 1, mx, my, this::saveItem));
    }

    /**
     * Must list the same entries as the pill loop in drawCosmetics, so that the search box ends
     * where the pills begin.
     */
    private static final List<String> FILTERS = List.of("all", "testing", "released", "hidden");

    /** Width of the pill row, measured exactly as it is painted. */
    private int filterWidth() {
        int width = 0;
        // Each pill is its label width plus 12 px of padding plus a 3-px gap, the same sum the
        // paint loop adds to fx.
        for (String entry : FILTERS) width += field_22793.method_1727(cap(entry)) + 12 + 3;
        return width;
    }

    /**
     * Copies the item's values into the editor state and boxes, then relays out so the price and
     * last-day boxes exist.
     */
    private void selectItem(JsonObject item) {
        selectedItem = id(item);
        editStatus = status(item);
        editCollection = str(item, "collection", "");
        setText("price", String.valueOf(item.get("price").getAsInt()));
        // A missing or null end leaves the box empty, which means no end.
        setText("until", item.has("availableUntil") && !item.get("availableUntil").isJsonNull()
            ? lastDay(item.get("availableUntil").getAsLong()) : "");
        layoutContent();
    }

    /**
     * Validates the price and then the date before sending; either failure shows a message and
     * sends nothing.
     */
    private void saveItem() {
        JsonObject change = new JsonObject();
        change.addProperty("id", selectedItem);
        change.addProperty("status", editStatus);
        try {
            // The text is trimmed. Parsing fails on empty text, decimals, or values outside int
            // range.
            change.addProperty("price", Integer.parseInt(text("price")));
        } catch (NumberFormatException e) {
            setStatus("Price: a whole number", true);
            return;
        }
        change.addProperty("collection", editCollection == null ? "" : editCollection);
        // parseDay returns null both for empty text and for unparseable text; the next check tells
        // the two apart.
        Long until = parseDay(text("until"));
        if (until == null && !text("until").isEmpty()) {
            setStatus("Last day: like 2026-12-31, or empty for no end", true);
            return;
        }
        // The key is left out when there is no end, and the second argument below passes whether
        // the date box was empty.
        if (until != null) change.addProperty("availableUntil", until);
        // The success message names the item as it stood before the save.
        call("Saving...", "Saved " + str(item(selectedItem), "name", selectedItem),
            done -> StoreClient.adminUpdateCosmetic(change, until == null, done, failed()), null);
    }

    // ---- Bundles ----

    private void drawBundles(class_332 g, int mx, int my) {
        int x = contentX();
        int y = kpiBottom();
        int width = contentWidth() * 55 / 100;
        List<JsonObject> bundles = bundles();

        // Which hint shows depends on whether any bundles exist.
        MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.ui(bundles.isEmpty()
            ? "No bundles of your own: the store offers each collection at 20% off."
            : "A player who owns part of a bundle pays its rate for the rest."), width - 96),
            x, y + 4, 0xFF8E8384);
        hits.add(VeloUi.pill(g, x + width - 90, y, 90, 15, "+ New bundle", 1, mx, my, () -> editBundle(null)));

        int ly = y + 22;
        drawList(g, x, ly, width, contentBottom() - 14 - ly, bundles.size(), (i, rx, ry, rw) -> {
            JsonObject bundle = bundles.get(i);
            // A row is highlighted when its id equals the edited bundle's. The null fallback means
            // a row without an id never matches.
            boolean on = editingBundle != null && str(editingBundle, "id", "").equals(str(bundle, "id", null));
            rowBackground(g, rx, ry, rw, on, mx, my);
            JsonArray ids = bundle.getAsJsonArray("items");
            // Shows up to three overlapping item icons, 12 px apart.
            for (int k = 0; k < Math.min(3, ids.size()); k++) {
                StoreItems.drawArt(g, ids.get(k).getAsString(), rx + 3 + k * 12, ry + 2, 19);
            }
            // The text starts after the icons: at rx + 61 with three icons, at rx + 25 with none.
            int tx = rx + 3 + Math.min(3, ids.size()) * 12 + 26 - 4;
            Long until = longOrNull(bundle, "availableUntil");
            boolean active = bundle.has("active") && bundle.get("active").getAsBoolean();
            // A window ending at or before now shows ended, which outranks the live/off flag.
            boolean ended = until != null && until <= System.currentTimeMillis();
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(str(bundle, "name", "")), rw - tx + rx - 120), tx, ry + 4, 0xFFEDE6E6);
            MenuKit.text(g, field_22793, MenuKit.ui(ids.size() + " items" + (until != null ? "  \u00b7  until " + lastDay(until) : "")), tx, ry + 14, 0xFF8E8384);
            statusPill(g, rx + rw - 110, ry + 6, ended ? "ended" : active ? "live" : "off");
            price(g, rx + rw - 48, ry + 8, bundle.get("price").getAsInt());
            hits.add(new VeloUi.Hit(rx, ry, rw, 23, () -> editBundle(bundle)));
        });

        int ex = editorX();
        int ew = editorWidth();
        if (editingBundle == null) {
            editorHint(g, ex, y, ew, """
                Pick a bundle to edit it, or make a new one.

                Only items that are released and in their window are sold.""");
            return;
        }
        // The bundle is new when the edited object lacks an id. saveBundle's after step swaps in
        // the saved body, which has one.
        boolean isNew = !editingBundle.has("id");
        MenuKit.text(g, field_22793, MenuKit.uiBold(isNew ? "New bundle" : "Edit " + str(editingBundle, "name", "")), ex, y + 4, 0xFFEDE6E6);

        y += 22;
        MenuKit.text(g, field_22793, MenuKit.small("PRICE"), ex, y + 21, 0xFF8E8384);
        MenuKit.text(g, field_22793, MenuKit.small("LAST DAY"), ex + 100, y + 21, 0xFF8E8384);
        // oy is kpiBottom + 104, below the description box at kpiBottom + 82.
        int oy = y + 82;
        hits.add(VeloUi.pill(g, ex, oy, 76, 14, bundleActive ? "Live" : "Off", bundleActive ? 1 : 0, mx, my, () -> bundleActive = !bundleActive));
        // Sums the picked items' current prices; ids no longer present in data add nothing.
        int separate = 0;
        for (String id : bundleItems) {
            JsonObject chosen = item(id);
            separate += chosen == null ? 0 : chosen.get("price").getAsInt();
        }
        String summary = bundleItems.size() + (bundleItems.size() == 1 ? " item" : " items")
            + "  \u00b7  " + String.format(java.util.Locale.ROOT, "%,d", separate) + " separately";
        // With no parseable price the saving part is left out. With a zero total it is left out
        // too, which avoids dividing by zero.
        try {
            int bundlePrice = Integer.parseInt(text("b.price"));
            if (separate > 0) {
                // Example: a 1,000 total at price 800 gives round(100 × 200 / 1,000) = 20, shown
                // as save 20%.
                long saving = Math.round(100.0 * (separate - bundlePrice) / separate);
                summary += "  \u00b7  " + (saving > 0 ? "save " + saving + "%"
                    : saving < 0 ? "dearer than separately" : "no saving");
            }
        } catch (NumberFormatException ignored) {}
        MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.ui(summary), ew - 170), ex + 82, oy + 3, 0xFFB3A8A9);
        int sep = separate;
        // Sets the price to 80% of the separate total, rounded to the nearest 10 and at least 10.
        // A total of 1,234 gives 987.2, which is 98.72 tens, rounded to 99, so the price is 990.
        hits.add(VeloUi.pill(g, ex + ew - 80, oy, 80, 14, "Use 20% off", 0, mx, my,
            () -> { if (sep > 0) setText("b.price", String.valueOf(Math.max(10, Math.round(sep * 0.8 / 10.0) * 10))); }));

        int py = oy + 22;
        // The picker height leaves 26 px for the button row plus the 14-px margin.
        int ph = contentBottom() - 14 - 26 - py;
        // Released items come first, because false sorts before true; within each group items sort
        // by name.
        List<JsonObject> all = items().stream()
            .sorted(java.util.Comparator
                .<JsonObject, Boolean>comparing(item -> !status(item).equals("released"))
                .thenComparing(item -> str(item, "name", "")))
            .toList();
        drawPicker(g, ex, py, ew, ph, all, mx, my);

        // The buttons sit 20 px above the bottom margin. An existing bundle splits the row between
        // Save and Delete with an 8-px gap.
        int by = contentBottom() - 14 - 20;
        int bw = isNew ? ew : (ew - 8) / 2;
        hits.add(VeloUi.pill(g, ex, by, bw, 18, busy ? "Saving..." : isNew ? "Create bundle" : "Save bundle", 1, mx, my, this::saveBundle));
        if (!isNew) {
            String id = str(editingBundle, "id", "");
            // After a delete the editor closes before the reload runs.
            hits.add(VeloUi.pill(g, ex + bw + 8, by, bw, 18, "Delete", 3, mx, my,
                () -> call("Deleting...", "Deleted the bundle", done -> StoreClient.adminDeleteBundle(id, done, failed()),
                    () -> editingBundle = null)));
        }
    }

    /** A scrollable, selectable item list for bundles. */
    private void drawPicker(class_332 g, int x, int y, int w, int h, List<JsonObject> all, int mx, int my) {
        // Saves the region for the wheel handler.
        pickerBox[0] = x; pickerBox[1] = y; pickerBox[2] = w; pickerBox[3] = h;
        int rowH = 18;
        // Rows are 18 px high, and at least one row counts as visible.
        int visible = Math.max(1, h / rowH);
        // When every item fits, the max with 0 wins, so a short list never scrolls. Example: with
        // 30 items and 10 visible, an offset of 25 clamps to 20.
        pickerScroll = Math.max(0, Math.min(pickerScroll, all.size() - visible));
        VeloDraw.fillRounded(g, x, y, w, h, 7, 0x0DFFFFFF);
        g.method_44379(x, y, x + w, y + h);
        // Only the visible rows are painted and get hits.
        for (int i = pickerScroll; i < all.size() && i < pickerScroll + visible; i++) {
            JsonObject item = all.get(i);
            String id = id(item);
            int ry = y + 2 + (i - pickerScroll) * rowH;
            boolean on = bundleItems.contains(id);
            boolean hover = MenuKit.inside(mx, my, x, ry, w, rowH);
            if (hover) VeloDraw.fillRounded(g, x + 2, ry, w - 4, rowH - 1, 5, 0x0FFFFFFF);
            VeloDraw.fillRounded(g, x + 6, ry + 4, 10, 10, 3, on ? MenuKit.accent() : 0x1FFFFFFF);
            if (on) MenuKit.icon(g, "d_check", x + 7, ry + 5, 8, MenuKit.onAccent());
            StoreItems.drawArt(g, id, x + 21, ry + 1, rowH - 2);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(str(item, "name", id)), w - 130), x + 23 + rowH, ry + 5, 0xFFEDE6E6);
            String meta = String.format(java.util.Locale.ROOT, "%,d", item.get("price").getAsInt())
                + (status(item).equals("released") ? "" : "  \u00b7  " + status(item));
            var metaText = MenuKit.ui(meta);
            MenuKit.text(g, field_22793, metaText, x + w - 8 - field_22793.method_27525(metaText), ry + 5, 0xFF8E8384);
            hits.add(new VeloUi.Hit(x, ry, w, rowH, () -> {
                // Toggles the item: remove reports whether the id was there, and if it was not,
                // the id is added at the end of the pick order.
                if (!bundleItems.remove(id)) bundleItems.add(id);
            }));
        }
        g.method_44380();
    }

    /**
     * Opens the editor on a deep copy of the bundle, or on an empty object for a new one, so edits
     * never touch data. Every box is refilled and the picker scrolls back to the top.
     */
    private void editBundle(JsonObject bundle) {
        editingBundle = bundle == null ? new JsonObject() : bundle.deepCopy();
        bundleItems.clear();
        if (bundle != null) bundle.getAsJsonArray("items").forEach(e -> bundleItems.add(e.getAsString()));
        // A missing active flag counts as live, and so does a new bundle.
        bundleActive = bundle == null || !bundle.has("active") || bundle.get("active").getAsBoolean();
        // Only new bundles show the id box, so it always starts empty.
        setText("b.id", "");
        setText("b.name", bundle == null ? "" : str(bundle, "name", ""));
        setText("b.price", bundle == null ? "" : String.valueOf(bundle.get("price").getAsInt()));
        setText("b.description", bundle == null ? "" : str(bundle, "description", ""));
        Long until = bundle == null ? null : longOrNull(bundle, "availableUntil");
        setText("b.until", until == null ? "" : lastDay(until));
        pickerScroll = 0;
        layoutContent();
    }

    /**
     * Checks the id and name, then at least two items, a whole-number price and a valid last day,
     * in that order, stopping at the first failure.
     */
    private void saveBundle() {
        boolean isNew = !editingBundle.has("id");
        // Ids typed for a new bundle are lower-cased; an existing bundle keeps its stored id.
        String id = isNew ? text("b.id").toLowerCase(java.util.Locale.ROOT) : str(editingBundle, "id", "");
        if (id.isEmpty() || text("b.name").isEmpty()) {
            setStatus("A bundle needs an id and a name", true);
            return;
        }
        if (bundleItems.size() < 2) {
            setStatus("Pick at least two items", true);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("name", text("b.name"));
        body.addProperty("description", text("b.description"));
        try {
            body.addProperty("price", Integer.parseInt(text("b.price")));
        } catch (NumberFormatException e) {
            setStatus("Price: a whole number", true);
            return;
        }
        JsonArray items = new JsonArray();
        bundleItems.forEach(items::add);
        body.add("items", items);
        body.addProperty("active", bundleActive);
        Long until = parseDay(text("b.until"));
        if (until == null && !text("b.until").isEmpty()) {
            setStatus("Last day: like 2026-12-31, or empty for no end", true);
            return;
        }
        if (until != null) body.addProperty("availableUntil", until);
        // On success the editor holds the sent body. Because that body has an id, the editor
        // reopens in edit mode after the reload.
        call("Saving...", "Saved " + text("b.name"), done -> StoreClient.adminBundle(body, done, failed()),
            () -> editingBundle = body);
    }

    // ---- Collections ----

    private void drawCollections(class_332 g, int mx, int my) {
        int x = contentX();
        int y = kpiBottom();
        int width = contentWidth() * 55 / 100;
        List<JsonObject> collections = new ArrayList<>();
        // data is non-null here, because renderOverlayLayer returns early on the store tabs until
        // it loads.
        data.getAsJsonArray("collections").forEach(e -> collections.add(e.getAsJsonObject()));

        MenuKit.text(g, field_22793, MenuKit.ui("Drops: the Store's banner shows the featured one."), x, y + 4, 0xFF8E8384);
        hits.add(VeloUi.pill(g, x + width - 104, y, 104, 15, "+ New collection", 1, mx, my, () -> editCollection(null)));

        int ly = y + 22;
        drawList(g, x, ly, width, contentBottom() - 14 - ly, collections.size(), (i, rx, ry, rw) -> {
            JsonObject c = collections.get(i);
            String id = str(c, "id", "");
            rowBackground(g, rx, ry, rw, id.equals(selectedCollection), mx, my);
            // Counts the items whose collection matches, scanning all items for every painted row.
            long count = items().stream().filter(it -> str(it, "collection", "").equals(id)).count();
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(str(c, "name", id)), rw - 120), rx + 8, ry + 4, 0xFFEDE6E6);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.small(str(c, "tag", "").toUpperCase(java.util.Locale.ROOT)), rw - 120), rx + 8, ry + 15, MenuKit.accentText());
            // The tag follows the live featured setting from data, not the unsaved pick in the
            // editor.
            if (id.equals(str(data, "featured", ""))) statusPill(g, rx + rw - 120, ry + 6, "featured");
            var n = MenuKit.ui(count + (count == 1 ? " item" : " items"));
            MenuKit.text(g, field_22793, n, rx + rw - 8 - field_22793.method_27525(n), ry + 8, 0xFF8E8384);
            hits.add(new VeloUi.Hit(rx, ry, rw, 23, () -> editCollection(c)));
        });

        int ex = editorX();
        int ew = editorWidth();
        if (selectedCollection == null) {
            editorHint(g, ex, y, ew, "Pick a collection to rename it or change its tag and description - or make a new drop.");
            return;
        }
        MenuKit.text(g, field_22793, MenuKit.uiBold(selectedCollection.isEmpty() ? "New collection" : "Edit " + collectionName(selectedCollection)), ex, y + 4, 0xFFEDE6E6);
        // The save button sits below the three boxes at kpiBottom + 22, + 52 and + 82.
        int by = y + 22 + 84;
        hits.add(VeloUi.pill(g, ex, by, ew, 18, busy ? "Saving..." : selectedCollection.isEmpty() ? "Create collection" : "Save", 1, mx, my, this::saveCollection));
    }

    private void editCollection(JsonObject c) {
        // A null collection means a new one, marked "".
        selectedCollection = c == null ? "" : str(c, "id", "");
        setText("c.id", "");
        setText("c.name", c == null ? "" : str(c, "name", ""));
        setText("c.tag", c == null ? "" : str(c, "tag", ""));
        setText("c.description", c == null ? "" : str(c, "description", ""));
        layoutContent();
    }

    private void saveCollection() {
        // A new collection's id is typed and lower-cased; an existing one keeps its selected id.
        String id = selectedCollection.isEmpty() ? text("c.id").toLowerCase(java.util.Locale.ROOT) : selectedCollection;
        if (id.isEmpty() || text("c.name").isEmpty()) {
            setStatus("A collection needs an id and a name", true);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("name", text("c.name"));
        body.addProperty("tag", text("c.tag"));
        body.addProperty("description", text("c.description"));
        // After a successful create, the new id becomes the selection, so the editor switches from
        // new to edit.
        call("Saving...", "Saved " + text("c.name"), done -> StoreClient.adminCollection(body, done, failed()),
            () -> selectedCollection = id);
    }

    // ---- Players ----

    private void lookup(String name) {
        // Blank input or a pending request does nothing. Otherwise the text is sent as typed.
        if (name.isBlank() || busy) return;
        playerCall("Looking up...", name, StoreClient::adminLookup);
    }

    /**
     * Runs one player request. On success the returned object becomes the shown player, the scroll
     * resets, the status clears, and the layout is rebuilt so the amount and give boxes appear.
     * Unlike call, it does not check busy itself and does not reload the store data.
     */
    private void playerCall(String working, String target, PlayerCall run) {
        busy = true;
        setStatus(working, false);
        run.start(
            target,
            result -> {
                busy = false;
                view = result;
                playerScroll = 0;
                setStatus("", false);
                StoreClient.refresh(true, null);
                layoutContent();
            },
            failed()
        );
    }

    private String uuid() {
        // Only valid while view is set. The action lambdas call it at click time, so they act on
        // whichever player is shown then.
        return view.get("uuid").getAsString();
    }

    private void drawPlayers(class_332 g, int mx, int my) {
        int x = contentX();
        int y = contentY();
        int width = contentWidth();
        hits.add(VeloUi.pill(g, x + width - 84, y, 84, 16, busy ? "Working..." : "Look up", 1, mx, my, () -> lookup(text("p.name"))));

        if (view == null) {
            MenuKit.text(g, field_22793, MenuKit.ui("Look a player up to see their coins, Velo+ and cosmetics - and manage them here. Several names at once (comma separated) for giveaways."), x, y + 30, 0xFFB3A8A9);
            return;
        }

        y += 26;
        String name = view.get("username").getAsString();
        int balance = view.get("balance").getAsInt();
        // A missing plusUntil counts as 0, which reads as not subscribed.
        long plusUntil = view.has("plusUntil") ? view.get("plusUntil").getAsLong() : 0;
        // An end time in the past also counts as not subscribed.
        boolean plus = plusUntil > System.currentTimeMillis();
        JsonArray owned = view.getAsJsonArray("owned");

        PlayerHeads.draw(g, uuid(), name, x, y + 2, 28);
        MenuKit.text(g, field_22793, MenuKit.display(name), x + 36, y + 4, 0xFFEDE6E6);
        MenuKit.text(g, field_22793, MenuKit.mono(uuid()), x + 36, y + 18, 0xFF8E8384);

        // Three tiles with two 6-px gaps.
        int tileW = (width - 12) / 3;
        stat(g, x, y + 34, tileW, "Coins", String.format(java.util.Locale.ROOT, "%,d", balance), 0xFFFFD56A);
        stat(g, x + tileW + 6, y + 34, tileW, "Velo+", plus ? remaining(plusUntil) : "Not subscribed", plus ? 0xFFFF6B6B : 0xFFB3A8A9);
        stat(g, x + (tileW + 6) * 2, y + 34, tileW, "Cosmetics", String.valueOf(owned.size()), 0xFFEDE6E6);

        int half = (width - 14) * 46 / 100;
        int ly = y + 78;
        MenuKit.text(g, field_22793, MenuKit.uiBold("Coins"), x, ly, 0xFFEDE6E6);
        int px = x;
        int py = ly + 12;
        // Preset amounts. A pill wraps to a new 18-px row when it would pass the left column's
        // edge at x + half, and negative amounts use style 3.
        for (int amount : new int[]{-1000, -500, -100, 100, 500, 1000, 5000}) {
            String label = (amount > 0 ? "+" : "") + amount;
            int w = field_22793.method_1727(label) + 12;
            if (px + w > x + half) {
                px = x;
                py += 18;
            }
            hits.add(VeloUi.pill(g, px, py, w, 14, label, amount > 0 ? 0 : 3, mx, my,
                () -> playerCall("Applying coins...", uuid(), (uuid, done, fail) -> StoreClient.adminCoins(uuid, amount, "owner panel", done, fail))));
            px += w + 4;
        }
        // Apply sits at y + 132, on the same row as the p.amount box.
        hits.add(VeloUi.pill(g, x + half - 54, y + 132, 54, 16, "Apply", 1, mx, my, () -> {
            try {
                // A leading + is stripped; empty or non-integer text shows the error instead.
                int amount = Integer.parseInt(text("p.amount").replace("+", ""));
                playerCall("Applying coins...", uuid(), (uuid, done, fail) -> StoreClient.adminCoins(uuid, amount, "owner panel", done, fail));
            } catch (NumberFormatException e) {
                setStatus("Coins: a whole number, e.g. 500 or -200", true);
            }
        }));

        int vy = y + 160;
        MenuKit.text(g, field_22793, MenuKit.uiBold("Velo+"), x, vy, 0xFFEDE6E6);
        px = x;
        py = vy + 12;
        // The Velo+ pills stay on one row and do not wrap.
        for (int days : new int[]{1, 7, 14, 30, 90, 365}) {
            String label = "+" + days + "d";
            int w = field_22793.method_1727(label) + 12;
            hits.add(VeloUi.pill(g, px, py, w, 14, label, 0, mx, my,
                () -> playerCall("Giving Velo+...", uuid(), (uuid, done, fail) -> StoreClient.adminPlus(uuid, days, done, fail))));
            px += w + 4;
        }
        // End Velo+ appears only while the player is subscribed, and it sends 0 days.
        if (plus) hits.add(VeloUi.pill(g, px, py, 62, 14, "End Velo+", 3, mx, my,
            () -> playerCall("Ending Velo+...", uuid(), (uuid, done, fail) -> StoreClient.adminPlus(uuid, 0, done, fail))));
        MenuKit.text(g, field_22793, MenuKit.ui("Days add to what they have."), x, py + 20, 0xFF8E8384);

        int rx = x + half + 14;
        int rw = x + width - rx;
        MenuKit.text(g, field_22793, MenuKit.uiBold("Cosmetics"), rx, ly, 0xFFEDE6E6);
        hits.add(VeloUi.pill(g, rx + rw - 104, ly - 2, 100, 14, "Give everything", 1, mx, my,
            () -> playerCall("Giving everything...", uuid(), StoreClient::adminGrantAll)));

        // With text in p.give, the list shows matching cosmetics the player does not own, sorted
        // by id. Otherwise it shows the owned list in the order returned.
        String query = text("p.give").toLowerCase(java.util.Locale.ROOT);
        boolean giving = !query.isEmpty();
        List<String> ids = new ArrayList<>();
        if (giving) {
            for (JsonObject item : items()) {
                // The name is matched lower-cased; the id is matched as stored.
                if (str(item, "name", "").toLowerCase(java.util.Locale.ROOT).contains(query) || id(item).contains(query)) {
                    if (!contains(owned, id(item))) ids.add(id(item));
                }
            }
            ids.sort(String::compareTo);
        } else {
            owned.forEach(e -> ids.add(e.getAsString()));
        }
        // The list starts at contentY + 140, below the give box.
        int listY = contentY() + 26 + 114;
        // drawList clamps listScroll, so the player offset is loaded into it, clamped, and written
        // back below. On this tab the wheel moves playerScroll.
        listScroll = playerScroll;
        drawList(g, rx, listY, rw, contentBottom() - 14 - listY, ids.size(), (i, bx, by, bw) -> {
            String id = ids.get(i);
            JsonObject item = item(id);
            VeloDraw.fillRounded(g, bx, by, bw, 23, 6, 0x0DFFFFFF);
            StoreItems.drawArt(g, id, bx + 3, by + 2, 19);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(str(item, "name", id)), bw - 100), bx + 26 + 2, by + 4, 0xFFEDE6E6);
            MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.mono(id), bw - 100), bx + 26 + 2, by + 14, 0xFF8E8384);
            if (giving) {
                hits.add(VeloUi.pill(g, bx + bw - 56, by + 4, 52, 14, "Give", 1, mx, my,
                    () -> {
                        // The query is cleared before the request, so the list returns to the
                        // owned items.
                        setText("p.give", "");
                        playerCall("Giving...", uuid(), (uuid, done, fail) -> StoreClient.adminItem(uuid, id, true, done, fail));
                    }));
            } else {
                hits.add(VeloUi.pill(g, bx + bw - 62, by + 4, 58, 14, "Remove", 3, mx, my,
                    () -> playerCall("Removing...", uuid(), (uuid, done, fail) -> StoreClient.adminItem(uuid, id, false, done, fail))));
            }
        });
        playerScroll = listScroll;
        if (ids.isEmpty()) MenuKit.text(g, field_22793, MenuKit.ui(giving ? "No matching cosmetic they don't own." : "Owns no cosmetics."), rx + 4, listY + 4, 0xFF8E8384);
    }

    private void stat(class_332 g, int x, int y, int w, String label, String value, int color) {
        MenuKit.panel(g, x, y, w, 34, 7);
        MenuKit.text(g, field_22793, MenuKit.ui(label), x + 8, y + 6, 0xFF8E8384);
        MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(value), w - 16), x + 8, y + 19, color);
    }

    // ---- Reports ----

    private void drawReports(class_332 g, int mx, int my) {
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        // Switching between Open and All reloads the list from the server.
        hits.add(VeloUi.pill(g, x, y, 50, 14, "Open", allReports ? 0 : 1, mx, my, () -> {
            allReports = false;
            loadReports();
        }));
        hits.add(VeloUi.pill(g, x + 54, y, 40, 14, "All", allReports ? 1 : 0, mx, my, () -> {
            allReports = true;
            loadReports();
        }));

        // reports stays null until the first loadReports reply.
        if (reports == null) {
            MenuKit.text(g, field_22793, MenuKit.ui("Loading..."), x, y + 24, 0xFF8E8384);
            return;
        }
        if (reports.isEmpty()) {
            MenuKit.text(g, field_22793, MenuKit.ui(allReports ? "No reports yet." : "No open reports - all quiet."), x, y + 24, 0xFF8E8384);
            return;
        }

        int cardH = 74;
        int top = y + 22;
        int h = contentBottom() - 14 - top;
        listBox[0] = x; listBox[1] = top; listBox[2] = w; listBox[3] = h;
        // Each card takes 74 px plus a 6-px gap, so a 400-px area shows 5 cards.
        int visible = Math.max(1, h / (cardH + 6));
        // Clamps the offset the same way drawPicker does.
        listScroll = Math.max(0, Math.min(listScroll, reports.size() - visible));

        for (int i = listScroll; i < reports.size() && i < listScroll + visible; i++) {
            JsonObject r = reports.get(i).getAsJsonObject();
            int cy = top + (i - listScroll) * (cardH + 6);
            MenuKit.panel(g, x, cy, w, cardH, 8);
            var tag = MenuKit.small(str(r, "category", "report").toUpperCase(java.util.Locale.ROOT));
            int tw = field_22793.method_27525(tag) + 10;
            VeloDraw.fillRounded(g, x + 8, cy + 8, tw, 11, 3, 0xFFD93A3A);
            MenuKit.text(g, field_22793, tag, x + 13, cy + 11, 0xFFFFFFFF);
            MenuKit.text(g, field_22793, MenuKit.uiBold(str(r, "reporterName", "?") + "  reported  " + str(r, "targetName", "?")),
                x + 14 + tw, cy + 10, 0xFFEDE6E6);
            String when = VeloUi.ago(r.get("at").getAsLong());
            MenuKit.text(g, field_22793, MenuKit.ui(("party".equals(str(r, "context", "")) ? "Party chat" : "Direct messages") + "  \u00b7  " + when
                + (str(r, "reason", "").isBlank() ? "" : "  \u00b7  \"" + str(r, "reason", "") + "\"")),
                x + 8, cy + 24, 0xFFB3A8A9);

            // A report without messages gets an empty array; only the last two messages are shown.
            JsonArray messages = r.has("messages") ? r.getAsJsonArray("messages") : new JsonArray();
            String target = str(r, "targetName", "");
            int my2 = cy + 36;
            // Starts two messages from the end, or at 0 when there are fewer.
            for (int k = Math.max(0, messages.size() - 2); k < messages.size(); k++) {
                JsonObject m = messages.get(k).getAsJsonObject();
                String line = str(m, "fromName", "?") + ": " + str(m, "text", "");
                // Lines from the reported player are tinted red.
                MenuKit.text(g, field_22793, MenuKit.fit(field_22793, MenuKit.ui(line), w - 250), x + 8, my2,
                    str(m, "fromName", "").equals(target) ? 0xFFFFB4B4 : 0xFFB3A8A9);
                my2 += 10;
            }
            if (messages.isEmpty()) MenuKit.text(g, field_22793, MenuKit.ui("No messages attached."), x + 8, my2, 0xFF8E8384);

            String id = str(r, "id", "");
            // A missing status counts as open, which shows the action buttons. Any other status
            // shows as capitalised text instead.
            if ("open".equals(str(r, "status", "open"))) {
                // Buttons are laid out right to left: each one subtracts its width from bx,
                // paints, then leaves a 4-px gap, so Ban for good ends up rightmost.
                int bx = x + w - 8;
                // Each row holds a label, whether the action bans, and a day count. A ban with 0
                // days is the one labelled for good.
                for (Object[] action : new Object[][]{{"Ban for good", true, 0}, {"Ban 7 days", true, 7}, {"Dismiss", false, 0}}) {
                    String label = (String) action[0];
                    int bw = field_22793.method_1727(label) + 14;
                    bx -= bw;
                    boolean ban = (Boolean) action[1];
                    int days = (Integer) action[2];
                    // On success the report list reloads as the after step, before call's store
                    // reload.
                    hits.add(VeloUi.pill(g, bx, cy + cardH - 22, bw, 14, label, ban ? 3 : 0, mx, my, () ->
                        call("Working...", ban ? "Banned " + target + " from friends and parties" : "Dismissed",
                            done -> StoreClient.staffResolve(id, ban, days, done, failed()), this::loadReports)));
                    bx -= 4;
                }
            } else {
                var done = MenuKit.ui(cap(str(r, "status", "")));
                MenuKit.text(g, field_22793, done, x + w - 10 - field_22793.method_27525(done), cy + cardH - 18, 0xFF8E8384);
            }
        }
    }

    // ---- Helpers ----

    /** A scrollable, clipped list of {@code count} equal rows, with a scrollbar
     *  when they don't all fit. */
    private void drawList(class_332 g, int x, int y, int w, int h, int count, RowPainter rows) {
        // Saves the region for the wheel handler.
        listBox[0] = x; listBox[1] = y; listBox[2] = w; listBox[3] = h;
        // Callers paint 23-px rows into these 26-px slots, leaving 3-px gaps.
        int rowH = 26;
        int visible = Math.max(1, h / rowH);
        // Clamps the offset so the last page stays full; when everything fits, the max with 0
        // wins.
        listScroll = Math.max(0, Math.min(listScroll, count - visible));
        g.method_44379(x, y, x + w, y + h);
        for (int i = listScroll; i < count && i < listScroll + visible; i++) {
            // When a scrollbar shows, the rows lose 6 px so they don't run under it.
            rows.paint(i, x, y + (i - listScroll) * rowH, w - (count > visible ? 6 : 0));
        }
        g.method_44380();
        if (count > visible) {
            int trackH = h;
            // The thumb size is the visible share of the track, at least 16 px, and thumbY moves
            // it in proportion. Example: height 260, 10 of 20 rows visible and offset 5 give a
            // 130-px thumb at y + 65.
            int thumb = Math.max(16, trackH * visible / count);
            int thumbY = y + (trackH - thumb) * listScroll / Math.max(1, count - visible);
            VeloDraw.fillRounded(g, x + w - 3, y, 3, trackH, 1.5f, 0x0FFFFFFF);
            VeloDraw.fillRounded(g, x + w - 3, thumbY, 3, thumb, 1.5f, 0x48FFFFFF);
        }
    }

    private void rowBackground(class_332 g, int x, int y, int w, boolean on, int mx, int my) {
        boolean hover = MenuKit.inside(mx, my, x, y, w, 23);
        VeloDraw.fillRounded(g, x, y, w, 23, 6, on ? 0x1FFFFFFF : hover ? 0x14FFFFFF : 0x0AFFFFFF);
        if (on) {
            // The outline uses the accent colour with its alpha replaced by 0xB0.
            VeloDraw.strokeRounded(g, x, y, w, 23, 6, (MenuKit.accent() & 0x00FFFFFF) | 0xB0000000);
        }
    }

    private void statusPill(class_332 g, int x, int y, String status) {
        // live shares released's green and featured is yellow. Anything else, such as hidden, off
        // or ended, is grey.
        int color = switch (status) {
            case "released", "live" -> 0xFF3DDC97;
            case "testing" -> 0xFF5AA9FF;
            case "featured" -> 0xFFF7C04A;
            default -> 0xFFB3A8A9;
        };
        var label = MenuKit.small(status.toUpperCase(java.util.Locale.ROOT));
        int w = field_22793.method_27525(label) + 10;
        // The background is tinted with the same colour at alpha 0x2E.
        VeloDraw.fillRounded(g, x, y, w, 11, 3, (color & 0x00FFFFFF) | 0x2E000000);
        MenuKit.text(g, field_22793, label, x + 5, y + 3, color);
    }

    private void price(class_332 g, int x, int y, int value) {
        StoreCard.coin(g, x + 4.0f, y + 3.5f, 3.6f);
        MenuKit.text(g, field_22793, MenuKit.uiBold(String.format(java.util.Locale.ROOT, "%,d", value)), x + 10, y, 0xFFFFD56A);
    }

    private void fieldLabel(class_332 g, int x, int y, String label) {
        // An empty label paints nothing.
        if (!label.isEmpty()) MenuKit.text(g, field_22793, MenuKit.small(label), x, y, 0xFF8E8384);
    }

    /** A value between ‹ and ›: click either half to step through the options. */
    private void cycle(class_332 g, int x, int y, int w, String value, int mx, int my, java.util.function.Consumer<Integer> step) {
        boolean hover = MenuKit.inside(mx, my, x, y, w, 14);
        VeloDraw.fillRounded(g, x, y, w, 14, 4, hover ? 0x1AFFFFFF : 0x0FFFFFFF);
        VeloDraw.strokeRounded(g, x, y, w, 14, 4, 0x17FFFFFF);
        MenuKit.text(g, field_22793, MenuKit.uiBold("\u2039"), x + 5, y + 3, 0xFFB3A8A9);
        MenuKit.text(g, field_22793, MenuKit.uiBold("\u203a"), x + w - 9, y + 3, 0xFFB3A8A9);
        var text = MenuKit.fit(field_22793, MenuKit.ui(value), w - 28);
        MenuKit.text(g, field_22793, text, x + (w - field_22793.method_27525(text)) / 2, y + 3, 0xFFEDE6E6);
        // The left half steps -1 and the right half +1. w - w/2 gives the right half the extra
        // pixel when w is odd.
        hits.add(new VeloUi.Hit(x, y, w / 2, 14, () -> step.accept(-1)));
        hits.add(new VeloUi.Hit(x + w / 2, y, w - w / 2, 14, () -> step.accept(1)));
    }

    private void editorHint(class_332 g, int x, int y, int w, String text) {
        // The box reaches down to the bottom margin.
        int h = contentBottom() - 14 - y;
        VeloDraw.fillRounded(g, x, y, w, h, 9, 0x08FFFFFF);
        VeloDraw.strokeRounded(g, x, y, w, h, 9, 0x12FFFFFF);
        int ly = y + 14;
        // Each paragraph wraps to the box width minus 24 px of padding. An empty paragraph adds 2
        // px of extra spacing.
        for (String paragraph : text.split("\n")) {
            for (var line : MenuKit.wrap(field_22793, paragraph, MenuKit::ui, w - 24)) {
                MenuKit.text(g, field_22793, line, x + 12, ly, 0xFFB3A8A9);
                ly += 11;
            }
            if (paragraph.isEmpty()) ly += 2;
        }
    }

    /**
     * Builds a fresh list from data on every call. It is empty before the load or when there are
     * no items.
     */
    private List<JsonObject> items() {
        List<JsonObject> out = new ArrayList<>();
        if (data != null && data.has("items")) data.getAsJsonArray("items").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private JsonObject item(String id) {
        // A linear search that returns null when the id is absent.
        for (JsonObject item : items()) if (id(item).equals(id)) return item;
        return null;
    }

    private List<JsonObject> bundles() {
        List<JsonObject> out = new ArrayList<>();
        // A missing or non-array bundles entry gives an empty list.
        if (data != null && data.has("bundles") && data.get("bundles").isJsonArray())
            data.getAsJsonArray("bundles").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    /** "" first, then the collections - the cycle for the featured pick and
     *  the editor's collection field. */
    private List<String> collectionIds() {
        List<String> ids = new ArrayList<>();
        ids.add("");
        if (data != null) data.getAsJsonArray("collections").forEach(c -> ids.add(c.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    private String collectionName(String id) {
        // Falls back to the id itself when no collection has that id or the match has no name.
        if (data != null) for (var c : data.getAsJsonArray("collections"))
            if (str(c.getAsJsonObject(), "id", "").equals(id)) return str(c.getAsJsonObject(), "name", id);
        return id;
    }

    private static String cycleValue(List<String> values, String current, int step) {
        // An unknown current value starts from index 0, because indexOf gives -1. floorMod wraps:
        // with ["", "a", "b"], current "" and step -1 give floorMod(-1, 3) = 2, so "b".
        int index = Math.max(0, values.indexOf(current == null ? "" : current));
        return values.get(Math.floorMod(index + step, values.size()));
    }

    private static String id(JsonObject item) {
        return item.get("id").getAsString();
    }

    private static String status(JsonObject item) {
        // A missing status reads as testing, which carries through the sorting, the KPIs and the
        // filters.
        return str(item, "status", "testing");
    }

    private static String cap(String s) {
        // Upper-cases only the first character.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
    }

    private static Long longOrNull(JsonObject o, String key) {
        // A missing key or a JSON null gives null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : null;
    }

    /** The last day of an availability window - the window ends at midnight
     *  UTC of the day after. */
    private static String lastDay(long until) {
        // One millisecond back from the stored midnight lands on the previous day. parseDay stores
        // a day D as the start of D + 1 in UTC, so this shows D again.
        return java.time.Instant.ofEpochMilli(until - 1).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString();
    }

    /** What a last-day date stores: the window end, its day the last in the
     *  shop. Empty means no end at all. */
    private static Long parseDay(String text) {
        // Empty text means no end.
        if (text.isEmpty()) return null;
        try {
            // Returns the next day at 00:00 UTC as epoch millis; any parse failure returns null.
            return java.time.LocalDate.parse(text).plusDays(1)
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean contains(JsonArray array, String id) {
        // Compares each element as a string.
        for (JsonElement element : array) if (element.getAsString().equals(id)) return true;
        return false;
    }

    private static String str(JsonObject o, String key, String fallback) {
        // A null object, a missing key or a JSON null all give the fallback.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    public static String remaining(long until) {
        Duration left = Duration.between(java.time.Instant.now(), java.time.Instant.ofEpochMilli(until));
        // Example: 2 days and 5 hours left gives "2 days 5h left", and whole days drop the hours.
        // Under a day it shows whole hours, at least 1h.
        long days = left.toDays();
        String text = days >= 1
            ? days + (days == 1 ? " day" : " days") + (left.toHours() % 24 > 0 ? " " + left.toHours() % 24 + "h" : "")
            : Math.max(1, left.toHours()) + "h";
        return text + " left";
    }

    public static String date(long epochMillis) {
        // Uses the system's time zone, unlike lastDay, which uses UTC.
        return java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(epochMillis), java.time.ZoneId.systemDefault()).toString();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Walks a copy of hits in paint order. The first region containing the point runs and
        // consumes the click, so earlier-painted hits win overlaps; clicks that match nothing go
        // to super.
        for (VeloUi.Hit hit : java.util.List.copyOf(hits)) {
            if (hit.contains(event.comp_4798(), event.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // One wheel notch moves two rows, with the sign flipped so that a positive amount lowers
        // the offset.
        int step = -(int) Math.signum(vAmount) * 2;
        // The picker region counts only while a bundle is being edited, since pickerBox keeps its
        // last values after the picker stops painting. The upper bound is left to the next paint's
        // clamp.
        if (tab == Tab.BUNDLES && editingBundle != null && MenuKit.inside((int) mx, (int) my, pickerBox[0], pickerBox[1], pickerBox[2], pickerBox[3])) {
            pickerScroll = Math.max(0, pickerScroll + step);
            return true;
        }
        if (MenuKit.inside((int) mx, (int) my, listBox[0], listBox[1], listBox[2], listBox[3])) {
            // The Players tab moves its own offset, while reports move one card per notch through
            // step / 2.
            if (tab == Tab.PLAYERS) playerScroll = Math.max(0, playerScroll + step);
            else listScroll = Math.max(0, listScroll + (tab == Tab.REPORTS ? step / 2 : step));
            return true;
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        class_342 nameField = fields.get("p.name");
        // When one of the two listed key codes arrives, the p.name box exists and method_25370
        // reports true for it, the trimmed text is looked up and the event is consumed. Other keys
        // go to super.
        if ((event.comp_4795() == 257 || event.comp_4795() == 335) && nameField != null && nameField.method_25370()) {
            lookup(nameField.method_1882().trim());
            return true;
        }
        return super.method_25404(event);
    }
}
