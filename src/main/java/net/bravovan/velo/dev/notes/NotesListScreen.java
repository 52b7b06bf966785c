/*
 * Shows the player's notes as a scrollable, searchable list in a window with four header tabs.
 * Each frame, renderContentLayer asks notes() for a fresh list. That list takes the current tab's
 * notes from the note store, drops those that don't match the search text, and sorts unread notes
 * first, then the nearest. Drawing also refills the hits list with clickable rectangles and their
 * actions, and a mouse press is checked against what the last frame drew. The selected tab is
 * static, so it survives the window being rebuilt, and the search text is carried across layout
 * passes.
 */
package net.bravovan.velo.dev.notes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.dev.storage.StorageHighlight;
import net.bravovan.velo.dev.storage.StorageMc;
import net.bravovan.velo.dev.storage.StorageStore;

/**
 * Every note you can reach, filtered by tab.
 */
@Environment(EnvType.CLIENT)
public final class NotesListScreen extends VeloWindow {

    /**
     * Tab labels, in the same order as the tab indices used by notes() and the empty-list
     * messages; index 3 is mentions.
     */
    private static final String[] TABS = {"Here", "This server", "Private", "Mentions"};
    /**
     * Height of one row in pixels. Rows are placed ROW + 4 apart, so each note takes 38 pixels of
     * scroll height.
     */
    private static final int ROW = 34;

    /** Survives the screen being rebuilt. */
    private static int tab = 0;

    private class_342 searchField;
    /**
     * Search text saved at the last layout pass. It refills the rebuilt field and serves as the
     * query before any field exists.
     */
    private String search = "";
    /**
     * Pixels the list is scrolled down. Wheel input can push it out of range, and
     * renderContentLayer clamps it on every frame.
     */
    private double scroll;
    private int contentHeight;

    /**
     * Click areas from the last frame, in draw order. The first one that contains a click wins, so
     * an earlier entry beats an overlapping later one.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private String feedback = "";
    /**
     * System.currentTimeMillis() value until which feedback replaces the normal footer.
     */
    private long feedbackUntil;

    public NotesListScreen(class_437 parent) {
        super(class_2561.method_43470("World Notes"), 640, 420);
        returnTo(parent);
        // Ask for an up-to-date copy of the shared notes.
        NoteStore.requestRefresh();
    }

    /** Switches to the mentions tab. */
    void showMentions() {
        // Only sets the static tab and leaves scroll alone. The choice also holds for later list
        // screens until another tab is picked.
        tab = 3;
    }

    @Override
    protected String[] headerTabs() {
        return TABS;
    }

    @Override
    protected int headerTab() {
        return tab;
    }

    @Override
    protected void selectHeaderTab(int index) {
        tab = index;
        // A new tab starts at the top of its list.
        scroll = 0;
    }

    @Override
    protected String headerTabBadge(int index) {
        // Only the mentions tab gets a badge. The badge counts inbox entries, including any whose
        // note byId can't find, so it can be higher than the number of rows the tab shows.
        int unread = NoteStore.inbox().size();
        return index == 3 && unread > 0 ? String.valueOf(unread) : null;
    }

    @Override
    protected void layoutContent() {
        if (searchField != null) {
            // The typed text is copied out before the old widgets are cleared, so the rebuilt
            // field keeps it.
            search = searchField.method_1882();
        }
        method_37067();

        // The field starts 20 pixels in, past the search glyph drawn at x + 10. Its width is set
        // again on every frame in renderContentLayer.
        searchField = new class_342(field_22793, contentX() + 20, contentY() + 3, 200, 14,
                class_2561.method_43470("Search"));
        searchField.method_1858(false);
        searchField.method_47404(net.bravovan.velo.client.gui.widget.VeloUi.placeholder("Search notes, checklists, people..."));
        searchField.method_1852(search);
        // Any change to the text sends the list back to the top.
        searchField.method_1863(value -> scroll = 0);
        method_37063(searchField);
    }

    // ---- the list -----------------------------------------------------------

    private List<Note> notes() {
        // A new list is built on every call, so filtering and sorting never touch the store's own
        // collections.
        List<Note> shown = new ArrayList<>();
        switch (tab) {
            case 0 -> shown.addAll(NoteStore.here());
            case 1 -> shown.addAll(NoteStore.onServer());
            case 2 -> shown.addAll(NoteStore.allLocal());
            default -> {
                // Mentions are turned into notes by id, and mentions whose note is gone are
                // skipped. Two mentions of the same note list it twice.
                for (NoteStore.Mention mention : NoteStore.inbox()) {
                    Note note = NoteStore.byId(mention.id());
                    if (note != null) {
                        shown.add(note);
                    }
                }
            }
        }

        // The live field text is preferred. Lower-casing with Locale.ROOT and stripping means "
        // Farm " matches "farm".
        String query = (searchField == null ? search : searchField.method_1882())
                .toLowerCase(Locale.ROOT).strip();
        if (!query.isEmpty()) {
            shown.removeIf(note -> !matches(note, query));
        }
        // Sorting on !unread puts unread notes first, since false orders before true; nearest
        // notes come next. Notes elsewhere all share the 1,000,000,000 sentinel, and the stable
        // sort keeps their store order.
        shown.sort(Comparator
                .comparing((Note note) -> !note.unread)
                .thenComparingDouble(this::distance));
        return shown;
    }

    private static boolean matches(Note note, String query) {
        // The query is already lower-case. A note matches if the query appears in its title, text,
        // owner name, any checklist item, or any value in names.
        return contains(note.title, query)
                || contains(note.text, query)
                || contains(note.ownerName, query)
                || note.checks.stream().anyMatch(c -> contains(c.text, query))
                || note.names.values().stream().anyMatch(n -> contains(n, query));
    }

    private static boolean contains(String text, String query) {
        // A null field never matches instead of failing.
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Straight-line distance from the player. It returns the 1,000,000,000 sentinel when there is
     * no player position or the note is in another world or dimension; drawRow tests for that
     * sentinel. Example: player at (0,64,0) and note at (3,68,0) give sqrt(9+16) = 5.
     */
    private double distance(Note note) {
        double[] me = StorageMc.playerPos();
        if (me == null || note.world == null || !note.world.equals(NoteStore.worldKey())
                || note.dim == null || !note.dim.equals(StorageStore.here())) {
            return 1_000_000_000;
        }
        double dx = note.x - me[0];
        double dy = note.y - me[1];
        double dz = note.z - me[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ---- drawing ------------------------------------------------------------

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Hits are rebuilt on every frame, so clicks only reach what is currently drawn.
        hits.clear();
        Theme theme = ThemeManager.active();
        int x = contentX();
        int y = contentY();
        int width = contentWidth();

        // Search field, then the new-note and show/hide buttons.
        int fieldW = width - 120 - 120 - 12;
        VeloStyle.drawInputField(context, x, y, fieldW, 20, searchField.method_25370(),
                VeloUi.inside(mouseX, mouseY, x, y, fieldW, 20));
        // The editable field is 26 pixels narrower than the box because it starts 20 pixels in,
        // and it is never under 20 pixels wide.
        searchField.method_25358(Math.max(20, fieldW - 26));
        VeloDraw.searchGlyph(context, x + 10.0F, y + 10.0F, 9.0F, VeloUi.muted());

        boolean inWorld = StorageMc.inWorld() && NoteStore.serverKey() != null;
        VeloUi.Hit add = VeloUi.pill(context, x + fieldW + 6, y + 2, 120, 16, "+ New note here",
                inWorld ? 1 : 0, mouseX, mouseY, () -> field_22787.method_1507(
                        new NoteEditScreen(this, NoteStore.draft(), true)));
        // Outside a world, or without a server key, the pill is drawn in its off state and never
        // added to hits, so clicks pass through it.
        if (inWorld) {
            hits.add(add);
        }
        boolean shown = NotesModule.showInWorld();
        // The action captures this frame's value, so a click flips exactly the state that was
        // shown.
        hits.add(VeloUi.pill(context, x + width - 120, y + 2, 120, 16,
                shown ? "Shown in world" : "Hidden in world", shown ? 1 : 0, mouseX, mouseY,
                () -> NotesModule.setShowInWorld(!shown)));

        // List area.
        int top = y + 28;
        int bottom = contentBottom() - 14;
        List<Note> notes = notes();
        contentHeight = notes.size() * (ROW + 4);
        // Keeps scroll between 0 and contentHeight minus the visible height. Ten notes (380
        // pixels) in a 300-pixel area allow 0 to 80, and a shorter list is pinned at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - (bottom - top))));

        if (notes.isEmpty()) {
            // Only "Here" and "Mentions" have their own message; "This server" and "Private" share
            // the generic one.
            String empty = switch (tab) {
                case 0 -> "No notes around you. Press \"+ New note here\" to stick one in the world.";
                case 3 -> "Nobody mentioned you yet. People write @" + NotesMc.myName()
                        + " in a note shared with you.";
                default -> "No notes yet.";
            };
            int lineY = top + 30;
            for (String line : VeloUi.wrap(empty, width - 80)) {
                context.method_27534(field_22793, class_2561.method_43470(line),
                        x + width / 2, lineY, VeloUi.muted());
                lineY += 11;
            }
        }

        // Rows are cut to the list rectangle until the matching call after the loop, so rows
        // scrolled partly out are trimmed at the edges.
        context.method_44379(x, top, x + width, bottom);
        int cy = top - (int) scroll;
        for (Note note : notes) {
            // Only rows that overlap the list area are drawn and can add hits, but cy still moves
            // on for every note.
            if (cy + ROW >= top && cy <= bottom) {
                drawRow(context, note, x, cy, width - 6, mouseX, mouseY, top, bottom, theme);
            }
            cy += ROW + 4;
        }
        context.method_44380();

        // The footer shows, in priority order: unexpired feedback, the blocked notice, then a
        // count with the open-key hint ("1 note", "2 notes").
        String footer = System.currentTimeMillis() < feedbackUntil ? feedback
                : NoteStore.blocked()
                ? "You're blocked from shared notes - private notes still work."
                : notes.size() + " note" + (notes.size() == 1 ? "" : "s")
                        + "  -  look at a note in the world and press "
                        + NotesModule.OPEN_KEY.method_16007().getString() + " to open it";
        context.method_25303(field_22793, VeloUi.trim(footer, width), x, contentBottom() - 8, VeloUi.muted());
    }

    private void drawRow(class_332 context, Note note, int x, int y, int width,
            int mouseX, int mouseY, int clipTop, int clipBottom, Theme theme) {
        // The pointer can sit over a row's scrolled-off part outside the clip, so hover and clicks
        // only count inside it.
        boolean visible = mouseY >= clipTop && mouseY < clipBottom;
        boolean hovered = visible && VeloUi.inside(mouseX, mouseY, x, y, width, ROW);

        VeloDraw.fillRounded(context, x, y, width, ROW, 6, VeloUi.withAlpha(0xFFFFFFFF, hovered ? 20 : 8));

        // The note's colour strip and icon on the left.
        VeloDraw.fillRounded(context, x, y + 5, 3, ROW - 10, 1, note.color | 0xFF000000);
        VeloDraw.fillRounded(context, x + 8, y + 5, 24, 24, 5, VeloUi.withAlpha(note.color | 0xFF000000, 80));
        if (note.icon != null) {
            StorageMc.drawItem(context, StorageMc.stack(note.icon, 1), x + 12, y + 9, "");
        } else {
            // A neutral paper icon for a note with no item of its own.
            VeloDraw.fillRounded(context, x + 15, y + 11, 10, 12, 2, 0xFFF8F3E6);
            context.method_25294(x + 17, y + 14, x + 23, y + 15, 0xFF8A8478);
            context.method_25294(x + 17, y + 17, x + 23, y + 18, 0xFF8A8478);
        }

        int tx = x + 40;
        // The action buttons take the right edge on hover, so the text gives way.
        int actions = hovered ? 190 : 0;
        String title = note.displayTitle() + (note.unread ? "  @you" : "");
        context.method_25303(field_22793, VeloUi.trim(title, width - (tx - x) - actions - 8), tx, y + 6,
                note.unread ? 0xFFFF8A9A : theme.text());

        StringBuilder detail = new StringBuilder();
        // Private notes say so. Server-wide notes say "Everyone here", plus the owner if someone
        // else wrote it. Your own other notes name friends or a people count, and anyone else's
        // show "From" and the owner.
        detail.append(note.local ? "Private"
                : "server".equals(note.share)
                        ? note.mine ? "Everyone here" : "Everyone here - by " + note.ownerName
                        : note.mine ? ("friends".equals(note.share) ? "Shared with friends"
                                : "Shared with " + note.people.size())
                                : "From " + note.ownerName);
        if (!note.checks.isEmpty()) {
            detail.append("  -  ").append(note.done()).append("/").append(note.checks.size()).append(" done");
        }
        double d = distance(note);
        // A note in this world and dimension shows rounded metres. One on the same server but
        // elsewhere shows its dimension label. One from another server shows the server key with a
        // leading mp:, sp: or realm: removed, so "mp:survival" becomes "survival".
        detail.append("  -  ").append(d < 1_000_000_000 ? Math.round(d) + "m away"
                : note.server != null && note.server.equals(NoteStore.serverKey())
                        ? StorageStore.dimensionLabel(note.dim)
                        : note.server == null ? "" : note.server.replaceFirst("^(mp|sp|realm):", ""));
        if (!note.mine && NoteStore.hidden(note)) {
            detail.append("  -  hidden");
        }
        context.method_25303(field_22793, VeloUi.trim(detail.toString(), width - (tx - x) - actions - 8),
                tx, y + 19, VeloUi.muted());

        // Rows cut by the clip edge still draw their text but get no hits.
        if (!visible) {
            return;
        }
        if (!hovered) {
            // A row that isn't hovered opens its note when clicked anywhere on it.
            hits.add(new VeloUi.Hit(x, y, width, ROW, () -> field_22787.method_1507(new NoteEditScreen(this, note, false))));
            return;
        }

        // Pills go right to left: Open at 66 pixels from the right edge, then Lead me, then
        // Show/Hide for other people's notes.
        int bx = x + width - 8;
        bx -= 58;
        hits.add(VeloUi.pill(context, bx, y + 9, 54, 16, "Open", 1, mouseX, mouseY,
                () -> field_22787.method_1507(new NoteEditScreen(this, note, false))));
        bx -= 68;
        // note.id is dereferenced here, so every listed note needs a non-null id.
        boolean leading = note.id.equals(StorageHighlight.leading());
        hits.add(VeloUi.pill(context, bx, y + 9, 64, 16, leading ? "Stop" : "Lead me", leading ? 1 : 0,
                mouseX, mouseY, () -> {
                    if (leading) {
                        StorageHighlight.clear();
                    } else {
                        lead(note);
                    }
                }));
        if (!note.mine) {
            bx -= 58;
            boolean hidden = NoteStore.hidden(note);
            hits.add(VeloUi.pill(context, bx, y + 9, 54, 16, hidden ? "Show" : "Hide", 0, mouseX, mouseY,
                    () -> NoteStore.setHidden(note, !hidden)));
        }
        // The part of the row left of the leftmost pill still opens the note. It is added last, so
        // the pills before it in hits take the click first.
        hits.add(new VeloUi.Hit(x, y, bx - x - 4, ROW,
                () -> field_22787.method_1507(new NoteEditScreen(this, note, false))));
    }

    private void lead(Note note) {
        StorageHighlight.point(note.world, note.dim, note.x, note.y, note.z, note.displayTitle(), note.id);
        // This is the same world-and-dimension test that distance() uses. Only a reachable note
        // closes the screen; otherwise a five-second footer message explains the delay.
        if (note.world != null && note.world.equals(NoteStore.worldKey())
                && note.dim != null && note.dim.equals(StorageStore.here())) {
            closeToGame();
        } else {
            feedback = "That note is in another world or dimension - you'll be led there once you're in it.";
            feedbackUntil = System.currentTimeMillis() + 5000;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Walks a copy of hits. The first area that contains the click runs its action and
        // consumes the click; otherwise the window base handles it.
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
        // Each wheel step of 1.0 moves the list 20 pixels. It is clamped on the next frame, and
        // returning true keeps the scroll from being passed on.
        scroll -= verticalAmount * 20;
        return true;
    }
}
