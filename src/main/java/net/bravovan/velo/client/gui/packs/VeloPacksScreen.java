/*
 * Runs a two-list resource-pack manager over a PackBridge.Model. Each frame, refreshLists re-pulls
 * the available and selected entries only when the rebuild flag is set. The lists are filtered by
 * the search query and drawn with a details panel, and every clickable area is recorded as a Hit
 * that the mouse handlers replay on the next click. Select, unselect and move calls go straight to
 * PackBridge but only set the changed flag; the model is committed on Reload, on requestClose or
 * when switching to the classic screen. A WatchService on the pack folder is polled from the tick
 * method to schedule rescans. Prompt, confirm and editor screens are opened with this screen as
 * parent, so its state survives the round trip.
 */
package net.bravovan.velo.client.gui.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.VeloScreens;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The Velo resource-pack manager, replacing vanilla's pack screen: search, a
 * details panel, inline pack editing and drag-and-drop from the desktop.
 *
 * <p>Vanilla's pack screen is hooked on open (see {@link #maybeReplace}), and a
 * "Classic screen" button keeps the original reachable. Pack edits apply when
 * the screen closes.</p>
 *
 * <p>Interactions: double-click or drag toggles a pack between the lists, each
 * row's arrows reorder the selection, dropping into the selected list reorders
 * by position. Drops from outside the window route through a confirmation,
 * then copy into the packs folder.</p>
 */
@Environment(EnvType.CLIENT)
public final class VeloPacksScreen extends VeloWindow {
    /**
     * Row pitch is ROW_H + ROW_GAP = 44 px. Row placement, content height, scroll clamping and
     * dropIndex all depend on this pitch.
     */
    private static final int ROW_H = 40;
    private static final int ROW_GAP = 4;
    /** The last non-Velo screen open before vanilla's pack screen - returned to by the hook. */
    private static class_437 lastOther;
    /** One-shot escape hatch: the next pack-screen open passes through untouched. */
    private static boolean openVanillaOnce;

    /**
     * Created once per screen. Its callback only raises the rebuild flag, so the lists are re-read
     * lazily on the next refreshLists call.
     */
    private final PackBridge.Model model;
    /**
     * Hit regions for buttons and row icons, cleared and refilled by every renderContentLayer
     * call. A click is tested against the regions drawn in the last frame. These are checked
     * before rowHits, so an icon on a hovered row wins over the row itself.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Holds at most the hovered row's region. Its action only records which entry was pressed, and
     * the mouse handlers decide between focus, toggle and drag.
     */
    private final List<VeloUi.Hit> rowHits = new ArrayList<>();

    /**
     * Cached snapshots replaced by refreshLists. They stay empty until the first rebuild, which
     * the initial rebuild=true forces on the first frame.
     */
    private List<Object> available = List.of();
    private List<Object> selected = List.of();
    private boolean rebuild = true;

    private class_342 search;
    /**
     * Survives layoutContent, which recreates the search field and seeds it with this text, so a
     * re-layout does not lose the filter.
     */
    private String query = "";
    /**
     * The details panel and the Enter key work from an id rather than an entry object, because
     * entries are re-fetched whenever the lists rebuild. find(focusedId) returns null once the
     * pack disappears.
     */
    private String focusedId;
    /**
     * Index 0 is the Available list and 1 the Selected list. scroll eases toward scrollTarget each
     * frame, and drawList clamps the target to the list's scroll range.
     */
    private final float[] scroll = new float[2];
    private final float[] scrollTarget = new float[2];
    /**
     * Animated row tops keyed by "list:id". Including the list index means a pack that switches
     * lists starts a fresh slide-in animation instead of jumping from its old column.
     */
    private final Map<String, Float> rowY = new HashMap<>();
    /** Per-list screen rects (only the scrollable area), used for hit-testing drops and the wheel. */
    private final int[][] listArea = new int[2][4];

    /**
     * Shown in place of the hint for 6000 ms after statusAt.
     */
    private String status = "";
    private long statusAt;

    /** Selection edits are deferred so several can batch into a single reload. */
    private boolean changed;
    /**
     * Set only by requestClose and openVanilla. It prevents a second commit and tells method_25432
     * that resources may be released.
     */
    private boolean finished;

    private WatchService watcher;
    /**
     * Ticks left before a debounced rescan; 0 means none is pending. watchPoll counts ticks so the
     * watcher is polled only every 10th tick.
     */
    private int rescanIn;
    private int watchPoll;
    /** Pack id whose editor should open once this screen is current again. */
    private String openEditorFor;

    private List<String> tooltip = List.of();

    /** Press state for the in-window drag gestures. */
    private Object pressEntry;
    private int pressList;
    private double pressX;
    private double pressY;
    /**
     * Becomes true only after the pointer moves more than 4 px from the press point. Until then a
     * press is just a click.
     */
    private boolean dragging;
    private double dragX;
    private double dragY;

    /**
     * Builds the model, scans once, and registers the pack directory for create, delete and modify
     * events. Any failure leaves the watcher null, which disables folder polling in method_25393.
     */
    public VeloPacksScreen(class_437 parent) {
        super(class_2561.method_43470("Resource Packs"), 860, 500);
        returnTo(parent);
        this.model = PackBridge.newModel(() -> rebuild = true);
        PackBridge.rescan(model);
        try {
            watcher = FileSystems.getDefault().newWatchService();
            PackBridge.packDir().register(watcher,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (Exception e) {
            watcher = null;
        }
        PreviewModels.warmUp();
    }

    /**
     * Swaps vanilla's pack screen for the Velo one the moment it is opened; the
     * classic screen stays one click away.
     */
    public static void maybeReplace(class_310 client, class_437 screen) {
        // Any other screen is remembered as the parent for the next replacement, except null and
        // Velo windows, so returning from a Velo screen never makes that Velo screen the parent.
        if (!PackBridge.isResourcePackScreen(screen)) {
            if (!(screen instanceof VeloWindow) && screen != null) lastOther = screen;
            return;
        }
        // Consumes the one-shot flag set by openVanilla, letting exactly one pack-screen open pass
        // through unchanged.
        if (openVanillaOnce) {
            openVanillaOnce = false;
            return;
        }
        if (!VeloScreens.resourcePacks()) return;
        // Captured before deferring, because lastOther can change before the queued task runs.
        class_437 parent = lastOther;
        // The swap is queued through execute rather than done inside the hook, so the vanilla
        // screen finishes opening before it is closed and replaced.
        client.execute(() -> {
            PackBridge.closeVanillaScreen(screen);
            client.method_1507(new VeloPacksScreen(parent));
        });
    }

    @Override
    protected void layoutContent() {
        method_37067();
        // The field starts 22 px into the box to leave room for the search glyph drawn at x + 11.
        // It is 28 px narrower than the box drawn in renderContentLayer.
        search = new class_342(field_22793,
            contentX() + 22, contentY() + 6, searchWidth() - 28, 12, class_2561.method_43470("Search"));
        search.method_47404(VeloUi.placeholder("Search packs"));
        search.method_1858(false);
        search.method_1852(query);
        // Every edit resets both scroll targets to 0, so a newly filtered list starts at its top
        // instead of at an offset that may exceed its new length.
        search.method_1863(v -> {
            query = v;
            scrollTarget[0] = 0;
            scrollTarget[1] = 0;
        });
        method_37063(search);
    }

    /**
     * A third of the content width clamped to [120, 260]. For example, a width of 600 gives 200, a
     * width of 900 gives 260 and a width of 300 gives 120.
     */
    private int searchWidth() {
        return Math.max(120, Math.min(260, contentWidth() / 3));
    }

    private void refreshLists() {
        if (!rebuild) return;
        rebuild = false;
        available = PackBridge.available(model);
        selected = PackBridge.selected(model);
    }

    /**
     * Case-insensitive substring match against id, title and description, using Locale.ROOT so the
     * lowercasing does not change with the system language. A blank query matches everything.
     */
    private boolean matches(Object entry) {
        if (query.isBlank()) return true;
        String q = query.toLowerCase(Locale.ROOT);
        return PackBridge.id(entry).toLowerCase(Locale.ROOT).contains(q)
            || PackBridge.title(entry).getString().toLowerCase(Locale.ROOT).contains(q)
            || PackBridge.description(entry).getString().toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Refreshes first so the lookup sees the current model. Selected is searched before Available,
     * and null means the id no longer exists, which callers use to detect packs removed by a
     * rescan.
     */
    private Object find(String id) {
        refreshLists();
        for (Object e : selected) if (PackBridge.id(e).equals(id)) return e;
        for (Object e : available) if (PackBridge.id(e).equals(id)) return e;
        return null;
    }

    /** The pack's file or folder, when it is a file-backed (folder or zip) pack that exists. */
    static Path fileOf(String id) {
        if (!id.startsWith("file/")) return null;
        Path path = PackBridge.packDir().resolve(id.substring("file/".length()));
        return Files.exists(path) ? path : null;
    }

    private void select(Object entry) {
        // An incompatible pack without a version badge needs confirmation first. A pack with a
        // badge, or a compatible one, is selected immediately.
        if (!PackBridge.canSelect(entry)) return;
        if (!PackBridge.compatible(entry) && PackBridge.versionBadge(entry) == null) {
            String id = PackBridge.id(entry);
            field_22787.method_1507(new VeloConfirmScreen(
                this, "Incompatible pack", PackBridge.compatibilityQuestion(entry).getString(),
                "Use anyway", () -> {
                    // Looked up again by id because the model may have rebuilt while the dialog
                    // was open, leaving the captured entry stale.
                    Object fresh = find(id);
                    if (fresh != null) {
                        PackBridge.select(fresh);
                        changed = true;
                    }
                }));
            return;
        }
        PackBridge.select(entry);
        changed = true;
    }

    private void unselect(Object entry) {
        if (PackBridge.canUnselect(entry)) {
            PackBridge.unselect(entry);
            changed = true;
        }
    }

    private void move(Object entry, boolean up) {
        // The same canMove check guards both directions, so a pack already at an end of the list
        // leaves changed untouched.
        if (up ? PackBridge.canMoveUp(entry) : PackBridge.canMoveDown(entry)) {
            if (up) PackBridge.moveUp(entry);
            else PackBridge.moveDown(entry);
            changed = true;
        }
    }

    private void toggle(Object entry) {
        if (PackBridge.isSelected(entry)) unselect(entry);
        else select(entry);
    }

    /** Commits selection edits, or just reloads resources when nothing changed. */
    public void applyAndReload() {
        if (changed) {
            changed = false;
            PackBridge.commit(model);
        } else {
            PackBridge.reloadResources();
        }
        setStatus("Reloading resources...");
    }

    /** Select and reload in one step. */
    public void selectAndReload(String id) {
        // Selects directly, with no compatibility prompt. If the id is missing or already
        // selected, the call falls through to a plain reload.
        Object entry = find(id);
        if (entry != null && !PackBridge.isSelected(entry)) {
            PackBridge.select(entry);
            changed = true;
        }
        applyAndReload();
    }

    /** Drops the loaded pack icons so they are read again. */
    void refreshIcons() {
        // Setting rebuild makes the next frame fetch entries again, which picks up freshly read
        // icons.
        PackBridge.releaseIcons(model);
        rebuild = true;
    }

    private void setStatus(String s) {
        status = s;
        statusAt = System.currentTimeMillis();
    }

    // --- rendering ----------------------------------------------------------

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Both hit lists and the tooltip are rebuilt here on every frame. Anything not drawn this
        // frame cannot be clicked.
        PackUi.frame();
        refreshLists();
        hits.clear();
        rowHits.clear();
        tooltip = List.of();

        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        int bottom = contentBottom();

        // Toolbar: search field + action buttons.
        VeloStyle.drawInputField(context, x, y, searchWidth(), 24,
            search != null && search.method_25370(),
            VeloUi.inside(mouseX, mouseY, x, y, searchWidth(), 24));
        VeloDraw.searchGlyph(context, x + 11, y + 12, 10.0f, 0xFF8E8384);

        // Toolbar buttons are laid out right to left from the right edge. Each 88- or 96-px button
        // steps 92 or 100 px, leaving 4-px gaps; Reload sits flush at w - 86.
        int bx = x + w;
        bx -= 86;
        hits.add(PackUi.button(context, bx, y + 3, 86, 18, "Reload", 0, true, mouseX, mouseY, this::applyAndReload));
        bx -= 92;
        hits.add(PackUi.button(context, bx, y + 3, 88, 18, "New pack", 0, true, mouseX, mouseY, this::promptNewPack));
        bx -= 92;
        hits.add(PackUi.button(context, bx, y + 3, 88, 18, "Open folder", 0, true, mouseX, mouseY,
            () -> FileManagerOpener.open(PackBridge.packDir().toFile(), this::setStatus)));
        bx -= 100;
        hits.add(PackUi.button(context, bx, y + 3, 96, 18, "Get packs", 1, true, mouseX, mouseY,
            () -> field_22787.method_1507(new PackLibraryScreen(this))));

        int listTop = y + 34;
        int listBottom = bottom - 28;
        // The details panel appears only at widths of 640 or more. For w = 800, detailsW = 200 and
        // listW = (800 - 200 - 12 - 12) / 2 = 288. For w = 600 there is no panel and listW = (600
        // - 12) / 2 = 294.
        int detailsW = w >= 640 ? Math.min(230, w / 4) : 0;
        int gap = 12;
        int listW = (w - detailsW - (detailsW > 0 ? gap : 0) - gap) / 2;

        // Filtering runs every frame on the cached lists, so typing never triggers a model
        // rebuild.
        List<Object> shownAvailable = available.stream().filter(this::matches).toList();
        List<Object> shownSelected = selected.stream().filter(this::matches).toList();

        drawList(context, 0, "Available", shownAvailable, x, listTop, listW,
            listBottom - listTop, mouseX, mouseY);
        drawList(context, 1, "Selected", shownSelected, x + listW + gap, listTop, listW,
            listBottom - listTop, mouseX, mouseY);
        if (detailsW > 0) {
            drawDetails(context, x + w - detailsW, listTop, detailsW, listBottom - listTop, mouseX, mouseY);
        }

        // Status / hint line + bottom row.
        String hint = !status.isEmpty() && System.currentTimeMillis() - statusAt < 6000
            ? status
            : "Drag packs between the lists, or drop .zip files and folders onto this window to add them.";
        MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(hint, w - 200)),
            x, bottom - 13, 0xFF8E8384);
        hits.add(PackUi.button(context, x + w - 86, bottom - 19, 86, 19, "Done", 1, true, mouseX, mouseY,
            this::requestClose));
        hits.add(PackUi.button(context, x + w - 178, bottom - 19, 86, 19, "Classic screen", 0, true,
            mouseX, mouseY, this::openVanilla));
    }

    @Override
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // The dragged row follows the cursor, above every panel.
        if (dragging && pressEntry != null) {
            // The ghost row uses the Available list width minus the 12 px row inset, so it matches
            // the drawn rows, and sits 20 px up and left of the cursor.
            int w = listArea[0][2] - 12;
            int x = (int) dragX - 20;
            int y = (int) dragY - 20;
            VeloDraw.shadow(context, x, y, w, ROW_H, 8, 12, 4, 0x80000000);
            drawRow(context, pressEntry, x, y, w, 1.0f, true, false, -1, -1);
        }
        // Tooltips are hidden while dragging so they do not cover the drop target.
        if (!tooltip.isEmpty() && !dragging) {
            PackUi.tooltip(context, tooltip, mouseX, mouseY, field_22789, field_22790);
        }
    }

    /**
     * Records listArea each frame for drop and wheel hit tests. The drop highlight appears only
     * when the drag is over this list and either this is Selected or the drag began in Selected,
     * since dropping an available pack back onto Available does nothing.
     */
    private void drawList(class_332 context, int list, String title, List<Object> entries,
                          int x, int y, int w, int h, int mouseX, int mouseY) {
        // Column heading above the panel.
        PackUi.heading(context, title + "  " + entries.size(), x + 2, y);
        int top = y + 12;
        int height = h - 12;
        listArea[list] = new int[] {x, top, w, height};

        boolean dropHere = dragging && VeloUi.inside(dragX, dragY, x, top, w, height)
            && (list == 1 || pressList == 1);
        VeloDraw.fillRounded(context, x, top, w, height, 8,
            dropHere ? VeloUi.withAlpha(VeloStyle.accent(), 32) : 0x0CFFFFFF);
        VeloDraw.strokeRounded(context, x, top, w, height, 8,
            dropHere ? VeloUi.withAlpha(VeloStyle.accent(), 144) : 0x14FFFFFF);

        // Content height includes a ROW_GAP margin at each end. With 5 rows, 5 * 44 + 8 = 228; in
        // a 200 px panel that gives maxScroll 28. scroll then closes 35% of the remaining distance
        // each frame.
        int contentHeight = entries.size() * (ROW_H + ROW_GAP) + 2 * ROW_GAP;
        float maxScroll = Math.max(0, contentHeight - height);
        scrollTarget[list] = Math.max(0, Math.min(maxScroll, scrollTarget[list]));
        scroll[list] += (scrollTarget[list] - scroll[list]) * 0.35f;

        // An empty Available list with no query means everything is selected. With a query, either
        // list shows "No match". The early return skips all row and drop-line drawing.
        if (entries.isEmpty()) {
            String empty = query.isBlank()
                ? (list == 1 ? "No packs selected" : "Every pack is selected")
                : "No match";
            int tw = field_22793.method_1727(empty);
            MenuKit.text(context, field_22793, MenuKit.ui(empty),
                x + (w - tw) / 2, top + height / 2 - 4, 0xFF8E8384);
            return;
        }

        // Drop target line between rows.
        int dropIndex = dragging && dropHere && list == 1 ? dropIndex(entries, top) : -1;

        context.method_44379(x + 1, top + 1, x + w - 1, top + height - 1);
        int index = 0;
        for (Object entry : entries) {
            String id = PackBridge.id(entry);
            // Target top is top + 6 + index * 44 - scroll. A row without a stored position starts
            // 8 px lower so it slides up, closes 30% per frame, and snaps once within 0.3 px.
            float target = top + 6 + index * (ROW_H + ROW_GAP) - scroll[list];
            float current = rowY.getOrDefault(list + ":" + id, target + 8).floatValue();
            current += (target - current) * 0.3f;
            if (Math.abs(target - current) < 0.3f) current = target;
            rowY.put(list + ":" + id, current);
            int ry = Math.round(current);
            if (dropIndex == index) {
                VeloDraw.fillRounded(context, x + 8, ry - 3, w - 16, 2, 1, VeloStyle.accent());
            }
            // Only rows overlapping the visible panel are drawn and registered for hits.
            // Off-screen rows still update their animated position.
            if (ry + ROW_H >= top && ry <= top + height) {
                // Hover also requires the pointer inside the panel, so a row partly scrolled out
                // of view cannot be hovered through the panel edge.
                boolean hovered = !dragging && VeloUi.inside(mouseX, mouseY, x + 6, ry, w - 12, ROW_H)
                    && VeloUi.inside(mouseX, mouseY, x, top, w, height);
                // The dragged pack stays in place at 30% opacity while its ghost follows the
                // cursor in the overlay layer.
                boolean beingDragged = dragging && pressEntry != null && PackBridge.id(pressEntry).equals(id);
                drawRow(context, entry, x + 6, ry, w - 12, beingDragged ? 0.3f : 1.0f, hovered,
                    id.equals(focusedId), mouseX, mouseY);
                if (hovered) {
                    rowActions(context, entry, list, x + 6, ry, w - 12, mouseX, mouseY);
                    // Press registration for double-click (toggle) + drag (move).
                    rowHits.add(new VeloUi.Hit(x + 6, ry, w - 12, ROW_H, () -> {
                        pressEntry = entry;
                        pressList = list;
                    }));
                }
            }
            index++;
        }
        // A drop index equal to the row count means the end of the list, so the line goes below
        // the last row.
        if (dropIndex == entries.size()) {
            int ry = Math.round(top + 6 + entries.size() * (ROW_H + ROW_GAP) - scroll[list]);
            VeloDraw.fillRounded(context, x + 8, ry - 3, w - 16, 2, 1, VeloStyle.accent());
        }
        context.method_44380();
    }

    /**
     * Adds half a pitch so the row midpoint decides the slot, then clamps to [0, size]. With top =
     * 100, scroll 0 and dragY = 150: (150 - 100 - 6 + 22) / 44 = 1.5, which floors to 1, so the
     * insertion goes before row 1. It always reads scroll[1], the Selected list.
     */
    private int dropIndex(List<Object> entries, int top) {
        int i = (int) Math.floor((dragY - top - 6.0 + scroll[1] + (ROW_H + ROW_GAP) / 2.0) / (ROW_H + ROW_GAP));
        return Math.max(0, Math.min(entries.size(), i));
    }

    private void drawRow(class_332 context, Object entry, int x, int y, int w, float alpha,
                         boolean hovered, boolean focused, int mouseX, int mouseY) {
        String id = PackBridge.id(entry);
        // Hover progress h runs from 0 to 1 per row id and blends the background. Text width
        // shrinks by up to 74 px as h rises, leaving room for the row action icons.
        float h = PackUi.hover("row:" + id, hovered);
        int bg = VeloAnim.lerpArgb(0x0AFFFFFF, 0x1CFFFFFF, h);
        VeloDraw.fillRounded(context, x, y, w, ROW_H, 7, VeloUi.withAlpha(bg, Math.round((bg >>> 24) * alpha)));
        if (focused) VeloDraw.strokeRounded(context, x, y, w, ROW_H, 7, VeloUi.withAlpha(VeloStyle.accent(), Math.round(0xC0 * alpha)));

        // Icon.
        class_2960 icon = PackBridge.icon(entry);
        context.method_25302(class_10799.field_56883, icon, x + 4, y + 4, 0, 0, 32, 32, 32, 32, 32, 32);

        int textX = x + 42;
        int textW = w - 48 - Math.round(h * 74);

        // Title + badges.
        List<String> badges = badges(entry);
        int badgeW = 0;
        // Each badge reserves its text width plus 12 px. The bold title is fitted into what
        // remains, but is never given less than 30 px.
        for (String b : badges) badgeW += field_22793.method_27525(MenuKit.small(b)) + 12;
        class_2561 title = MenuKit.fit(field_22793, MenuKit.uiBold(PackBridge.title(entry).getString()),
            Math.max(30, textW - badgeW));
        int textAlpha = Math.round(0xFF * alpha);
        MenuKit.text(context, field_22793, title, textX, y + 6, VeloUi.withAlpha(0xFFEDE6E6, textAlpha));
        int bx = textX + field_22793.method_27525(title) + 6;
        // Each badge advances the x position by its drawn width plus 4. Its colour is picked from
        // the badge text, and the details panel repeats the same mapping.
        for (String b : badges) bx += PackUi.badge(context, bx, y + 5, b,
            b.equals("Incompatible") ? 0xFFFF7A7E : b.endsWith(" version") ? 0xFFF7C04A
                : b.equals("Folder") ? 0xFF3DDC97 : 0xFFB3A8A9) + 4;

        // Description (two lines).
        List<String> lines = VeloUi.wrap(PackBridge.description(entry).getString(), Math.max(30, textW));
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // Only two description lines are shown. When more exist, the second one gets "..." and
            // is trimmed back to the text width.
            String line = i == 1 && lines.size() > 2 ? VeloUi.trim(lines.get(i) + "...", textW) : lines.get(i);
            context.method_25303(field_22793, line, textX, y + 18 + i * 10,
                VeloUi.withAlpha(0xFFB3A8A9, textAlpha));
        }

        // Sets the tooltip only for incompatible rows under a real pointer. The overlay ghost
        // passes -1 coordinates, so it never sets one.
        if (!PackBridge.compatible(entry) && hovered && mouseX >= 0) {
            tooltip = List.of(PackBridge.title(entry).getString(), PackBridge.compatibilityNote(entry).getString());
        }
    }

    /**
     * An incompatible pack gets its version badge, or "Incompatible" when it has none. Then an
     * existing file pack gets Folder or Zip, and a non-file id gets Built-in; a "file/" id whose
     * path is gone gets no kind badge.
     */
    private List<String> badges(Object entry) {
        List<String> out = new ArrayList<>();
        if (!PackBridge.compatible(entry)) {
            String badge = PackBridge.versionBadge(entry);
            out.add(badge != null ? badge : "Incompatible");
        }
        String id = PackBridge.id(entry);
        Path file = fileOf(id);
        if (file != null) out.add(Files.isDirectory(file) ? "Folder" : "Zip");
        else if (!id.startsWith("file/")) out.add("Built-in");
        return out;
    }

    /**
     * Icons are placed right to left, 20 px apart. An available row gets a select arrow, and a
     * selected row gets unselect, down and up icons where allowed. A folder pack's edit icon comes
     * last, at the leftmost free spot.
     */
    private void rowActions(class_332 context, Object entry, int list, int x, int y, int w,
                            int mouseX, int mouseY) {
        int size = 16;
        int bx = x + w - size - 6;
        int by = y + (ROW_H - size) / 2;
        if (list == 0) {
            if (PackBridge.canSelect(entry)) {
                hits.add(PackUi.iconButton(context, bx, by, size, "right", true, mouseX, mouseY,
                    () -> select(entry)));
                bx -= size + 4;
            }
        } else {
            if (PackBridge.canUnselect(entry)) {
                hits.add(PackUi.iconButton(context, bx, by, size, "left", false, mouseX, mouseY,
                    () -> unselect(entry)));
                bx -= size + 4;
            }
            if (PackBridge.canMoveDown(entry)) {
                hits.add(PackUi.iconButton(context, bx, by, size, "down", false, mouseX, mouseY,
                    () -> move(entry, false)));
                bx -= size + 4;
            }
            if (PackBridge.canMoveUp(entry)) {
                hits.add(PackUi.iconButton(context, bx, by, size, "up", false, mouseX, mouseY,
                    () -> move(entry, true)));
                bx -= size + 4;
            }
        }
        Path file = fileOf(PackBridge.id(entry));
        if (file != null && Files.isDirectory(file)) {
            String id = PackBridge.id(entry);
            hits.add(PackUi.iconButton(context, bx, by, size, "edit", false, mouseX, mouseY,
                () -> openEditor(id)));
        }
    }

    private void drawDetails(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        PackUi.heading(context, "Details", x + 2, y);
        int top = y + 12;
        MenuKit.panel(context, x, top, w, h - 12, 8);

        // A missing focus, or a focused pack removed by a rescan, both fall back to the intro text
        // and the create button.
        Object entry = focusedId != null ? find(focusedId) : null;
        if (entry == null) {
            List<String> lines = VeloUi.wrap(
                "Click a pack to see its details. Folder packs can be edited right here in the game - "
                    + "every texture, with a full pixel editor and 3D preview.", w - 20);
            int ty = top + 12;
            for (String line : lines) {
                MenuKit.text(context, field_22793, MenuKit.ui(line), x + 10, ty, 0xFF8E8384);
                ty += 11;
            }
            hits.add(PackUi.button(context, x + 10, ty + 6, w - 20, 18, "Create a new pack", 1, true,
                mouseX, mouseY, this::promptNewPack));
            return;
        }

        String id = PackBridge.id(entry);
        // The icon is drawn at up to 64 px, shrinking on narrow panels to w - 20.
        int iconSize = Math.min(64, w - 20);
        VeloDraw.fillRounded(context, x + 10, top + 10, iconSize, iconSize, 6, 0x14FFFFFF);
        context.method_25302(class_10799.field_56883, PackBridge.icon(entry),
            x + 10, top + 10, 0, 0, iconSize, iconSize, 64, 64, 64, 64);

        int ty = top + 18 + iconSize;
        for (String line : VeloUi.wrap(PackBridge.title(entry).getString(), w - 20)) {
            MenuKit.text(context, field_22793, MenuKit.uiBold(line), x + 10, ty, 0xFFEDE6E6);
            ty += 11;
        }
        ty += 3;
        int badgeX = x + 10;
        for (String b : badges(entry)) {
            badgeX += PackUi.badge(context, badgeX, ty, b,
                b.equals("Incompatible") ? 0xFFFF7A7E : b.endsWith(" version") ? 0xFFF7C04A
                    : b.equals("Folder") ? 0xFF3DDC97 : 0xFFB3A8A9) + 4;
        }
        if (PackBridge.isSelected(entry)) {
            PackUi.badge(context, badgeX, ty, "Selected", VeloStyle.accent() | 0xFF000000);
        }
        ty += 16;

        // Reserves space for three 18 px buttons at a 22 px pitch (by, by + 22, by + 44).
        // Description lines stop before they would run into that space.
        int buttonsH = 70;
        for (String line : VeloUi.wrap(PackBridge.description(entry).getString(), w - 20)) {
            if (ty > top + h - 12 - buttonsH - 12) break;
            context.method_25303(field_22793, line, x + 10, ty, 0xFFB3A8A9);
            ty += 10;
        }
        if (!PackBridge.compatible(entry)) {
            for (String line : VeloUi.wrap(PackBridge.compatibilityNote(entry).getString(), w - 20)) {
                MenuKit.text(context, field_22793, MenuKit.ui(line), x + 10, ty + 2, 0xFFFF7A7E);
                ty += 10;
            }
        }

        int by = top + h - 12 - buttonsH;
        Path file = fileOf(id);
        // The first button depends on the pack kind: an existing folder can be edited, another
        // existing file pack can be unpacked into a folder, and a built-in pack gets a disabled
        // button with a no-op action.
        if (file != null && Files.isDirectory(file)) {
            hits.add(PackUi.button(context, x + 10, by, w - 20, 18, "Edit pack", 1, true, mouseX, mouseY,
                () -> openEditor(id)));
        } else if (file != null) {
            hits.add(PackUi.button(context, x + 10, by, w - 20, 18, "Make editable copy", 1, true,
                mouseX, mouseY, () -> makeEditable(id, file)));
        } else {
            hits.add(PackUi.button(context, x + 10, by, w - 20, 18, "Built in - not editable", 0, false,
                mouseX, mouseY, () -> {}));
        }
        by += 22;
        boolean isSelected = PackBridge.isSelected(entry);
        hits.add(PackUi.button(context, x + 10, by, w - 20, 18,
            isSelected ? "Remove from selected" : "Add to selected", 0,
            isSelected ? PackBridge.canUnselect(entry) : PackBridge.canSelect(entry),
            mouseX, mouseY, () -> toggle(entry)));
        by += 22;
        // Enabled only when the pack has a file, so the lambda's use of file is not run for
        // built-in packs.
        hits.add(PackUi.button(context, x + 10, by, w - 20, 18, "Show in folder", 0, file != null,
            mouseX, mouseY, () -> FileManagerOpener.open(file.toFile(), this::setStatus)));
    }

    // --- editing ------------------------------------------------------------

    private void openEditor(String id) {
        // Checks the pack is still a folder, since the pack could have changed on disk since the
        // icon was drawn. The title falls back to the folder name when the entry cannot be found.
        Path file = fileOf(id);
        if (file == null || !Files.isDirectory(file)) {
            setStatus("Only folder packs can be edited - make an editable copy first.");
            return;
        }
        Object entry = find(id);
        String title = entry != null ? PackBridge.title(entry).getString() : file.getFileName().toString();
        field_22787.method_1507(new PackBrowserScreen(this, file, id, title));
    }

    private void promptNewPack() {
        // The callback returns a message string for each failure and null once the pack is
        // created. The typed name is kept unchanged as the pack description.
        field_22787.method_1507(new PackPromptScreen(this, "New Pack",
            "Name of the new resource pack", "My Pack", "Create", name -> {
                // Removes the characters \ / : * ? " < > | and trims, so "A/B?" becomes "AB". A
                // name made only of these characters or spaces is rejected as empty.
                String folder = name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
                if (folder.isEmpty()) return "Type a name first.";
                Path dir = PackBridge.packDir().resolve(folder);
                if (Files.exists(dir)) return "A pack with that name already exists.";
                try {
                    createPack(dir, name);
                } catch (IOException e) {
                    return "Couldn't create it: " + e.getMessage();
                }
                rescanNow();
                // The editor is not opened here because the prompt screen is still current.
                // method_25393 opens it once this screen is current again.
                openEditorFor = "file/" + folder;
                setStatus("Created " + folder + ".");
                return null;
            }));
    }

    /** Scaffolds a minimal valid pack (mcmeta + a generated icon + the textures dir). */
    static void createPack(Path dir, String description) throws IOException {
        Files.createDirectories(dir.resolve("assets/minecraft/textures"));
        int format = PackBridge.packFormat();
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled. For example, a"b becomes a\"b.
        String desc = description.replace("\\", "\\\\").replace("\"", "\\\"");
        String meta = "{\n  \"pack\": {\n    \"pack_format\": " + format
            + ",\n    \"min_format\": " + format + ",\n    \"max_format\": " + format
            + ",\n    \"description\": \"" + desc + "\"\n  }\n}\n";
        Files.writeString(dir.resolve("pack.mcmeta"), meta, StandardCharsets.UTF_8);
        TexDoc icon = TexDoc.blank(64, 64);
        int accent = VeloStyle.accent() | 0xFF000000;
        int[] px = icon.frames.get(0);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // t runs from 0 at the top-left to 1 at the bottom-right, since (63 + 63) / 126 =
                // 1. The accent blends toward the dark colour by at most 0.85, and the outer 3 px
                // border is darkened by a further 35%.
                float t = (x + y) / 126f;
                int base = PixelOps.lerp(accent, 0xFF1A1A22, t * 0.85f);
                boolean border = x < 3 || y < 3 || x > 60 || y > 60;
                px[y * 64 + x] = border ? PixelOps.lerp(base, 0xFF000000, 0.35f) : base;
            }
        }
        icon.save(dir.resolve("pack.png"));
    }

    private void makeEditable(String id, Path zip) {
        // The folder name is the zip name without a case-insensitive .zip suffix. On a clash, "
        // (2)", " (3)" and so on are tried until a free name is found.
        String base = zip.getFileName().toString().replaceFirst("(?i)\\.zip$", "");
        Path target = PackBridge.packDir().resolve(base);
        int i = 2;
        while (Files.exists(target)) target = PackBridge.packDir().resolve(base + " (" + (i++) + ")");
        Path dir = target;
        setStatus("Unpacking " + zip.getFileName() + "...");
        // Unpacking runs off the render thread. Both the success and failure follow-ups are posted
        // back through execute before they touch the model or the status line.
        CompletableFuture.runAsync(() -> {
            try {
                unzip(zip, dir);
                class_310.method_1551().execute(() -> {
                    rescanNow();
                    String copyId = "file/" + dir.getFileName();
                    // Keep the original's enabled state on the editable copy.
                    Object original = find(id);
                    Object copy = find(copyId);
                    if (original != null && copy != null && PackBridge.isSelected(original)) {
                        PackBridge.unselect(original);
                        // Fetched again because unselect rebuilds the lists, leaving the earlier
                        // copy entry stale.
                        Object freshCopy = find(copyId);
                        if (freshCopy != null) PackBridge.select(freshCopy);
                        changed = true;
                    }
                    focusedId = copyId;
                    setStatus("Editable copy created: " + dir.getFileName());
                });
            } catch (IOException e) {
                class_310.method_1551().execute(() -> setStatus("Couldn't unpack: " + e.getMessage()));
            }
        });
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        // Every entry is resolved against this normalized absolute root. Entries that would land
        // outside it are skipped, and existing files are replaced.
        Path root = dir.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry zipEntry;
            while ((zipEntry = zin.getNextEntry()) != null) {
                Path out = root.resolve(zipEntry.getName()).normalize();
                if (!out.startsWith(root)) continue; // zip-slip guard
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Flatten a single wrapping folder ("MyPack/pack.mcmeta" inside the zip).
        if (!Files.exists(root.resolve("pack.mcmeta"))) {
            try (Stream<Path> children = Files.list(root)) {
                List<Path> list = children.toList();
                if (list.size() == 1 && Files.isDirectory(list.get(0))
                    && Files.exists(list.get(0).resolve("pack.mcmeta"))) {
                    Path inner = list.get(0);
                    try (Stream<Path> innerChildren = Files.list(inner)) {
                        for (Path child : innerChildren.toList()) {
                            Files.move(child, root.resolve(child.getFileName()));
                        }
                    }
                    Files.delete(inner);
                }
            }
        }
    }

    // --- screen lifecycle & input ---------------------------------------------

    private void openVanilla() {
        // Sets the flag first so maybeReplace lets the next pack screen through. This screen is
        // not closed through requestClose, so it commits and releases icons and the watcher
        // itself.
        openVanillaOnce = true;
        class_437 parent = returnScreen();
        finished = true;
        PackBridge.commit(model);
        PackBridge.releaseIcons(model);
        closeWatcher();
        PackBridge.openVanillaScreen(parent);
    }

    private void rescanNow() {
        // Raises rebuild so the lists reflect the rescanned model on the next refresh.
        PackBridge.rescan(model);
        rebuild = true;
    }

    /**
     * Files dropped onto the window, confirmed before anything is copied. Zips
     * and folders-with-pack.mcmeta only.
     */
    private void filesDropped(List<Path> paths) {
        List<Path> packs = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        for (Path p : paths) {
            // A drop counts as a pack only if it is a regular file ending in .zip (any case) or a
            // directory containing pack.mcmeta. The names of all other drops are collected for the
            // message.
            boolean zip = Files.isRegularFile(p) && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
            boolean folder = Files.isDirectory(p) && Files.exists(p.resolve("pack.mcmeta"));
            if (zip || folder) packs.add(p);
            else rejected.add(p.getFileName().toString());
        }
        if (packs.isEmpty()) {
            setStatus("Not a resource pack: " + String.join(", ", rejected));
            return;
        }
        String names = String.join(", ", packs.stream().map(p -> p.getFileName().toString()).toList());
        field_22787.method_1507(new VeloConfirmScreen(this, "Add packs",
            "Copy into your resource packs folder: " + names
                + (rejected.isEmpty() ? "" : " (skipping " + String.join(", ", rejected) + ")"),
            "Add", () -> {
                // Copying runs only after confirmation. Each failure overwrites the status, and a
                // count above zero then replaces it with the number of packs added.
                int copied = 0;
                for (Path p : packs) {
                    try {
                        // The copy keeps the source name and overwrites same-named files already
                        // in the pack folder.
                        copyRecursive(p, PackBridge.packDir().resolve(p.getFileName().toString()));
                        copied++;
                    } catch (IOException e) {
                        setStatus("Couldn't copy " + p.getFileName() + ": " + e.getMessage());
                    }
                }
                rescanNow();
                if (copied > 0) setStatus("Added " + copied + (copied == 1 ? " pack." : " packs."));
            }));
    }

    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            // The walk includes the source itself, which relativizes to an empty path and so
            // creates the target root. Resolving the relative path's string form keeps every
            // output on the target's file system even if the source uses another provider.
            try (Stream<Path> walk = Files.walk(source)) {
                for (Path p : walk.toList()) {
                    Path out = target.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(out);
                    else {
                        Files.createDirectories(out.getParent());
                        Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void method_29638(List<Path> paths) {
        filesDropped(paths);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Pack folder watch: edits from any program refresh the lists.
        if (watcher != null && ++watchPoll >= 10) {
            watchPoll = 0;
            WatchKey key = watcher.poll();
            if (key != null) {
                key.pollEvents();
                key.reset();
                // Each detected change restarts the 20-tick countdown, so a burst of file events
                // leads to a single rescan.
                rescanIn = 20;
            }
        }
        if (rescanIn > 0 && --rescanIn == 0) rescanNow();

        // Waits until this screen is current again, for example after the new-pack prompt has
        // closed, then focuses and opens the pending pack once.
        if (openEditorFor != null && ClientCompat.currentScreen() == this) {
            String id = openEditorFor;
            openEditorFor = null;
            focusedId = id;
            openEditor(id);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Iterates copies because a hit action can open screens or change state that refills the
        // lists.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        for (VeloUi.Hit hit : List.copyOf(rowHits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                // A row press focuses the pack. A double-click toggles it and clears the press, so
                // no drag follows. Otherwise the press point is stored as the start for the drag
                // threshold.
                if (pressEntry != null) {
                    focusedId = PackBridge.id(pressEntry);
                    if (doubled) {
                        toggle(pressEntry);
                        pressEntry = null;
                        return true;
                    }
                    pressX = click.comp_4798();
                    pressY = click.comp_4799();
                    dragX = pressX;
                    dragY = pressY;
                }
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (pressEntry != null) {
            dragX = click.comp_4798();
            dragY = click.comp_4799();
            // Uses straight-line distance: moving 3 px right and 3 px down gives about 4.24 px,
            // which starts a drag.
            if (!dragging && Math.hypot(dragX - pressX, dragY - pressY) > 4) dragging = true;
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (pressEntry != null) {
            // Only a real drag drops. A plain click ends here with just the focus changed.
            if (dragging) drop();
            pressEntry = null;
            dragging = false;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Handles the end of a drag from either list.
     */
    private void drop() {
        String id = PackBridge.id(pressEntry);
        int[] sel = listArea[1];
        int[] avail = listArea[0];
        if (VeloUi.inside(dragX, dragY, sel[0], sel[1], sel[2], sel[3])) {
            List<Object> shown = selected.stream().filter(this::matches).toList();
            // The slot is computed in the filtered list the user sees, so the moves below count
            // positions among visible packs only.
            int target = dropIndex(shown, sel[1]);
            // Coming from the available list: select it first.
            if (pressList == 0) {
                select(pressEntry);
                refreshLists();
            }
            // Walk the pack to the drop position in single steps.
            for (int guard = 0; guard < 200; guard++) {
                refreshLists();
                List<Object> now = selected.stream().filter(this::matches).toList();
                int at = indexOf(now, id);
                if (at < 0) break;
                // Within Selected, moving down past the pack's own slot shifts later rows up by
                // one, so the target is reduced. For example, at = 1 and target = 4 gives want =
                // 3.
                int want = pressList == 1 && target > at ? target - 1 : target;
                Object entry = now.get(at);
                if (at > want && PackBridge.canMoveUp(entry)) move(entry, true);
                else if (at < want && PackBridge.canMoveDown(entry)) move(entry, false);
                else break;
            }
        } else if (pressList == 1 && VeloUi.inside(dragX, dragY, avail[0], avail[1], avail[2], avail[3])) {
            // Dropping a selected pack onto the Available list unselects it. Dropping elsewhere
            // does nothing.
            unselect(pressEntry);
        }
    }

    private static int indexOf(List<Object> list, String id) {
        for (int i = 0; i < list.size(); i++) if (PackBridge.id(list.get(i)).equals(id)) return i;
        return -1;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (int list = 0; list < 2; list++) {
            int[] a = listArea[list];
            if (VeloUi.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                // Each wheel notch moves the target 30 px. drawList clamps it into range on the
                // next frame.
                scrollTarget[list] -= (float) verticalAmount * 30;
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Enter toggles the focused pack (double-click equivalent).
        if (input.comp_4795() == 257 && focusedId != null && (search == null || !search.method_25370())) {
            Object entry = find(focusedId);
            if (entry != null) {
                toggle(entry);
                return true;
            }
        }
        return super.method_25404(input);
    }

    // --- close paths ---------------------------------------------------------

    @Override
    protected void requestClose() {
        // Commits only once, even if close is requested again.
        if (!finished) {
            finished = true;
            PackBridge.commit(model);
        }
        super.requestClose();
    }

    @Override
    public void method_25432() {
        // Only a real exit releases resources - not switching over to the pack
        // editor before coming back.
        if (finished) {
            PackBridge.releaseIcons(model);
            closeWatcher();
        }
        super.method_25432();
    }

    private void closeWatcher() {
        if (watcher != null) {
            try {
                watcher.close();
            } catch (IOException ignored) {
            }
            watcher = null;
        }
    }
}
