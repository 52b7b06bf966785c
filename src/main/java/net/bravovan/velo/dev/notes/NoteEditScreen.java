/*
 * Runs the tabbed editor for a single note: it works on a copy of the note (draft), lays out input
 * fields per tab in layoutContent, and redraws the whole form plus a scaled live preview card
 * every frame. Clickable areas are rebuilt into the hits list on each render, and the mouse
 * handlers test against that list before falling back to freehand drawing on the 256x160
 * whiteboard. While open, the editor registers onLive with NoteStore so other people's in-progress
 * strokes and server board updates merge into the draft. Saving, deleting, reporting, ticking
 * checks and board strokes all go through NoteStore with success and error callbacks that feed the
 * timed status line.
 */
package net.bravovan.velo.dev.notes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;
import net.bravovan.velo.dev.storage.StorageHighlight;
import net.bravovan.velo.dev.storage.StorageMc;
import net.bravovan.velo.dev.storage.StorageStore;

import org.joml.Matrix3x2fStack;

/**
 * Creating or editing a note: the {@linkplain Note} panel's tabbed editor
 * (note text + checklist / look / share / board), drawn inside the {@link VeloWindow}
 * panel.
 */
@Environment(EnvType.CLIENT)
public final class NoteEditScreen extends VeloWindow {

    /**
     * Indices here are the values of tab (0 Note, 1 Look, 2 Share, 3 Board); viewers who can't
     * edit get a three-entry header instead, which headerTab and selectHeaderTab map back onto
     * these indices.
     */
    private static final String[] TABS = {"Note", "Look", "Share", "Board"};
    /** Board pens; the entry with zero alpha is the eraser. */
    private static final int[] PENS = {0xFF23211D, 0xFFE5484D, 0xFFF5A524, 0xFF46A758, 0xFF3E8BFF, 0xFF8E4EC6,
            0xFFFFFFFF, 0};
    /**
     * Stroke widths picked by index; the eraser multiplies the chosen width by three when a stroke
     * starts.
     */
    private static final int[] WIDTHS = {2, 4, 8};

    /**
     * The note as passed in; delete, leave, hide and report act on it, and save compares its kind
     * to the draft's.
     */
    private final Note original;
    /**
     * Working copy that every tab edits and the preview draws; it only reaches storage through
     * NoteStore calls or a local-only mutation.
     */
    private Note draft;
    private final boolean isNew;
    /**
     * Current tab index into TABS, kept as the full four-tab index even when the header shows only
     * three tabs.
     */
    private int tab;

    private class_342 titleField;
    /**
     * Reads the multi-line text box built in layoutContent; null whenever no such box exists
     * (other tabs or image and board kinds).
     */
    private Supplier<String> textValue;
    /**
     * Holds one field per entry of draft.checks, in the same order, so syncFields can copy text
     * back by index.
     */
    private final List<class_342> checkFields = new ArrayList<>();
    private class_342 reasonField;
    private String reportCategory = "spam";

    /**
     * Click targets gathered during the last render; method_25402 tests them, so they always
     * reflect the most recently drawn frame.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private String feedback = "";
    /**
     * Clock time in milliseconds until which feedback replaces the normal status line.
     */
    private long feedbackUntil;
    /**
     * Set while a save is in flight; blocks a second save and switches the button label to
     * "Saving...".
     */
    private boolean busy;
    /**
     * Which confirm button is armed; paired with confirmUntil so only that one button shows
     * "Sure?" for three seconds.
     */
    private String confirmKey;
    private long confirmUntil;
    /**
     * Pixel offset shared by the checklist on the Note tab and the people list on the Share tab;
     * reset to 0 on tab or kind changes.
     */
    private double listScroll;
    /** Index into {@link #PENS}. */
    private int pen = 0;
    /** Index into {@link #WIDTHS}. */
    private int width = 1;
    /** The stroke being drawn right now; null while the pen is up. */
    private Note.Stroke drawing;
    /** Strokes sent but not yet answered: drawn locally until the save lands. */
    private final List<Note.Stroke> pending = new ArrayList<>();
    /**
     * Screen rectangle of the board as last drawn by drawBoardTab; the mouse handlers map clicks
     * through it, so it must be drawn before it can be drawn on.
     */
    private int boardX, boardY, boardW, boardH;
    /** A stroke someone else is drawing right now, keyed by its stroke id. */
    @Environment(EnvType.CLIENT)
    private record LiveStroke(Note.Stroke stroke, String by, long at) {}
    /**
     * Insertion-ordered so live strokes are layered in arrival order; entries leave when a board
     * message lists their sid or after four quiet seconds.
     */
    private final Map<String, LiveStroke> live = new LinkedHashMap<>();
    /**
     * Stroke id for the stroke in progress, sent with live updates and with the board save so the
     * server's reply can release matching live entries elsewhere.
     */
    private String drawingSid;
    /**
     * Time of the last live stroke update sent; drag events only send another once 110 ms have
     * passed.
     */
    private long lastLiveSent;
    /**
     * Name from the latest accepted live or board message, shown as "... is drawing" for 2.5
     * seconds after lastDrawerAt.
     */
    private String lastDrawer;
    private long lastDrawerAt;

    /** Registered with {@link NoteStore} while this editor is open. */
    private final BiConsumer<String, JsonObject> liveListener = this::onLive;

    /**
     * Copies the note so edits stay off the stored note until saved, fills in a missing kind and
     * editors list, and takes over NoteStore's live hook so board traffic for this note reaches
     * onLive.
     */
    public NoteEditScreen(class_437 parent, Note note, boolean isNew) {
        super(class_2561.method_43470(isNew ? "New note" : "Note"), 700, 440);
        returnTo(parent);

        this.original = note;
        this.draft = note.copy();
        this.isNew = isNew;
        if (draft.kind == null) draft.kind = "note";
        if (draft.editors == null) draft.editors = new ArrayList<>();
        // Marks the original note seen in NoteStore as soon as the editor is constructed, before
        // anything is saved.
        NoteStore.seen(note); // opening it counts as seen
        if (!draft.canEdit) tab = 0;
        // Replaces any earlier listener; only one editor receives live board traffic at a time.
        NoteStore.liveListener = liveListener;
    }

    @Override
    public void method_25432() {
        // Only take ourselves off the hook - never clear a newer editor's.
        if (NoteStore.liveListener == liveListener) NoteStore.liveListener = null;
        super.method_25432();
    }

    /** Someone else's pen moved (or lifted) on this note. */
    private void onLive(String type, JsonObject msg) {
        // Drops every message that is not about this note, including all traffic while the draft
        // has no id yet (a note never saved).
        if (draft.id == null || !msg.has("id") || !draft.id.equals(msg.get("id").getAsString())) return;
        String by = msg.has("by") ? msg.get("by").getAsString() : "Someone";

        if ("note_live".equals(type)) {
            // The whole message is parsed as a stroke, so its stroke fields sit at the top level
            // beside id, by and sid.
            Note.Stroke s = NoteStore.GSON.fromJson(msg, Note.Stroke.class);
            live.put(msg.get("sid").getAsString(), new LiveStroke(s, by, System.currentTimeMillis()));
        } else {
            // note_board: the server's drawing. Its sids free the matching live strokes.
            int version = msg.has("version") ? msg.get("version").getAsInt() : 0;
            // Live previews are released before the staleness check, so even an old board message
            // clears the in-progress strokes it names.
            if (msg.has("sids")) msg.getAsJsonArray("sids").forEach(e -> live.remove(e.getAsString()));
            if (version <= draft.version) return; // stale
            draft.version = version;
            // A clear flag empties the board before the message's strokes are appended, letting a
            // single message both wipe and redraw.
            if (msg.has("clear") && msg.get("clear").getAsBoolean()) draft.board.clear();
            if (msg.has("strokes")) {
                for (JsonElement e : msg.getAsJsonArray("strokes"))
                    draft.board.add(NoteStore.GSON.fromJson(e, Note.Stroke.class));
            }
        }
        // Only reached by live strokes and fresh board messages; a stale board message returns
        // early and leaves the drawing hint untouched.
        lastDrawer = by;
        lastDrawerAt = System.currentTimeMillis();
    }

    /** Keep a save's board; never let it roll anyone's drawing back. */
    private void takeBoard(Note saved) {
        // Equal versions are accepted so a save's own result replaces the board; a lower one is
        // ignored, e.g. if a live message already moved draft.version to 5, a save reply carrying
        // 4 is dropped.
        if (saved.version >= draft.version) {
            draft.board = saved.board;
            draft.version = saved.version;
        }
    }

    /** The drawing surface is drawn while the Board tab is up - or the Note tab for a whiteboard note. */
    private boolean boardShown() {
        return tab == 3 || (tab == 0 && draft.isBoard());
    }

    /** Guided tour: drive the editor's header tabs (slots as in {@link #headerTabs()}). */
    public void tourTab(int slot) {
        selectHeaderTab(slot);
    }

    @Override
    protected String[] headerTabs() {
        // Viewers get Note, Board, Share in that order, which is why headerTab and selectHeaderTab
        // translate slots 1 and 2.
        return draft.canEdit ? TABS : new String[] {"Note", "Board", "Share"};
    }

    @Override
    protected int headerTab() {
        if (draft.canEdit) return tab;
        // For viewers: tab 3 shows as slot 1, tab 2 as slot 2, and everything else (including
        // Look, which they can't reach) as slot 0.
        return tab == 3 ? 1 : tab == 2 ? 2 : 0;
    }

    @Override
    protected void selectHeaderTab(int index) {
        // Typed text is pulled into the draft first, because layoutContent discards the current
        // fields; for viewers slot 1 maps to tab 3 and slot 2 to tab 2.
        syncFields();
        tab = draft.canEdit ? index : (index == 1 ? 3 : index == 2 ? 2 : 0);
        listScroll = 0;
        layoutContent();
    }

    /** Width left for the form, to the left of the live preview column. */
    private int formWidth() {
        // Leaves room for the preview column: with a content width of 700, the form gets 700 - 132
        // - 40 = 528 pixels, and the preview's backdrop starts at 700 - 132 - 26 = 542.
        return contentWidth() - 132 - 40;
    }

    @Override
    protected void layoutContent() {
        // Must run before the widgets are dropped and the field references nulled, otherwise
        // unsynced typing would be lost.
        syncFields();
        method_37067();
        // Cleared here so the fields are rebuilt from scratch to match the current draft.checks
        // list and order.
        checkFields.clear();
        titleField = null;
        textValue = null;
        reasonField = null;
        // Take the live board hook again when this editor is laid out (e.g. on returning to it).
        NoteStore.liveListener = liveListener;

        int x = contentX(), y = contentY(), w = formWidth();

        // Input widgets exist only on the Note tab for editors; viewers see read-only text drawn
        // in drawReadOnly.
        if (tab == 0 && draft.canEdit) {
            // Widget positions must match drawNoteTab, which shifts down by the same kindBar()
            // before drawing labels and input frames.
            int top = y + kindBar();
            titleField = new class_342(field_22793, x + 6, top + 16, w - 12, 14, class_2561.method_43470("Title"));
            titleField.method_1858(false);
            titleField.method_1880(60);
            titleField.method_47404(VeloUi.placeholder(draft.isImage() ? "Caption (optional)"
                    : draft.isBoard() ? "Title (optional)" : "Title"));
            titleField.method_1852(draft.title == null ? "" : draft.title);
            method_37063(titleField);

            // Image and whiteboard notes get only the title or caption field; the text box and
            // checklist fields are for plain notes.
            if (!draft.isImage() && !draft.isBoard()) {
                int boxY = top + 54, boxH = 70;
                class_7529 box = class_7529.method_71507().method_71508(x + 2).method_71512(boxY + 2).method_71513(false)
                        .method_71509(field_22793, w - 4, boxH - 4,
                                class_2561.method_43470("Write something... @name pings them"));
                box.method_44402(2000);
                box.method_44400(draft.text == null ? "" : draft.text);
                textValue = () -> box.method_44405();
                method_37063(box);

                int listTop = top + 142;
                // Uses the same listTop and scroll offset as drawNoteTab, so each field sits on
                // its drawn row; layoutContent reruns on every scroll to move them.
                int cy = listTop + 14 - (int) listScroll;
                for (Note.Check check : draft.checks) {
                    class_342 field = new class_342(field_22793, x + 22, cy + 5, w - 110, 12,
                            class_2561.method_43470("Item"));
                    field.method_1858(false);
                    field.method_1880(140);
                    field.method_1852(check.text == null ? "" : check.text);
                    // Rows outside the visible band get their flag switched off using the same
                    // bounds test drawNoteTab uses for drawing rows, so a field never shows
                    // without its row.
                    field.field_22764 = cy >= listTop + 8 && cy + 16 <= contentBottom() - 20;
                    method_37063(field);
                    checkFields.add(field);
                    cy += 20;
                }
            }
        }

        // Only people viewing someone else's note on the Share tab get the report reason field.
        if (tab == 2 && !draft.mine) {
            reasonField = new class_342(field_22793, x + 6, y + 150, w - 12, 14, class_2561.method_43470("Reason"));
            reasonField.method_1858(false);
            reasonField.method_1880(300);
            reasonField.method_47404(VeloUi.placeholder("What's wrong with it? (optional)"));
            method_37063(reasonField);
        }
    }

    /** Pull what's typed into the draft so a tab switch doesn't drop it. */
    private void syncFields() {
        // Each copy is skipped when its widget is missing, so calling this on any tab is harmless;
        // the check loop stops at the shorter list if the two ever differ.
        if (titleField != null) draft.title = titleField.method_1882();
        if (textValue != null) draft.text = textValue.get();
        for (int i = 0; i < checkFields.size() && i < draft.checks.size(); i++)
            draft.checks.get(i).text = checkFields.get(i).method_1882();
    }

    @Override
    protected void renderContentLayer(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Emptied at the start of every frame; each draw method below re-adds its click targets.
        hits.clear();
        Theme theme = ThemeManager.active();
        int x = contentX(), y = contentY(), w = formWidth();

        switch (tab) {
            case 0 -> drawNoteTab(g, x, y, w, mouseX, mouseY, theme);
            case 1 -> drawLookTab(g, x, y, w, mouseX, mouseY, theme);
            case 2 -> drawShareTab(g, x, y, w, mouseX, mouseY, theme);
            default -> drawBoardTab(g, x, y, w, mouseX, mouseY, theme);
        }

        // The preview is drawn on every tab and adds the save, locate, list and delete buttons to
        // hits.
        drawPreview(g, mouseX, mouseY, theme);

        String line;
        // A flashed message wins for its five seconds; otherwise the line describes who can see
        // the note.
        if (System.currentTimeMillis() < feedbackUntil) line = feedback;
        else if (draft.local) line = "Private - only you see this note.";
        else if (draft.mine) line = "Shared - changes reach everyone it's shared with.";
        else line = "Shared with you by " + draft.ownerName
                + (draft.canEdit ? " - you can edit it" : "");
        g.method_25303(field_22793, VeloUi.trim(line, contentWidth() - 132 - 40), x, contentBottom() - 8,
                VeloUi.muted());
    }

    /** The note exactly as it'll render in the world, beside the form. */
    private void drawPreview(class_332 g, int mouseX, int mouseY, Theme theme) {
        syncFields(); // the preview shows what's been typed, not what's been saved
        int pw = 132, x = contentX() + contentWidth() - pw - 16, y = contentY();
        VeloDraw.fillRounded(g, x - 10, y - 4, pw + 20, contentBottom() - y - 2, 8, VeloUi.withAlpha(0xFF000000, 48));

        // The card shrinks to fit the space above the buttons.
        int cardW = pw;
        // Scales down only, never up: a 200-pixel-tall card with 150 pixels of room draws at 0.75,
        // and a card that fits draws at 1.
        int cardH = NoteCard.height(draft, false);
        int room = contentBottom() - y - 92;
        float scale = Math.min(1, (float) room / Math.max(1, cardH));
        Matrix3x2fStack pose = g.method_51448();
        pose.pushMatrix();
        // Centres the shrunken card in the 132-pixel column; at scale 0.75 it shifts right by 132
        // * 0.25 / 2 = 16.5 pixels.
        pose.translate(x + cardW * (1 - scale) / 2f, y + 6);
        pose.scale(scale, scale);
        NoteCard.draw(g, draft, false, false, 255);
        pose.popMatrix();

        // The button stack occupies the bottom 80 pixels, matching the 92 pixels held back when
        // sizing the card.
        int by = contentBottom() - 80;
        if (draft.canEdit) {
            hits.add(VeloUi.pill(g, x, by, pw, 18, busy ? "Saving..." : (isNew ? "Save note" : "Save changes"),
                    1, mouseX, mouseY, this::save));
        }
        hits.add(VeloUi.pill(g, x, by + 22, pw, 16, "Show me where it is", 0, mouseX, mouseY, () -> {
            // Passes a null world when NoteStore has no current world key; the editor closes only
            // when the note's world matches the current one, otherwise it stays open with a
            // message.
            StorageHighlight.point(NoteStore.worldKey() == null ? null : draft.world, draft.dim,
                    draft.x, draft.y, draft.z, draft.displayTitle(), draft.id);
            if (draft.world != null && draft.world.equals(NoteStore.worldKey())) closeToGame();
            else flash("That note is in another world or dimension - you'll be led there once you're in it.");
        }));
        hits.add(VeloUi.pill(g, x, by + 42, pw, 16, "All notes", 0, mouseX, mouseY,
                () -> field_22787.method_1507(new NotesListScreen(null))));
        // Delete shows only for your own note once it exists; deleteButton repeats the isNew
        // check.
        if (draft.mine && !isNew) deleteButton(g, x, by + 62, pw, mouseX, mouseY);
    }

    /* ---------- Note ---------- */

    /** Height of the kind picker above the title - 0 for shared notes (they are what they are). */
    private int kindBar() {
        return draft.mine && draft.canEdit ? 28 : 0;
    }

    private void drawKindBar(class_332 g, int x, int y, int w, int mouseX, int mouseY) {
        String[][] kinds = {{"note", "Note"}, {"image", "Picture  +"}, {"board", "Whiteboard  +"}};
        // Three pills share the width with 4-pixel gaps: for w = 500 each is (500 - 8) / 3 = 164
        // wide.
        int bw = (w - 8) / 3;
        for (int i = 0; i < kinds.length; i++) {
            String id = kinds[i][0];
            hits.add(VeloUi.pill(g, x + i * (bw + 4), y, bw, 18, kinds[i][1],
                    id.equals(draft.kind) ? 1 : 0, mouseX, mouseY, () -> pickKind(id)));
        }
    }

    /**
     * Switching back to a plain note is always allowed; picture and whiteboard kinds need
     * Note.plus() and the matching server switch, each refusal leaving the kind unchanged.
     */
    private void pickKind(String kind) {
        if (kind.equals(draft.kind)) return;
        if (!"note".equals(kind)) {
            if (!Note.plus()) {
                flash("Picture and whiteboard notes are Velo+ - try it free for 7 days in the Store.");
                return;
            }
            if ("image".equals(kind) && !Note.imagesHere()) {
                flash("This server turned pictures on notes off.");
                return;
            }
            if ("board".equals(kind) && !Note.whiteboardsHere()) {
                flash("This server turned whiteboards off.");
                return;
            }
        }
        // Synced before the kind changes because layoutContent builds a different set of fields
        // for the new kind.
        syncFields();
        draft.kind = kind;
        listScroll = 0;
        layoutContent(); // re-lay the fields for the new kind
    }

    private void drawNoteTab(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        if (!draft.canEdit) {
            drawReadOnly(g, x, y, w, mouseX, mouseY, theme);
            return;
        }

        // Must match the kindBar() offset used in layoutContent so drawn frames line up with the
        // widgets.
        if (kindBar() > 0) {
            drawKindBar(g, x, y, w, mouseX, mouseY);
            y += kindBar();
        }

        label(g, draft.isImage() ? "Caption" : "Title", x, y);
        // Draws only the frame behind the title widget; the widget itself was added in
        // layoutContent.
        VeloStyle.drawInputField(g, x, y + 11, w, 20, titleField != null && titleField.method_25370(),
                VeloUi.inside(mouseX, mouseY, x, y + 11, w, 20));

        if (draft.isImage()) {
            drawPictureNote(g, x, y + 40, w, mouseX, mouseY, true);
            return;
        }

        if (draft.isBoard()) {
            drawBoardTab(g, x, y + 40, w, mouseX, mouseY, theme);
            return;
        }

        label(g, "Write  -  @name pings someone who can see it", x, y + 40);
        VeloStyle.drawInputField(g, x, y + 52, w, 70, false, VeloUi.inside(mouseX, mouseY, x, y + 52, w, 70));

        // The text frame spans y + 52 to y + 122; the checklist starts 20 pixels below it,
        // matching layoutContent.
        int listTop = y + 142;
        label(g, "Checklist  " + (draft.checks.isEmpty() ? "" : draft.done() + "/" + draft.checks.size()), x, listTop);
        hits.add(VeloUi.pill(g, x + w - 70, listTop - 3, 70, 14, "+ Add item", 0, mouseX, mouseY, () -> {
            syncFields();
            // Limits a note to 60 checklist items; the limit is enforced only when adding here.
            if (draft.checks.size() >= 60) { flash("Up to 60 items per note."); return; }
            Note.Check fresh = new Note.Check();
            // Item ids are the first six hex characters of a random UUID with dashes removed;
            // toggle matches checks to the stored note by this id.
            fresh.id = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
            fresh.text = "";
            draft.checks.add(fresh);
            layoutContent();
            if (!checkFields.isEmpty()) {
                class_342 last = checkFields.get(checkFields.size() - 1);
                method_25395(last);
                last.method_25365(true);
            }
        }));

        int cy = listTop + 14 - (int) listScroll;
        for (int i = 0; i < draft.checks.size(); i++) {
            Note.Check check = draft.checks.get(i);
            // Rows scrolled outside the band are skipped but still advance cy, keeping positions
            // aligned with the fields from layoutContent.
            if (cy >= listTop + 8 && cy + 16 <= contentBottom() - 20) {
                VeloDraw.fillRounded(g, x, cy, w, 18, 4, VeloUi.withAlpha(0xFFFFFFFF, 10));
                drawBox(g, x + 6, cy + 5, check.done);
                final int j = i;
                // The tick target is just the 18x18 square at the left, leaving the rest of the
                // row to the text field.
                hits.add(new VeloUi.Hit(x, cy, 18, 18, () -> toggle(draft.checks.get(j))));
                if (check.doneBy != null && check.done)
                    g.method_25303(field_22793, check.doneBy, x + w - 24 - field_22793.method_1727(check.doneBy),
                            cy + 5, VeloUi.muted());
                // Removes by the index captured when drawn, then rebuilds the fields so
                // checkFields lines up with the shorter list again.
                hits.add(VeloUi.pill(g, x + w - 18, cy + 2, 14, 14, "x", 0, mouseX, mouseY, () -> {
                    syncFields();
                    draft.checks.remove(j);
                    layoutContent();
                }));
            }
            cy += 20;
        }
        if (draft.checks.isEmpty())
            g.method_25303(field_22793, "No checklist - add items your friends can tick off.",
                    x + 4, listTop + 18, VeloUi.muted());
    }

    /** Tick/untick works on someone else's note too - it's shared state. */
    private void drawReadOnly(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        // Viewers see title, text and checklist as drawn text; only the checklist is clickable.
        g.method_25303(field_22793, VeloUi.trim(draft.displayTitle(), w), x, y, theme.text());
        if (draft.isImage()) {
            drawPictureNote(g, x, y + 16, w, mouseX, mouseY, false);
            return;
        }
        if (draft.isBoard()) {
            drawBoardTab(g, x, y + 16, w, mouseX, mouseY, theme);
            return;
        }
        int cy = y + 16;
        if (draft.text != null) {
            // Splitting with limit -1 keeps trailing empty lines, and blank paragraphs render as
            // one empty line so spacing survives.
            for (String para : draft.text.split("\n", -1)) {
                for (String line : para.isBlank() ? List.of("") : VeloUi.wrap(para, w - 8)) {
                    // Text below y + 150 is not drawn, but cy still advances past it so the
                    // checklist starts below the full text.
                    if (cy < y + 150) g.method_25303(field_22793, line, x + 2, cy, 0xFFD6DCE6);
                    cy += 11;
                }
            }
        }
        // The checklist starts at least 40 pixels below the title even when the text is short or
        // missing.
        cy = Math.max(cy + 6, y + 40);

        if (!draft.checks.isEmpty()) {
            label(g, "Checklist  " + draft.done() + "/" + draft.checks.size() + "  -  click to tick", x, cy);
            cy += 14;
            for (Note.Check check : draft.checks) {
                // Rows that would reach into the bottom 20 pixels are cut off; this view does not
                // scroll.
                if (cy + 16 > contentBottom() - 20) break;
                boolean hover = VeloUi.inside(mouseX, mouseY, x, cy, w, 18);
                VeloDraw.fillRounded(g, x, cy, w, 18, 4, VeloUi.withAlpha(0xFFFFFFFF, hover ? 22 : 10));
                drawBox(g, x + 6, cy + 5, check.done);
                g.method_25303(field_22793, VeloUi.trim(check.text, w - 90), x + 20, cy + 5,
                        check.done ? VeloUi.muted() : theme.text());
                if (check.done && check.doneBy != null)
                    g.method_25303(field_22793, check.doneBy, x + w - 6 - field_22793.method_1727(check.doneBy),
                            cy + 5, VeloUi.muted());
                // The whole row toggles here, unlike the editor view where only the box does.
                hits.add(new VeloUi.Hit(x, cy, w, 18, () -> toggle(check)));
                cy += 20;
            }
        }
    }

    private void toggle(Note.Check check) {
        boolean next = !check.done;
        // For a stored shared note the draft is updated at once for display and the change goes to
        // NoteStore on the stored copy's matching check; if that check can't be found, only the
        // draft changes.
        if (!isNew && !draft.local) {
            // Find the same check on the stored note.
            Note held = NoteStore.byId(draft.id);
            Note.Check real = held == null ? null
                    : held.checks.stream().filter(c -> c.id.equals(check.id)).findFirst().orElse(null);
            check.done = next;
            check.doneBy = next ? NotesMc.myName() : null;
            if (real != null) NoteStore.check(held, real, next, this::flash);
            return;
        }
        // New or private notes only change the draft; the tick is kept when the note is saved.
        check.done = next;
        check.doneBy = next ? NotesMc.myName() : null;
    }

    /* ---------- Look ---------- */

    private void drawLookTab(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        label(g, "Look", x, y);
        int bx = x;
        String[] names = {"Paper", "Sticky", "Glass", "Sign", "Neon"};
        // Five style pills fill the width with four 4-pixel gaps; their keys come from the first
        // five entries of Note.STYLES in order.
        int bw = (w - 16) / 5;
        for (int i = 0; i < 5; i++) {
            String key = Note.STYLES.get(i);
            hits.add(VeloUi.pill(g, bx, y + 12, bw, 18, names[i],
                    key.equals(draft.style) ? 1 : 0, mouseX, mouseY, () -> draft.style = key));
            bx += bw + 4;
        }

        label(g, "Colour", x, y + 40);
        int sx = x;
        for (int color : Note.COLORS) {
            // Compared with alpha forced on, so a stored colour without alpha still shows as
            // selected.
            boolean selected = (draft.color | 0xFF000000) == (color | 0xFF000000);
            VeloDraw.fillRounded(g, sx, y + 52, 18, 18, 9, color | 0xFF000000);
            if (selected) VeloDraw.strokeRounded(g, sx - 2, y + 50, 22, 22, 11, 0xFFFFFFFF);
            // Alpha is forced on when picking, here and in the custom picker, so stored colours
            // are always opaque.
            hits.add(new VeloUi.Hit(sx, y + 52, 18, 18, () -> draft.color = color | 0xFF000000));
            sx += 24;
        }
        hits.add(VeloUi.pill(g, sx + 4, y + 53, 64, 16, "Custom...", 0, mouseX, mouseY, () -> {
            syncFields();
            // The picker opens over this editor, so fields are synced first; its result is written
            // straight into the draft.
            field_22787.method_1507(new VeloColorPickerScreen(this, "Note colour", draft.color, false,
                    c -> draft.color = c | 0xFF000000));
        }));

        label(g, "Icon", x, y + 80);
        if (draft.icon != null) {
            VeloDraw.fillRounded(g, x, y + 92, 20, 20, 4, VeloUi.withAlpha(0xFF000000, 80));
            StorageMc.drawItem(g, StorageMc.stack(draft.icon, 1), x + 2, y + 94, "");
        }
        // Buttons shift right by 26 pixels when an icon is shown, making room for the 20-pixel
        // icon box.
        int ix = x + (draft.icon != null ? 26 : 0);
        hits.add(VeloUi.pill(g, ix, y + 94, 120, 16, "Use item in hand", 0, mouseX, mouseY, () -> {
            String id = NotesMc.heldItem();
            if (id == null) flash("Hold the item you want as the icon.");
            else draft.icon = id;
        }));
        if (draft.icon != null)
            hits.add(VeloUi.pill(g, ix + 126, y + 94, 70, 16, "No icon", 0, mouseX, mouseY, () -> draft.icon = null));

        label(g, "Size  " + Math.round(draft.size * 100) + "%", x, y + 122);
        // Steps of 0.1 are rounded to one decimal to stop floating drift: 1.0 becomes 0.9, and the
        // result is kept between 0.4 and 2.5.
        hits.add(VeloUi.pill(g, x, y + 134, 24, 16, "-", 0, mouseX, mouseY,
                () -> draft.size = Math.max(0.4, Math.round((draft.size - 0.1) * 10) / 10.0)));
        hits.add(VeloUi.pill(g, x + 28, y + 134, 24, 16, "+", 0, mouseX, mouseY,
                () -> draft.size = Math.min(2.5, Math.round((draft.size + 0.1) * 10) / 10.0)));

        label(g, "In the world", x + 80, y + 122);
        hits.add(VeloUi.pill(g, x + 80, y + 134, 92, 16, "Faces you", draft.face ? 1 : 0, mouseX, mouseY,
                () -> draft.face = true));
        hits.add(VeloUi.pill(g, x + 176, y + 134, 92, 16, "Fixed (wall)", draft.face ? 0 : 1, mouseX, mouseY,
                () -> {
                    // Only switching from facing to fixed captures the yaw; clicking again when
                    // already fixed keeps the stored yaw.
                    if (!draft.face) return;
                    draft.face = false;
                    double[] pos = StorageMc.playerPos();
                    // Uses the fourth value of playerPos() as the note's yaw, or 0 when the player
                    // position is unavailable.
                    draft.yaw = pos == null ? 0 : pos[3];
                }));

        hits.add(VeloUi.pill(g, x, y + 160, w, 20, "Move, turn and resize it in the world", 1,
                mouseX, mouseY, this::move));
        g.method_25303(field_22793, VeloUi.trim(
                "Point where it should go - walls work too. Arrows: size and turn.", w),
                x, y + 184, VeloUi.muted());

        label(g, "Picture", x, y + 204);
        hits.add(VeloUi.pill(g, x, y + 216, 120, 16,
                draft.image > 0 ? "Change picture..." : "Add picture  +", 0, mouseX, mouseY, this::pickPicture));
        if (draft.image > 0)
            hits.add(VeloUi.pill(g, x + 126, y + 216, 100, 16, "Remove picture", 0, mouseX, mouseY,
                    () -> setPicture(null)));
        g.method_25303(field_22793, "PNG / JPG, shrunk to 256 px. Shared pictures can be reported.",
                x, y + 238, VeloUi.muted());
    }

    /** Put the editor away and let the note be set in the world. */
    private void move() {
        syncFields();
        // Moving requires being in the note's world and dimension, though a missing world or
        // dimension on the draft passes that check.
        if (draft.world != null && !draft.world.equals(NoteStore.worldKey())
                || draft.dim != null && !draft.dim.equals(StorageStore.here())) {
            flash("Go to the note's world and dimension to move it.");
            return;
        }
        // Captured before the placer takes over, because both callbacks open a fresh editor that
        // needs the same parent and new-note flag.
        Note keep = draft;
        boolean wasNew = isNew;
        class_437 parent = returnScreen();
        NotePlacer.start(draft, placed -> {
            // The note now lives where it was placed.
            placed.world = NoteStore.worldKey();
            placed.dim = StorageStore.here();
            // After placement a new editor opens on the placed note; on cancel the kept draft
            // reopens, so unsaved edits survive either way.
            class_310.method_1551().method_1507(new NoteEditScreen(parent, placed, wasNew));
        }, () -> class_310.method_1551().method_1507(new NoteEditScreen(parent, keep, wasNew)));
    }

    /* ---------- Picture ---------- */

    private void drawPictureNote(class_332 g, int x, int y, int w, int mouseX, int mouseY, boolean editable) {
        float aspect = NoteImages.aspect(draft);
        // Height left for the image, reserving 50 pixels for buttons when editable and 24
        // otherwise.
        int h = editable ? contentBottom() - y - 50 : contentBottom() - y - 24;
        int iw = Math.min(w, Math.round(h * aspect));
        // Width is capped by the form and the height by aspect: for aspect 1.5, h = 200 and w =
        // 400, iw = min(400, 300) = 300 and ih = 200; aspects below 0.3 are floored to limit the
        // height.
        int ih = Math.round(iw / Math.max(0.3f, aspect));

        // A picture counter above 0 means the note has one; the texture may still be loading,
        // which shows the loading message.
        class_2960 texture = draft.image > 0 ? NoteStore.texture(draft) : null;
        VeloDraw.fillRounded(g, x, y, iw, ih, 4, VeloUi.withAlpha(0xFF000000, 64));
        if (texture != null) {
            g.method_25290(class_10799.field_56883, texture, x, y, 0, 0, iw, ih, iw, ih);
        } else {
            String msg = !Note.imagesHere() ? "Pictures are off on this server."
                    : draft.image > 0 ? "Loading the picture..." : "No picture yet.";
            g.method_25303(field_22793, msg, x + 8, y + 8, VeloUi.muted());
        }

        if (!editable) return;

        int by = y + ih + 8;
        hits.add(VeloUi.pill(g, x, by, 130, 18,
                draft.image > 0 ? "Change picture..." : "Pick a picture...", 1, mouseX, mouseY, this::pickPicture));
        if (draft.image > 0)
            hits.add(VeloUi.pill(g, x + 136, by, 100, 18, "Remove", 0, mouseX, mouseY, () -> setPicture(null)));
        g.method_25303(field_22793,
                VeloUi.trim("PNG / JPG, shrunk to 256 px. Velo+. Shared pictures can be reported.", w - 250),
                x + 244, by + 5, VeloUi.muted());
    }

    private void pickPicture() {
        if (!Note.plus()) { flash("Pictures on notes are Velo+ - try it free for 7 days in the Store."); return; }
        if (!Note.imagesHere()) { flash("This server turned pictures on notes off."); return; }

        // The file dialog and shrinking run off the render thread; results go back through the
        // client's execute so the draft is only touched on the client thread.
        Thread picker = new Thread(() -> {
            try {
                Path file = NativeFileDialog.pickImageFile("Picture for the note");
                if (file == null) return; // cancelled - say nothing
                byte[] png = NotePictures.shrink(file);
                // Hands the shrunk bytes to setPicture on the client thread, which either stores
                // them in the draft or uploads them.
                class_310.method_1551().execute(() -> setPicture(png));
            } catch (Exception e) {
                class_310.method_1551().execute(() -> flash("Couldn't read that picture: " + e.getMessage()));
            }
        }, "Velo note picture");
        // A daemon thread won't hold the game open if the dialog is left open on exit.
        picker.setDaemon(true);
        picker.start();
    }

    private void setPicture(byte[] png) {
        // New, private or locally-id'd notes keep the picture in the draft as Base64 and bump the
        // counter, so the preview sees a change; removal resets both.
        if (isNew || draft.local || draft.id.startsWith("local-")) {
            draft.png = png == null ? null : Base64.getEncoder().encodeToString(png);
            draft.image = png == null ? 0 : draft.image + 1;
            return;
        }
        // Stored notes upload at once and take the server's picture counter on success.
        NoteStore.image(draft, png, saved -> {
            draft.image = saved.image;
            flash(png == null ? "Picture removed" : "Picture added");
        }, this::flash);
    }

    /* ---------- Share ---------- */

    private void drawShareTab(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        if (!draft.mine) {
            drawSharedWithMe(g, x, y, w, mouseX, mouseY, theme);
            return;
        }

        label(g, "Who sees it", x, y);
        // Sharing options stay usable for a note that is already shared, even where new sharing
        // isn't allowed.
        boolean canShare = NoteStore.canShareHere() || !draft.local;
        // The "Everyone here" option shows where server notes are allowed, or when the note is
        // already server-wide.
        boolean serverWide = NoteStore.serverNotesHere() || ("server".equals(draft.share) && !draft.local);
        // Four columns with the server-wide pill, otherwise three; for w = 500 that is 122 or 164
        // pixels each.
        int bw = serverWide ? (w - 12) / 4 : (w - 8) / 3;
        if (serverWide)
            hits.add(VeloUi.pill(g, x + (bw + 4) * 3, y + 12, bw, 18, "Everyone here",
                    !draft.local && "server".equals(draft.share) ? 1 : 0, mouseX, mouseY,
                    () -> { draft.local = false; draft.share = "server"; }));
        // Choosing "Only me" leaves draft.share as it was; the share value matters again once
        // local is cleared.
        hits.add(VeloUi.pill(g, x, y + 12, bw, 18, "Only me", draft.local ? 1 : 0, mouseX, mouseY,
                () -> draft.local = true));
        Runnable friendsBtn = () -> { draft.local = false; draft.share = "friends"; };
        Runnable peopleBtn = () -> { draft.local = false; draft.share = "people"; };
        VeloUi.Hit friends = VeloUi.pill(g, x + bw + 4, y + 12, bw, 18, "All my friends",
                !draft.local && "friends".equals(draft.share) ? 1 : 0, mouseX, mouseY, friendsBtn);
        VeloUi.Hit peopleHit = VeloUi.pill(g, x + (bw + 4) * 2, y + 12, bw, 18, "Picked people",
                !draft.local && "people".equals(draft.share) ? 1 : 0, mouseX, mouseY, peopleBtn);
        // The friends and picked-people pills are always drawn, but only clickable when sharing is
        // possible and the user isn't blocked.
        if (canShare && !NoteStore.blocked()) { hits.add(friends); hits.add(peopleHit); }

        int cy = y + 38;
        if (NoteStore.blocked()) {
            g.method_25303(field_22793, VeloUi.trim("You're blocked from shared notes - private notes still work.", w),
                    x, cy, 0xFFE5604D);
            cy += 14;
        } else if (!canShare) {
            for (String line : VeloUi.wrap(
                    "Sharing works on multiplayer servers while you're signed in to Velo. Private notes work everywhere.", w)) {
                g.method_25303(field_22793, line, x, cy, VeloUi.muted());
                cy += 11;
            }
        }

        // Private notes stop here; the edit rights and people list only apply to shared notes.
        if (draft.local) return;

        // Server-wide notes have no edit-rights or people choices, only an explanation.
        if ("server".equals(draft.share)) {
            for (String line : VeloUi.wrap("Everyone on " + VeloBridgeClient.server()
                    + " who uses Velo sees this note. It's stored on the server - its staff can remove it. No pictures.", w)) {
                g.method_25303(field_22793, line, x, cy, VeloUi.muted());
                cy += 11;
            }
            return;
        }

        label(g, draft.isBoard() ? "Who may draw along (live)" : "Others may", x, cy + 2);
        int ew = (w - 8) / 3;
        hits.add(VeloUi.pill(g, x, cy + 14, ew, 16, draft.isBoard() ? "Only look" : "Only tick the list",
                "owner".equals(draft.edit) ? 1 : 0, mouseX, mouseY, () -> draft.edit = "owner"));
        hits.add(VeloUi.pill(g, x + ew + 4, cy + 14, ew, 16, "Everyone",
                "everyone".equals(draft.edit) ? 1 : 0, mouseX, mouseY, () -> draft.edit = "everyone"));
        hits.add(VeloUi.pill(g, x + (ew + 4) * 2, cy + 14, ew, 16, "Picked people",
                "picked".equals(draft.edit) ? 1 : 0, mouseX, mouseY, () -> draft.edit = "picked"));
        cy += 40;

        // The list shows when sharing with picked people, or when picked editors must be chosen
        // from friends.
        boolean picking = "picked".equals(draft.edit);
        if ("people".equals(draft.share) || picking) {
            boolean people = "people".equals(draft.share);
            label(g, people
                    ? "People  (" + draft.people.size() + ")" + (picking ? "  -  " + draft.editors.size() + " may edit" : "")
                    : "Friends who may edit  (" + draft.editors.size() + ")", x, cy);
            if (people)
                hits.add(VeloUi.pill(g, x + w - 110, cy - 3, 110, 14, "+ My whole party", 0, mouseX, mouseY, this::addParty));
            cy += 14;

            // Friends are listed alphabetically, then picked people who aren't friends follow,
            // named from draft.names.
            List<SocialClient.Friend> friendList = new ArrayList<>(SocialClient.friends());
            friendList.sort((a, b) -> a.username.compareToIgnoreCase(b.username));
            List<String[]> rowsList = new ArrayList<>();
            for (SocialClient.Friend f : friendList) rowsList.add(new String[] {f.uuid, f.username});
            // Picked people who aren't friends (e.g. party members) stay listed too.
            for (String uuid : draft.people)
                if (rowsList.stream().noneMatch(r -> r[0].equals(uuid)))
                    rowsList.add(new String[] {uuid, draft.names.getOrDefault(uuid, "Party member")});

            int listBottom = contentBottom() - 46;
            int ry = cy - (int) listScroll;

            g.method_44379(x, cy, x + w, listBottom);
            for (String[] row : rowsList) {
                // Rows entirely outside the band from cy to listBottom are skipped but still
                // advance ry, so scrolling stays consistent.
                if (ry + 16 < cy || ry > listBottom) { ry += 18; continue; }
                // When only editors are being picked, every friend row counts as selected and
                // shows the edit toggle.
                boolean selected = people ? draft.people.contains(row[0]) : true;
                // Hover also requires the pointer inside the visible band, so rows clipped away at
                // the edges can't be clicked.
                boolean hover = VeloUi.inside(mouseX, mouseY, x, ry, w, 16) && mouseY >= cy && mouseY < listBottom;
                VeloDraw.fillRounded(g, x, ry, w, 16, 4, VeloUi.withAlpha(0xFFFFFFFF, hover ? 22 : 8));
                if (people) drawBox(g, x + 5, ry + 4, selected);
                g.method_25303(field_22793, row[1], x + (people ? 18 : 6), ry + 4, theme.text());
                if (picking && selected) {
                    boolean canEdit = draft.editors.contains(row[0]);
                    final String uuid = row[0];
                    hits.add(VeloUi.pill(g, x + w - 74, ry + 1, 70, 14, canEdit ? "Can edit" : "Can view",
                            canEdit ? 1 : 0, mouseX, mouseY, () -> {
                        if (canEdit) draft.editors.remove(uuid); else draft.editors.add(uuid);
                    }));
                }
                // The row click is left out over the edit toggle, so clicking the toggle doesn't
                // also deselect the person.
                if (hover && people && !(picking && selected && mouseX >= x + w - 74)) {
                    hits.add(new VeloUi.Hit(x, ry, w, 16, () -> {
                        // Deselecting someone also removes their edit right; selecting is capped
                        // at 24 people.
                        if (selected) { draft.people.remove(row[0]); draft.editors.remove(row[0]); }
                        else if (draft.people.size() < 24) { draft.people.add(row[0]); draft.names.put(row[0], row[1]); }
                        else flash("Up to 24 people per note.");
                    }));
                }
                ry += 18;
            }
            g.method_44380();
            if (rowsList.isEmpty())
                g.method_25303(field_22793, "Add friends in Velo (or join a party) to share with them.", x, cy + 4,
                        VeloUi.muted());
        }
    }

    /** Add everyone in your party to the picked people. */
    private void addParty() {
        JsonObject party = SocialClient.party();
        if (party == null || !party.has("members")) { flash("You're not in a Velo party."); return; }
        int added = 0;
        String me = SocialClient.myUuidPublic();
        for (JsonElement el : party.getAsJsonArray("members")) {
            var m = el.getAsJsonObject();
            String uuid = m.has("uuid") ? m.get("uuid").getAsString() : null;
            // Skips entries without a uuid, yourself and people already picked, and stops adding
            // once 24 people are picked.
            if (uuid == null || uuid.equals(me) || draft.people.contains(uuid) || draft.people.size() >= 24) continue;
            draft.people.add(uuid);
            draft.names.put(uuid, m.has("name") ? m.get("name").getAsString() : "Party member");
            added++;
        }
        // The change stays in the draft until the note is saved, as the message says.
        flash(added == 0 ? "Your party is already on it." : "Added " + added + " party member" + (added == 1 ? "" : "s") + " - save to share.");
    }

    private void deleteButton(class_332 g, int x, int y, int w, int mouseX, int mouseY) {
        if (isNew) return;
        // Needs two clicks via confirmPill; on success the locate highlight is cleared if it was
        // leading to this note, then the editor goes back.
        hits.add(confirmPill(g, x, y, w, "Delete note", "delete", mouseX, mouseY, () ->
                NoteStore.delete(original, () -> {
                    if (original.id != null && original.id.equals(StorageHighlight.leading())) StorageHighlight.clear();
                    flash("Deleted");
                    field_22787.method_1507(returnScreen());
                }, this::flash)));
    }

    /* ---------- Shared note ---------- */

    private void drawSharedWithMe(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        label(g, "From", x, y);
        g.method_25303(field_22793, draft.ownerName + ("server".equals(draft.share) ? " - for everyone on this server"
                : "friends".equals(draft.share) ? " - shared with all their friends"
                : " - shared with " + draft.people.size() + " people"), x, y + 12, theme.text());

        // Hiding only changes this client's view of the note, keyed on the original.
        boolean hidden = NoteStore.hidden(original);
        hits.add(VeloUi.pill(g, x, y + 30, 150, 16, hidden ? "Show it in my world" : "Hide it in my world",
                0, mouseX, mouseY, () -> NoteStore.setHidden(original, !hidden)));
        // Notes shared with all the owner's friends can't be left, only hidden.
        if (!"friends".equals(draft.share)) {
            hits.add(confirmPill(g, x + 156, y + 30, 130, "Leave this note", "leave", mouseX, mouseY, () ->
                    NoteStore.delete(original, () -> field_22787.method_1507(returnScreen()), this::flash)));
        }

        label(g, "Report it to the Velo team", x, y + 64);
        String[][] reasons = {
                {"spam", "Spam"}, {"inappropriate", "Inappropriate"}, {"harassment", "Harassment"}, {"other", "Other"}
        };
        int bx = x, bw = (w - 12) / 4;
        for (String[] reason : reasons) {
            hits.add(VeloUi.pill(g, bx, y + 76, bw, 16, reason[1], reportCategory.equals(reason[0]) ? 1 : 0,
                    mouseX, mouseY, () -> reportCategory = reason[0]));
            bx += bw + 4;
        }

        VeloStyle.drawInputField(g, x, y + 145, w, 20, reasonField != null && reasonField.method_25370(),
                VeloUi.inside(mouseX, mouseY, x, y + 145, w, 20));
        // The category defaults to spam until another is picked; an empty reason is sent when the
        // field doesn't exist.
        hits.add(VeloUi.pill(g, x, y + 172, 120, 16, "Send report", 3, mouseX, mouseY, () ->
                NoteStore.report(original, reportCategory, reasonField == null ? "" : reasonField.method_1882(),
                        () -> flash("Thanks - the Velo team will look at it."), this::flash)));
    }

    /* ---------- Board ---------- */

    private void drawBoardTab(class_332 g, int x, int y, int w, int mouseX, int mouseY, Theme theme) {
        boardX = x;
        // Editors get 26 pixels above the board for the pen and width row.
        boardY = y + (draft.canEdit ? 26 : 0);
        // Fit the 256x160 board to the form width and the height the buttons leave.
        int avail = Math.max(60, contentBottom() - boardY - 40);
        // Fits the 256:160 board into the width (at most 384) and the height left: for w = 500 and
        // avail = 200, boardW = min(384, 320) = 320 and boardH = 200.
        boardW = Math.min(Math.min(w, 384), avail * 256 / 160);
        boardH = boardW * 160 / 256;

        if (!Note.whiteboardsHere()) {
            g.method_25303(field_22793, "This server turned whiteboards off.", x, y, VeloUi.muted());
            return;
        }
        if (draft.isImage()) {
            g.method_25303(field_22793, "Picture notes are just the picture - make a whiteboard note to draw.", x, y,
                    VeloUi.muted());
            return;
        }

        if (draft.canEdit) {
            int bx = x;
            for (int i = 0; i < PENS.length; i++) {
                final int index = i;
                int color = PENS[i];
                // The eraser pill is 48 wide instead of a colour dot, so the width pills shift
                // accordingly.
                if (color >>> 24 == 0) {
                    // Zero alpha: the eraser.
                    hits.add(VeloUi.pill(g, bx, y, 48, 18, "Eraser", pen == i ? 1 : 0, mouseX, mouseY,
                            () -> pen = index));
                    bx += 52;
                    continue;
                }
                VeloDraw.fillRounded(g, bx, y, 18, 18, 9, color);
                if (pen == i) VeloDraw.strokeRounded(g, bx - 2, y - 2, 22, 22, 11, 0xFFFFFFFF);
                hits.add(new VeloUi.Hit(bx, y, 18, 18, () -> pen = index));
                bx += 22;
            }
            for (int i = 0; i < WIDTHS.length; i++) {
                final int index = i;
                hits.add(VeloUi.pill(g, bx + 4, y + 1, 24, 16, String.valueOf(WIDTHS[i]),
                        width == i ? 1 : 0, mouseX, mouseY, () -> width = index));
                bx += 28;
            }
        }

        // Drawn in layers: saved board, strokes awaiting the server, other people's live strokes,
        // then your own stroke in progress.
        List<Note.Stroke> shown = new ArrayList<>(draft.board);
        shown.addAll(pending);
        long nowLive = System.currentTimeMillis();
        live.values().removeIf(l -> nowLive - l.at() > 4000); // the pen went quiet
        live.values().forEach(l -> shown.add(l.stroke()));
        if (drawing != null) shown.add(drawing); // your own stroke only appears locally as you draw it
        // Integer.MAX_VALUE is passed as the last argument, so this call gets no small limit.
        NoteCard.drawBoard(g, shown, boardX, boardY, boardW, boardH, 0xFF, Integer.MAX_VALUE);
        VeloDraw.strokeRounded(g, boardX, boardY, boardW, boardH, 3, VeloUi.withAlpha(0xFFFFFFFF, 48));

        int by = boardY + boardH + 8;
        if (draft.canEdit) {
            // Clearing a shared board sends an empty stroke list with the clear flag; the reply
            // replaces the board through takeBoard.
            hits.add(confirmPill(g, x, by, 90, "Clear board", "clear", mouseX, mouseY, () -> {
                pending.clear();
                if (isNew || draft.local) draft.board.clear();
                else NoteStore.board(draft, List.of(), true, this::takeBoard, this::flash);
            }));
            hits.add(VeloUi.pill(g, x + 96, by, 70, 16, "Undo", 0, mouseX, mouseY, this::undo));
            String hint;
            long now = nowLive;
            // Shows who drew last for 2.5 seconds, highlighted; otherwise explains whether strokes
            // save with the note or go live.
            if (now - lastDrawerAt < 2500 && lastDrawer != null) hint = lastDrawer + " is drawing...";
            else if (isNew || draft.local) hint = "Draw with the mouse - saved with the note.";
            else hint = "Live - everyone who may edit draws along.";
            g.method_25303(field_22793, VeloUi.trim(hint, w - 180), x + 174, by + 4,
                    now - lastDrawerAt < 2500 ? 0xFF7FD6A4 : VeloUi.muted());
        } else if (draft.board.isEmpty()) {
            g.method_25303(field_22793, "Nothing drawn yet.", x, by, VeloUi.muted());
        }
    }

    private void undo() {
        // A pending stroke has already been sent; removing it here only stops drawing it locally.
        if (!pending.isEmpty()) { pending.remove(pending.size() - 1); return; }
        // Stored shared boards refuse undo, since the strokes are already on the server.
        if (!isNew && !draft.local || draft.board.isEmpty()) {
            flash("Shared drawings can't be undone once sent - clear the board instead.");
            return;
        }
        draft.board.remove(draft.board.size() - 1);
    }

    /** Where on the 256x160 board a screen pixel is. */
    private int[] boardPoint(double mouseX, double mouseY) {
        // Scales screen pixels to board units: with boardW = 320, a click 160 pixels right of
        // boardX gives px = 160 * 256 / 320 = 128.
        int px = (int) Math.round((mouseX - boardX) * 256.0 / boardW);
        int py = (int) Math.round((mouseY - boardY) * 160.0 / boardH);
        // Clamped so drags past the edge stay on the border of the 256x160 board.
        return new int[] {Math.max(0, Math.min(256, px)), Math.max(0, Math.min(160, py))};
    }

    @Override
    public boolean method_25402(class_11909 event, boolean dbl) {
        // Walks a copy of the hits list; the first target containing the point runs its action and
        // consumes the click.
        for (VeloUi.Hit hit : List.copyOf(hits))
            if (hit.contains(event.comp_4798(), event.comp_4799())) { hit.action().run(); return true; }

        // Drawing starts only where the board is shown, the user can edit, whiteboards are on, and
        // the press lands inside the last drawn board rectangle.
        if (boardShown() && draft.canEdit && Note.whiteboardsHere()
                && VeloUi.inside(event.comp_4798(), event.comp_4799(), boardX, boardY, boardW, boardH)) {
            // The plus check applies only to the owner; others allowed to edit can draw on a
            // shared board.
            if (draft.mine && !Note.plus()) {
                flash("Whiteboards are Velo+ - try it free for 7 days in the Store.");
                return true;
            }
            int[] p = boardPoint(event.comp_4798(), event.comp_4799());
            // Each new stroke gets a fresh eight-character id used for its live updates and its
            // save.
            drawingSid = UUID.randomUUID().toString().substring(0, 8);
            drawing = new Note.Stroke();
            drawing.c = PENS[pen];
            // Zero-alpha pen means eraser, which triples the width: the default width index 1
            // gives 4, so 12.
            drawing.w = PENS[pen] >>> 24 == 0 ? WIDTHS[width] * 3 : WIDTHS[width];
            drawing.p = p;
            return true;
        }

        return super.method_25402(event, dbl);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        if (drawing != null) {
            int[] p = boardPoint(event.comp_4798(), event.comp_4799());
            // Points are stored as flat x,y pairs, so the last point is at length - 2 and length -
            // 1.
            int last = drawing.p.length;
            // Skip points that barely moved, and cap the stroke's length.
            int gx = p[0] - drawing.p[last - 2], gy = p[1] - drawing.p[last - 1];
            // A move counts only if its squared distance is at least 2, so a step of (1,1) is kept
            // but (1,0) is not; points stop being added at 800 values, which is 400 points.
            if (gx * gx + gy * gy >= 2 && last < 800) {
                // A new array is made for each point instead of growing in place, so each live
                // update carries its own array.
                int[] grown = Arrays.copyOf(drawing.p, last + 2);
                grown[last] = p[0];
                grown[last + 1] = p[1];
                drawing.p = grown;
            }
            long now = System.currentTimeMillis();
            // Live updates are only for stored shared notes and go out at most once per 110 ms.
            if (!isNew && !draft.local && now - lastLiveSent > 110) {
                lastLiveSent = now;
                NoteStore.live(draft, drawingSid, drawing);
            }
            return true;
        }
        return super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (drawing != null) {
            Note.Stroke stroke = drawing;
            drawing = null;
            // For new or private notes the stroke goes straight onto the draft's board.
            if (isNew || draft.local) { draft.board.add(stroke); return true; }
            // It draws now; it joins the card once the server has it.
            pending.add(stroke);
            List<Note.Stroke> mine = new ArrayList<>(pending);
            // Either reply removes exactly the strokes sent; success then takes the server's board
            // if its version isn't older than the draft's.
            NoteStore.board(draft, mine, false, List.of(drawingSid),
                    saved -> { pending.removeAll(mine); takeBoard(saved); },
                    error -> { pending.removeAll(mine); flash(error); });
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double x, double y, double dx, double dy) {
        if (tab == 0 || tab == 2) {
            // Scrolling down (negative dy) increases the offset by 18 pixels per step and never
            // goes below 0; there's no upper limit.
            listScroll = Math.max(0, listScroll - dy * 18);
            // The Note tab's fields are placed absolutely, so they are rebuilt to follow the
            // scroll; the Share list is redrawn from listScroll each frame.
            if (tab == 0) layoutContent();
            return true;
        }
        return super.method_25401(x, y, dx, dy);
    }

    /* ---------- Save ---------- */

    private void save() {
        if (busy) return;
        syncFields();
        if (draft.checks.removeIf(c -> c.text == null || c.text.isBlank())) {
            // The old fields no longer match the checks by index, so rebuild them without copying.
            checkFields.clear();
            layoutContent();
        }

        // Each kind has its own minimum: a picture needs an image, a board needs a stroke saved or
        // pending, and a plain note needs any content.
        if (draft.isImage() && draft.image == 0) { flash("Pick a picture first."); return; }
        if (draft.isBoard() && draft.board.isEmpty() && pending.isEmpty()) { flash("Draw something first."); return; }
        if (!draft.isImage() && !draft.isBoard()) {
            boolean empty = (draft.title == null || draft.title.isBlank())
                    && (draft.text == null || draft.text.isBlank())
                    && draft.checks.isEmpty() && draft.board.isEmpty() && draft.image == 0;
            if (empty) { flash("Write something first."); return; }
        }

        // Keeping an existing picture or board kind is allowed without plus; only changing your
        // own note to such a kind is refused.
        if (draft.mine && !"note".equals(draft.kind) && !Note.plus()
                && !draft.kind.equals(original.kind)) {
            flash("Picture and whiteboard notes are Velo+.");
            return;
        }
        // Sharing with picked people needs at least one person before saving.
        if (!draft.local && "people".equals(draft.share) && draft.people.isEmpty()) {
            flash("Pick at least one person - or share with all your friends.");
            return;
        }

        // busy is cleared in both callbacks; on success the editor returns to its parent screen.
        busy = true;
        NoteStore.save(draft, saved -> {
            busy = false;
            flash("Saved");
            field_22787.method_1507(returnScreen());
        }, error -> { busy = false; flash(error); });
    }

    /* ---------- pieces ---------- */

    private void label(class_332 g, String text, int x, int y) {
        g.method_25303(field_22793, text, x, y, VeloUi.muted());
    }

    private void drawBox(class_332 g, int x, int y, boolean on) {
        VeloDraw.strokeRounded(g, x, y, 9, 9, 2, on ? 0xFF4CC38A : 0xFF9AA2B0);
        if (on) VeloDraw.fillRounded(g, x + 2, y + 2, 5, 5, 1, 0xFF4CC38A);
    }

    private VeloUi.Hit confirmPill(class_332 g, int x, int y, int w, String label, String key,
                                   int mouseX, int mouseY, Runnable action) {
        // Armed only for the same key and within its three-second window, so arming one button
        // never arms another.
        boolean armed = key.equals(confirmKey) && System.currentTimeMillis() < confirmUntil;
        // The first click arms for three seconds and shows "Sure?"; a second click while armed
        // disarms and runs the action.
        return VeloUi.pill(g, x, y, w, 16, armed ? "Sure?" : label, armed ? 3 : 0, mouseX, mouseY, () -> {
            if (armed) { confirmKey = null; action.run(); }
            else { confirmKey = key; confirmUntil = System.currentTimeMillis() + 3000; }
        });
    }

    private void flash(String message) {
        feedback = message;
        // Replaces any earlier message and restarts its five-second display.
        feedbackUntil = System.currentTimeMillis() + 5000;
    }
}
