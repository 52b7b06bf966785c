/*
 * Implements a text editor window for a single file opened from the pack browser. The constructor
 * reads the file into a list of lines, and the key and mouse handlers change that list through
 * insert, deleteSelection and moveCaret. Each render pass redraws only the visible lines, coloured
 * per language. Edits normally call beginEdit, which may push an undo snapshot, and then changed,
 * which bumps a revision counter. The JSON check, the GLSL block-comment scan and the find matches
 * each cache against that counter and recompute only when it moves. Saving writes the joined lines
 * back as UTF-8 and notifies the browser, and closing with unsaved changes asks for confirmation
 * first.
 */
package net.bravovan.velo.client.gui.packs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.Keys;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class CodeEditorScreen extends VeloWindow {
    /**
     * Lowercase extensions, without the dot, that canEdit accepts. langOf gives some of them a
     * highlighter; the rest, such as md, csv, yml, yaml and txt, open as plain text.
     */
    public static final Set<String> TEXT_TYPES = Set.of(
            "json", "mcmeta", "txt", "lang", "properties", "fsh", "vsh", "glsl", "frag", "vert", "csh",
            "md", "csv", "yml", "yaml", "toml", "cfg", "ini");

    /**
     * Selects the colouring routine in colorize, where PLAIN leaves every character in C_TEXT. It
     * also decides whether a quote auto-closes, whether the Format button appears and whether
     * Ctrl+/ toggles comments.
     */
    @Environment(EnvType.CLIENT)
    enum Lang { JSON, GLSL, PROPERTIES, PLAIN }

    /**
     * ARGB colours with full alpha, one per token class. The colour routines assign them per
     * character.
     */
    private static final int C_TEXT = 0xFFD4D4D8;
    private static final int C_KEY = 0xFF7CC4FF;
    private static final int C_STRING = 0xFFA5D6A7;
    private static final int C_NUMBER = 0xFFF7C04A;
    private static final int C_LITERAL = 0xFFC792EA;
    private static final int C_PUNCT = 0xFF8A8A96;
    private static final int C_COMMENT = 0xFF6E7681;
    private static final int C_TYPE = 0xFF5FD7D7;
    private static final int C_PREPROCESSOR = 0xFFFF9E64;
    private static final int C_FUNCTION = 0xFF82AAFF;

    /**
     * Words coloured C_LITERAL. true and false sit here so they share the literal colour, and this
     * set is checked before GLSL_TYPES.
     */
    private static final Set<String> GLSL_KEYWORDS = Set.of(
            "if", "else", "for", "while", "do", "return", "break", "continue", "discard",
            "uniform", "in", "out", "inout", "const", "struct", "layout", "flat", "smooth",
            "precision", "highp", "mediump", "lowp", "switch", "case", "default", "true", "false", "std140");
    private static final Set<String> GLSL_TYPES = Set.of(
            "void", "bool", "int", "uint", "float", "double", "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4",
            "uvec2", "uvec3", "uvec4", "bvec2", "bvec3", "bvec4", "mat2", "mat3", "mat4", "mat2x2", "mat3x3", "mat4x4",
            "sampler2D", "sampler3D", "samplerCube", "sampler2DShadow", "isampler2D", "usampler2D",
            "samplerBuffer", "isamplerBuffer");

    /**
     * Captures the 1-based line and column from a failed parse message. runChecks uses only the
     * line group.
     */
    private static final Pattern JSON_ERROR = Pattern.compile("line (\\d+) column (\\d+)");

    /**
     * Receives onSaved and applyAndReload, and is also the screen returned to on close.
     */
    private final PackBrowserScreen browser;
    private final Path file;
    /**
     * Shown in the header and passed to onSaved. It may be null, in which case the header falls
     * back to the bare file name.
     */
    private final String key;
    private final Lang lang;

    /**
     * The document as lines without terminators. The list is never left empty, so index 0 and
     * caretLine stay valid for lines.get.
     */
    private final List<String> lines = new ArrayList<>();
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Set only when reading failed. While it is non-null, save refuses to write, so the empty
     * buffer never replaces the file on disk, and typing and editing keys are ignored.
     */
    private String loadError;
    /**
     * The string that Tab, Enter, indentLines and formatJson insert per indent level. It defaults
     * to two spaces until detectIndent finds something else.
     */
    private String indentUnit = "  ";

    /**
     * The selection spans from anchor to caret in either order; equal positions mean no selection.
     * Columns are char indices into the raw line, so a tab counts as one column even though it is
     * drawn wider.
     */
    private int caretLine;
    private int caretCol;
    private int anchorLine;
    private int anchorCol;
    /**
     * Pixel x kept across Up, Down and page moves so the caret returns to the same visual column
     * after passing short lines. -1 means it is recomputed from the caret on the next vertical
     * move.
     */
    private int preferredX = -1;
    /**
     * Blink phase origin. Resetting it makes the caret visible right after a move or an edit.
     */
    private long caretMovedAt;
    /**
     * Vertical scroll in lines, which may be fractional. Render eases scroll toward scrollTarget
     * each frame; scrollX is a horizontal pixel offset.
     */
    private float scroll;
    private float scrollTarget;
    private int scrollX;

    /**
     * Editor rectangle recorded during render. Mouse handlers and ensureCaretVisible read these
     * values from the last drawn frame, and lineH keeps its initial 10 until the first render sets
     * it from the font.
     */
    private int edX;
    private int edY;
    private int edW;
    private int edH;
    private int gutterW;
    private int lineH = 10;
    private boolean selecting;

    private boolean[] commentStart = new boolean[0];
    private int commentRevision = -1;

    /**
     * Holds the whole text plus the caret position, so each undo entry is a full copy of the
     * document.
     */
    @Environment(EnvType.CLIENT)
    private record Snapshot(String text, int line, int col) {
    }
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();
    /**
     * Used by beginEdit to merge quick runs of the same kind of edit into one undo step.
     */
    private long lastEditAt;
    private String lastEditKind = "";

    /**
     * changed() increments revision on every edit, undo and redo; savedRevision records it at the
     * last save, and dirty() compares the two.
     */
    private int revision;
    private int savedRevision;
    /**
     * -1 forces the first JSON check. checkDue is a millisecond time before which runChecks waits,
     * and errorLine is -1 when there is no error.
     */
    private int checkedRevision = -1;
    private long checkDue;
    private int errorLine = -1;
    private String errorText;

    /**
     * The find and replace texts live here rather than in the fields, because layoutContent
     * recreates the fields and reloads them from these strings.
     */
    private boolean findOpen;
    private class_342 findField;
    private class_342 replaceField;
    private String findText = "";
    private String replaceText = "";
    private boolean matchCase;
    /**
     * Each entry is {line, column}. matchRevision and matchQuery describe the state the list was
     * built for.
     */
    private final List<int[]> matches = new ArrayList<>();
    private int matchRevision = -1;
    private String matchQuery = "";

    /**
     * Shown in the status bar for five seconds after statusAt.
     */
    private String status = "";
    private long statusAt;
    /**
     * Set by the confirm dialog so the next requestClose passes through instead of asking again.
     */
    private boolean discardConfirmed;

    /**
     * Reads the whole file, drops a leading byte-order mark and splits it into lines. On a read
     * failure it keeps an empty buffer and records loadError. Setting checkDue to 0 lets the first
     * render run the JSON check at once.
     */
    public CodeEditorScreen(PackBrowserScreen browser, Path file, String key) {
        super(class_2561.method_43470(file.getFileName().toString()), 1000, 600);
        this.browser = browser;
        this.file = file;
        this.key = key;
        this.lang = langOf(file.getFileName().toString());
        returnTo(browser);
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // The mark is not restored, so a save writes the file without it.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            setText(text);
        } catch (IOException error) {
            loadError = "Couldn't open: " + error.getMessage();
            setText("");
        }
        detectIndent();
        checkDue = 0L;
    }

    /**
     * Checks the text after the last dot, lowercased. For example, "Pack.JSON" gives "json" and
     * passes, "README" has no dot and fails, and ".json" has the dot at 0 and passes.
     */
    static boolean canEdit(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && TEXT_TYPES.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Matches file name suffixes without regard to case; anything not listed is PLAIN.
     */
    private static Lang langOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json") || n.endsWith(".mcmeta")) return Lang.JSON;
        if (n.endsWith(".fsh") || n.endsWith(".vsh") || n.endsWith(".glsl") || n.endsWith(".frag")
                || n.endsWith(".vert") || n.endsWith(".csh")) return Lang.GLSL;
        if (n.endsWith(".lang") || n.endsWith(".properties") || n.endsWith(".cfg") || n.endsWith(".ini")
                || n.endsWith(".toml")) return Lang.PROPERTIES;
        return Lang.PLAIN;
    }

    /**
     * Converts CRLF and lone CR to LF, then splits with limit -1 so trailing empty pieces survive.
     * For example, "a\n" becomes ["a", ""], and text() rebuilds "a\n". Saved files therefore
     * always use LF endings.
     */
    private void setText(String text) {
        lines.clear();
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) lines.add(line);
        if (lines.isEmpty()) lines.add("");
    }

    private String text() {
        return String.join("\n", lines);
    }

    /**
     * The first line that starts with whitespace decides the unit. A leading tab gives a tab,
     * exactly four spaces give four, and two or more otherwise give two. A line with six spaces
     * starts with five, so it skips the four-space rule and yields two. Lines with one space or
     * none are skipped, and if no line qualifies the default stays.
     */
    private void detectIndent() {
        for (String line : lines) {
            if (line.startsWith("\t")) { indentUnit = "\t"; return; }
            if (line.startsWith("    ") && !line.startsWith("     ")) { indentUnit = "    "; return; }
            if (line.startsWith("  ")) { indentUnit = "  "; return; }
        }
    }

    private boolean hasSelection() {
        return anchorLine != caretLine || anchorCol != caretCol;
    }

    /**
     * Returns {startLine, startCol, endLine, endCol} in document order, whichever way the
     * selection was dragged.
     */
    private int[] selection() {
        boolean anchorFirst = anchorLine < caretLine
                || (anchorLine == caretLine && anchorCol <= caretCol);
        return anchorFirst ? new int[]{anchorLine, anchorCol, caretLine, caretCol}
                : new int[]{caretLine, caretCol, anchorLine, anchorCol};
    }

    /**
     * Joins the spanned lines with '\n'. For example, a selection from (0,2) to (1,1) over "abcd"
     * and "xy" gives "cd\nx".
     */
    private String selectedText() {
        if (!hasSelection()) return "";
        int[] s = selection();
        if (s[0] == s[2]) return lines.get(s[0]).substring(s[1], s[3]);
        StringBuilder sb = new StringBuilder(lines.get(s[0]).substring(s[1]));
        for (int l = s[0] + 1; l < s[2]; l++) sb.append('\n').append(lines.get(l));
        sb.append('\n').append(lines.get(s[2]), 0, s[3]);
        return sb.toString();
    }

    /**
     * Must run before the buffer changes, because the snapshot stores the text as it was. A new
     * snapshot is pushed when the kind differs, when more than 900 ms have passed, or when the
     * kind is "other". So typing "abc" quickly makes one undo step, while a pause of a second
     * starts another. push adds at the front, so removeLast drops the oldest beyond 150. Redo is
     * cleared only when a snapshot is pushed.
     */
    private void beginEdit(String kind) {
        long now = System.currentTimeMillis();
        if (!kind.equals(lastEditKind) || now - lastEditAt > 900L || kind.equals("other")) {
            undo.push(new Snapshot(text(), caretLine, caretCol));
            while (undo.size() > 150) undo.removeLast();
            redo.clear();
        }
        lastEditKind = kind;
        lastEditAt = now;
    }

    /**
     * Bumping revision invalidates the JSON check, the comment scan and the find matches. It also
     * schedules the JSON check 300 ms ahead, restarts the caret blink and forgets preferredX.
     */
    private void changed() {
        revision++;
        checkDue = System.currentTimeMillis() + 300L;
        caretMovedAt = System.currentTimeMillis();
        preferredX = -1;
    }

    /**
     * Removes whole lines from the end down to startLine+1 so the indices still to be removed stay
     * valid, then joins the head of the first line with the tail of the last. It leaves the caret
     * collapsed at the start. It does not call changed, so callers must.
     */
    private void deleteSelection() {
        if (!hasSelection()) return;
        int[] s = selection();
        String head = lines.get(s[0]).substring(0, s[1]);
        String tail = lines.get(s[2]).substring(s[3]);
        for (int l = s[2]; l > s[0]; l--) lines.remove(l);
        lines.set(s[0], head + tail);
        caretLine = anchorLine = s[0];
        caretCol = anchorCol = s[1];
    }

    /**
     * Replaces any selection, then splices the text in at the caret. For example, with "ab|cd" and
     * inserted "x\ny", line one becomes "abx" and a new line "ycd" follows, with the caret at
     * column 1 of that new line. It calls changed itself.
     */
    private void insert(String text) {
        deleteSelection();
        String line = lines.get(caretLine);
        String head = line.substring(0, caretCol);
        String tail = line.substring(caretCol);
        String[] parts = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        if (parts.length == 1) {
            lines.set(caretLine, head + parts[0] + tail);
            caretCol += parts[0].length();
        } else {
            lines.set(caretLine, head + parts[0]);
            for (int i = 1; i < parts.length; i++) {
                lines.add(caretLine + i, i == parts.length - 1 ? parts[i] + tail : parts[i]);
            }
            caretLine += parts.length - 1;
            caretCol = parts[parts.length - 1].length();
        }
        anchorLine = caretLine;
        anchorCol = caretCol;
        changed();
    }

    /**
     * Clamps the line first and then the column to that line's length, so callers may pass
     * out-of-range values. Without extend, the anchor follows the caret and any selection
     * collapses.
     */
    private void moveCaret(int line, int col, boolean extend) {
        caretLine = Math.max(0, Math.min(lines.size() - 1, line));
        caretCol = Math.max(0, Math.min(lines.get(caretLine).length(), col));
        if (!extend) {
            anchorLine = caretLine;
            anchorCol = caretCol;
        }
        caretMovedAt = System.currentTimeMillis();
        ensureCaretVisible();
    }

    private void ensureCaretVisible() {
        int visible = Math.max(1, edH / lineH);
        if (caretLine < scrollTarget) scrollTarget = caretLine;
        else if (caretLine >= scrollTarget + visible - 1f) scrollTarget = caretLine - visible + 2;
        int cx = width(display(lines.get(caretLine).substring(0, caretCol)));
        int textW = edW - gutterW - 12;
        if (cx - scrollX > textW - 20) scrollX = cx - textW + 40;
        else if (cx - scrollX < 0) scrollX = Math.max(0, cx - 40);
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Skips non-word characters leftward, then the word. For example, in "foo  bar" from column 8
     * it stops at 5, and from column 5 it skips the spaces and then "foo" to reach 0.
     */
    private int wordLeft(String line, int col) {
        int i = col;
        while (i > 0 && !wordChar(line.charAt(i - 1))) i--;
        while (i > 0 && wordChar(line.charAt(i - 1))) i--;
        return i;
    }

    /**
     * Mirror of wordLeft: it skips separators rightward, then the word.
     */
    private int wordRight(String line, int col) {
        int i = col;
        while (i < line.length() && !wordChar(line.charAt(i))) i++;
        while (i < line.length() && wordChar(line.charAt(i))) i++;
        return i;
    }

    /**
     * Expands each tab to the next multiple of four output columns. For example, "a\tb" becomes "a
     * b", where the tab fills three spaces. Strings without tabs are returned as is.
     */
    private static String display(String s) {
        if (s.indexOf('\t') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t') sb.append(" ".repeat(4 - sb.length() % 4));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Width measurement, shared by caret, selection and hit-testing math. Empty text returns 0
     * without asking the font.
     */
    private int width(String s) {
        return s.isEmpty() ? 0 : field_22793.method_27525(MenuKit.mono(s));
    }

    /**
     * Binary-searches the longest prefix whose drawn width is at most x, then rounds to the nearer
     * character boundary. For example, with 6 px characters and x=14, lo is 2 (12 ≤ 14); 14-12=2
     * is not past half of 6, so it stays 2. With x=16 the distance 4 exceeds 3, so it returns 3.
     */
    private int colAt(String line, int x) {
        if (x <= 0) return 0;
        int lo = 0;
        int hi = line.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            int w = width(display(line.substring(0, mid)));
            if (w <= x) lo = mid;
            else hi = mid - 1;
        }
        if (lo < line.length()) {
            int a = width(display(line.substring(0, lo)));
            int b = width(display(line.substring(0, lo + 1)));
            if (x - a > (b - a) / 2) lo++;
        }
        return lo;
    }

    /**
     * Recreates the find and replace fields only while findOpen, refilling them from findText and
     * replaceText. Their width formula matches fw in drawFindBar, so each field sits inside the
     * box drawn there.
     */
    @Override
    protected void layoutContent() {
        method_37067();
        findField = null;
        replaceField = null;
        if (findOpen) {
            int x = contentX();
            int y = contentY() + 26;
            int w = Math.min(220, (contentWidth() - 260) / 2);
            findField = new class_342(field_22793, x + 22, y + 5, w - 26, 12, class_2561.method_43470("Find"));
            findField.method_1858(false);
            findField.method_47404(VeloUi.placeholder("Find"));
            findField.method_1852(findText);
            // Clearing matchRevision makes the next frame recompute the matches for the new query.
            findField.method_1863(v -> {
                findText = v;
                matchRevision = -1;
            });
            method_37063(findField);
            replaceField = new class_342(field_22793, x + w + 14, y + 5, w - 12, 12, class_2561.method_43470("Replace"));
            replaceField.method_1858(false);
            replaceField.method_47404(VeloUi.placeholder("Replace with"));
            replaceField.method_1852(replaceText);
            replaceField.method_1863(v -> replaceText = v);
            method_37063(replaceField);
            method_48265(findField);
        }
    }

    /**
     * Runs every frame. It rebuilds the hits list that the click handler reads, draws the header
     * buttons, runs the cached checks and scans, then draws the visible lines, caret, scrollbar
     * and status bar.
     */
    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        PackUi.frame();
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        int bottom = contentBottom();

        // Row height is the font height plus two pixels. Scrolling, hit-testing and paging all use
        // this value.
        lineH = field_22793.field_2000 + 2;
        PackUi.badge(context, x, y + 5, lang == Lang.PLAIN ? "TEXT" : lang.name(),
                lang == Lang.JSON ? 0xFF5AA9FF : lang == Lang.GLSL ? 0xFFF7C04A : 0xFFB3A8A9);
        String path = key != null ? key : file.getFileName().toString();
        MenuKit.text(context, field_22793, MenuKit.small(VeloUi.trim(path, w / 2)),
                x + 44, y + 7, 0xFF8E8384);

        // Places buttons from the right edge leftward, so adding Format for JSON pushes the
        // "System editor" button further left.
        int bx = x + w;
        bx -= 104;
        hits.add(PackUi.button(context, bx, y + 1, 104, 18, "Save & reload", 1, true,
                mouseX, mouseY, this::saveAndReload));
        bx -= 64;
        hits.add(PackUi.button(context, bx, y + 1, 60, 18, dirty() ? "Save" : "Saved", 0, dirty(),
                mouseX, mouseY, this::save));
        bx -= 26;
        hits.add(PackUi.iconButton(context, bx, y + 1, 18, "redo", false, mouseX, mouseY, this::redo));
        bx -= 20;
        hits.add(PackUi.iconButton(context, bx, y + 1, 18, "undo", false, mouseX, mouseY, this::undo));
        bx -= 26;
        hits.add(PackUi.iconButton(context, bx, y + 1, 18, "search", findOpen, mouseX, mouseY, this::toggleFind));
        if (lang == Lang.JSON) {
            bx -= 74;
            hits.add(PackUi.button(context, bx, y + 1, 70, 18, "Format", 0, true,
                    mouseX, mouseY, this::formatJson));
        }
        bx -= 112;
        hits.add(PackUi.button(context, bx, y + 1, 108, 18, "System editor", 0, true, mouseX, mouseY,
                () -> FileManagerOpener.open(file.toFile(), this::setStatus)));

        // The find bar, when open, takes 28 px above the editor area.
        int top = y + 26;
        if (findOpen) {
            drawFindBar(context, x, top, w, mouseX, mouseY);
            top += 28;
        }

        edX = x;
        edY = top;
        edW = w;
        // Leaves 18 px below the editor for the status line.
        edH = bottom - 18 - top;
        VeloDraw.fillRounded(context, edX, edY, edW, edH, 8, 0xFF141418);

        // Sized so the largest line number fits with padding.
        gutterW = width(String.valueOf(lines.size())) + 18;
        context.method_25294(edX + gutterW, edY + 4, edX + gutterW + 1, edY + edH - 4, 0x14FFFFFF);

        // The limit lets the last line scroll up while leaving two spare rows. Each frame closes
        // 40% of the remaining gap, and the value snaps once within 0.01 so it settles.
        int visible = edH / lineH;
        float maxScroll = Math.max(0, lines.size() - visible + 2);
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        scroll += (scrollTarget - scroll) * 0.4f;
        if (Math.abs(scroll - scrollTarget) < 0.01f) scroll = scrollTarget;

        runChecks();
        updateComments();
        if (findOpen) updateMatches();

        int textX = edX + gutterW + 8;
        int textRight = edX + edW - 8;
        context.method_44379(edX + 1, edY + 2, edX + edW - 1, edY + edH - 2);
        // offset is the fractional scroll in pixels. Drawing visible+2 lines covers rows that are
        // partly shown at the top and bottom.
        int first = Math.max(0, (int) Math.floor(scroll));
        float offset = (scroll - first) * lineH;
        int[] sel = hasSelection() ? selection() : null;
        for (int l = first; l < Math.min(lines.size(), first + visible + 2); l++) {
            int ly = Math.round(edY + 4 + (l - first) * lineH - offset);
            String line = lines.get(l);
            // The current-line band is drawn only without a selection, so it does not blend with
            // the selection colour.
            if (l == caretLine && !hasSelection()) {
                context.method_25294(textX - 4, ly - 1, textRight, ly + lineH - 1, 0x0CFFFFFF);
            }
            if (l == errorLine) {
                context.method_25294(edX + 1, ly - 1, edX + edW - 1, ly + lineH - 1, 0x22FF5050);
            }
            // On every line except the last, the selection extends 4 px past the text to show that
            // the line break is included.
            if (sel != null && l >= sel[0] && l <= sel[2]) {
                int from = l == sel[0] ? sel[1] : 0;
                int to = l == sel[2] ? sel[3] : line.length();
                int sx = textX - scrollX + width(display(line.substring(0, from)));
                int ex = textX - scrollX + width(display(line.substring(0, to))) + (l < sel[2] ? 4 : 0);
                context.method_25294(Math.max(textX - 2, sx), ly - 1, Math.min(textRight, ex), ly + lineH - 1,
                        VeloUi.withAlpha(VeloStyle.accent(), 85));
            }
            // Each frame checks every match against each drawn line, so cost grows with the match
            // count.
            if (findOpen && !findText.isEmpty()) {
                for (int[] m : matches) {
                    if (m[0] != l) continue;
                    int sx = textX - scrollX + width(display(line.substring(0, m[1])));
                    int ex = textX - scrollX + width(display(line.substring(0, m[1] + findText.length())));
                    context.method_25294(sx, ly - 1, ex, ly + lineH - 1, 0x40F7C04A);
                }
            }
            class_2561 number = MenuKit.mono(String.valueOf(l + 1));
            MenuKit.text(context, field_22793, number,
                    edX + gutterW - 8 - field_22793.method_27525(number), ly + 1,
                    l == caretLine ? 0xFFB3A8A9 : l == errorLine ? 0xFFFF7A7E : 0xFF4E4E58);

            drawLine(context, line, l, textX - scrollX, ly + 1, textX, textRight);
        }

        // The caret is on for 550 ms of each second, measured from the last move. It is hidden
        // when horizontal scroll pushes it left of the text area.
        boolean blink = (System.currentTimeMillis() - caretMovedAt) % 1000L < 550L;
        if (blink && caretLine >= first && caretLine < first + visible + 2) {
            int ly = Math.round(edY + 4 + (caretLine - first) * lineH - offset);
            int cx = textX - scrollX + width(display(lines.get(caretLine).substring(0, caretCol)));
            if (cx >= textX - 1) context.method_25294(cx, ly - 1, cx + 1, ly + lineH - 1, 0xFFFFFFFF);
        }
        context.method_44380();

        // The thumb height is proportional to the visible share, with a minimum of 18 px. The
        // error mark is placed at the error line's fraction of the document.
        if (maxScroll > 0) {
            int barH = Math.max(18, Math.round(edH * visible / (float) (lines.size() + 2)));
            int barY = edY + Math.round((edH - barH) * (scroll / maxScroll));
            VeloDraw.fillRounded(context, edX + edW - 5, barY, 3, barH, 1, 0x40FFFFFF);
            if (errorLine >= 0) {
                int ey = edY + Math.round(edH * errorLine / (float) lines.size());
                context.method_25294(edX + edW - 7, ey, edX + edW - 1, ey + 2, 0xFFFF5050);
            }
        }

        // The selected count is the character length of selectedText, so each line break counts as
        // one.
        String left = "Ln " + (caretLine + 1) + ", Col " + (caretCol + 1)
                + "    " + lines.size() + " lines"
                + (hasSelection() ? "    " + selectedText().length() + " selected" : "");
        MenuKit.text(context, field_22793, MenuKit.small(left), x + 2, bottom - 11, 0xFF8E8384);

        // Priority order: a status set within the last five seconds, then the load error, then
        // JSON validity, then the detected indentation.
        String right;
        int rightColor;
        if (!status.isEmpty() && System.currentTimeMillis() - statusAt < 5000L) {
            right = status;
            rightColor = 0xFFB3A8A9;
        } else if (loadError != null) {
            right = loadError;
            rightColor = 0xFFFF7A7E;
        } else if (lang == Lang.JSON) {
            right = errorText == null ? "Valid JSON" : "Line " + (errorLine + 1) + ": " + errorText;
            rightColor = errorText == null ? 0xFF3DDC97 : 0xFFFF7A7E;
        } else {
            right = indentUnit.equals("\t") ? "Tabs" : indentUnit.length() + " spaces";
            rightColor = 0xFF8E8384;
        }
        class_2561 rt = MenuKit.small(VeloUi.trim(right, w / 2));
        int rx = x + w - field_22793.method_27525(rt) - 2;
        MenuKit.text(context, field_22793, rt, rx, bottom - 11, rightColor);
        // Makes the error message clickable, jumping the caret to the start of the error line.
        if (errorText != null && lang == Lang.JSON) {
            hits.add(new VeloUi.Hit(rx, bottom - 13, field_22793.method_27525(rt), 12, () -> moveCaret(errorLine, 0, false)));
        }
    }

    /**
     * Draws the boxes behind the fields from layoutContent, followed by navigation, case, replace
     * buttons and the match count.
     */
    private void drawFindBar(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int fw = Math.min(220, (w - 260) / 2);
        VeloStyle.drawInputField(context, x, y, fw, 22, findField != null && findField.method_25370(), false);
        PackUi.glyph(context, "search", x + 11, y + 11, 10.0F, 0xFF8E8384);
        VeloStyle.drawInputField(context, x + fw + 8, y, fw, 22,
                replaceField != null && replaceField.method_25370(), false);

        int bx = x + fw * 2 + 16;
        hits.add(PackUi.iconButton(context, bx, y + 2, 18, "up", false, mouseX, mouseY,
                () -> findNext(-1)));
        hits.add(PackUi.iconButton(context, bx + 20, y + 2, 18, "down", false, mouseX, mouseY,
                () -> findNext(1)));
        hits.add(PackUi.button(context, bx + 42, y + 2, 34, 18, "Aa", matchCase ? 1 : 0, true,
                mouseX, mouseY, () -> {
                    matchCase = !matchCase;
                    matchRevision = -1;
                }));
        hits.add(PackUi.button(context, bx + 80, y + 2, 64, 18, "Replace", 0, !findText.isEmpty(),
                mouseX, mouseY, this::replaceOne));
        hits.add(PackUi.button(context, bx + 148, y + 2, 40, 18, "All", 0, !findText.isEmpty(),
                mouseX, mouseY, this::replaceAll));

        // updateMatches stops scanning further lines once 5000 matches are collected, so this
        // count stops growing near that number.
        String count = findText.isEmpty() ? "" : matches.size() + (matches.size() == 1 ? " match" : " matches");
        MenuKit.text(context, field_22793, MenuKit.small(count), bx + 194, y + 8,
                matches.isEmpty() && !findText.isEmpty() ? 0xFFFF7A7E : 0xFF8E8384);
    }

    /**
     * Draws runs of identical colour as single pieces, skips runs that end more than 50 px left of
     * the clip, and stops once past the right edge. Lines containing tabs are drawn in one colour,
     * because the colours are indexed by raw character while the drawn text is tab-expanded, and
     * the indices would not line up.
     */
    private void drawLine(class_332 context, String line, int index, int x, int y, int clipLeft, int clipRight) {
        if (line.isEmpty()) return;
        int[] colors = colorize(line, index);
        int start = 0;
        int px = x;
        String shown = display(line);
        boolean tabs = shown.length() != line.length();
        if (tabs) {
            MenuKit.text(context, field_22793, MenuKit.mono(shown), x, y, C_TEXT);
            return;
        }
        while (start < line.length()) {
            int color = colors[start];
            int end = start + 1;
            while (end < line.length() && colors[end] == color) end++;
            String part = line.substring(start, end);
            int pw = width(part);
            if (px + pw >= clipLeft - 50 && px <= clipRight) {
                MenuKit.text(context, field_22793, MenuKit.mono(part), px, y, color);
            }
            px += pw;
            if (px > clipRight) break;
            start = end;
        }
    }

    /**
     * Returns one colour per raw character, defaulting to C_TEXT. GLSL also needs to know whether
     * the line opens inside a block comment, and the length check guards against an array shorter
     * than the line list.
     */
    private int[] colorize(String line, int index) {
        int[] c = new int[line.length()];
        Arrays.fill(c, C_TEXT);
        switch (lang) {
            case JSON -> colorJson(line, c);
            case GLSL -> colorGlsl(line, c, index < commentStart.length && commentStart[index]);
            case PROPERTIES -> colorProperties(line, c);
            default -> {
            }
        }
        return c;
    }

    /**
     * A quoted string followed by optional spaces and ':' is coloured as a key, otherwise as a
     * string. A backslash skips the next character, and an unclosed string runs to the end of the
     * line. For example, in "\"name\": 1.5e3," the quoted part is a key, 1.5e3 is a number, and
     * ':' and ',' are punctuation. Letter runs such as true or null use the literal colour.
     */
    private static void colorJson(String line, int[] c) {
        int i = 0;
        int n = line.length();
        while (i < n) {
            char ch = line.charAt(i);
            if (ch == '"') {
                int j = i + 1;
                while (j < n) {
                    if (line.charAt(j) == '"') break;
                    j += line.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(n, j + 1);
                int k = j;
                while (k < n && line.charAt(k) == ' ') k++;
                int color = (k < n && line.charAt(k) == ':') ? C_KEY : C_STRING;
                for (int p = i; p < j; p++) c[p] = color;
                i = j;
            } else if (ch == '-' || Character.isDigit(ch)) {
                int j = i + 1;
                while (j < n && (Character.isDigit(line.charAt(j)) || ".eE+-".indexOf(line.charAt(j)) >= 0)) j++;
                for (int p = i; p < j; p++) c[p] = C_NUMBER;
                i = j;
            } else if (Character.isLetter(ch)) {
                int j = i;
                while (j < n && Character.isLetter(line.charAt(j))) j++;
                for (int p = i; p < j; p++) c[p] = C_LITERAL;
                i = j;
            } else {
                if ("{}[],:".indexOf(ch) >= 0) c[i] = C_PUNCT;
                i++;
            }
        }
    }

    /**
     * First finishes a block comment carried over from earlier lines. Then, only if the line did
     * not open in a comment, a leading '#' word gets the preprocessor colour. For example, "
     * #version 150" colours "#version", and 150 is then coloured as a number. Identifiers are
     * checked as keyword, then type, then function name when the next non-space character is '('.
     * Numbers include trailing letters and dots, so "1.0f" and ".5" are coloured whole.
     */
    private static void colorGlsl(String line, int[] c, boolean inComment) {
        int i = 0;
        int n = line.length();
        if (inComment) {
            int end = line.indexOf("*/");
            int stop = end < 0 ? n : end + 2;
            for (int p = 0; p < stop; p++) c[p] = C_COMMENT;
            i = stop;
        }
        String trimmed = line.stripLeading();
        if (i == 0 && trimmed.startsWith("#")) {
            int start = n - trimmed.length();
            int j = start;
            while (j < n && !Character.isWhitespace(line.charAt(j))) j++;
            for (int p = start; p < j; p++) c[p] = C_PREPROCESSOR;
            i = j;
        }
        while (i < n) {
            char ch = line.charAt(i);
            if (ch == '/' && i + 1 < n && line.charAt(i + 1) == '/') {
                for (int p = i; p < n; p++) c[p] = C_COMMENT;
                return;
            }
            if (ch == '/' && i + 1 < n && line.charAt(i + 1) == '*') {
                int end = line.indexOf("*/", i + 2);
                int stop = end < 0 ? n : end + 2;
                for (int p = i; p < stop; p++) c[p] = C_COMMENT;
                i = stop;
            } else if (ch == '"') {
                int j = line.indexOf('"', i + 1);
                j = j < 0 ? n : j + 1;
                for (int p = i; p < j; p++) c[p] = C_STRING;
                i = j;
            } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(line.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '.')) j++;
                for (int p = i; p < j; p++) c[p] = C_NUMBER;
                i = j;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '_')) j++;
                String word = line.substring(i, j);
                int k = j;
                while (k < n && line.charAt(k) == ' ') k++;
                int color;
                if (GLSL_KEYWORDS.contains(word)) color = C_LITERAL;
                else if (GLSL_TYPES.contains(word)) color = C_TYPE;
                else if (k < n && line.charAt(k) == '(') color = C_FUNCTION;
                else color = C_TEXT;
                for (int p = i; p < j; p++) c[p] = color;
                i = j;
            } else {
                if ("{}()[];,".indexOf(ch) >= 0) c[i] = C_PUNCT;
                i++;
            }
        }
    }

    /**
     * A line whose first non-blank character is '#', '!' or ';' is a comment, and '[' starts a
     * section header. Otherwise the first '=' or ':' splits key from value. For example, "a.b=c:d"
     * splits at index 3, and ":d" stays part of the value. Lines with neither stay in the plain
     * text colour.
     */
    private static void colorProperties(String line, int[] c) {
        String t = line.stripLeading();
        if (t.startsWith("#") || t.startsWith("!") || t.startsWith(";")) {
            Arrays.fill(c, C_COMMENT);
            return;
        }
        if (t.startsWith("[")) {
            Arrays.fill(c, C_LITERAL);
            return;
        }
        int eq = -1;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '=' || line.charAt(i) == ':') { eq = i; break; }
        }
        if (eq >= 0) {
            for (int p = 0; p < eq; p++) c[p] = C_KEY;
            c[eq] = C_PUNCT;
            for (int p = eq + 1; p < line.length(); p++) c[p] = C_STRING;
        }
    }

    private void updateComments() {
        if (lang != Lang.GLSL || commentRevision == revision) return;
        commentRevision = revision;
        commentStart = new boolean[lines.size()];
        boolean in = false;
        for (int l = 0; l < lines.size(); l++) {
            commentStart[l] = in;
            String line = lines.get(l);
            int i = 0;
            while (i < line.length()) {
                if (in) {
                    int end = line.indexOf("*/", i);
                    if (end >= 0) { in = false; i = end + 2; } else break;
                } else {
                    int lineComment = line.indexOf("//", i);
                    int start = line.indexOf("/*", i);
                    if (start >= 0 && (lineComment < 0 || lineComment >= start)) {
                        in = true;
                        i = start + 2;
                    } else break;
                }
            }
        }
    }

    /**
     * Runs only for JSON, once per revision, and only after the debounce time. A strict reader
     * parses one element, then requires the end of the document, so "{} {}" is reported as extra
     * text. The error line is taken from "line N column M" and clamped, or is the last line when
     * no position is found. The message loses its location suffix and exception prefix, and is cut
     * to 120 characters.
     */
    private void runChecks() {
        if (lang != Lang.JSON || checkedRevision == revision || System.currentTimeMillis() < checkDue) return;
        checkedRevision = revision;
        errorLine = -1;
        errorText = null;
        try {
            JsonReader reader = new JsonReader(new StringReader(text()));
            reader.setLenient(false);
            TypeAdapter<JsonElement> adapter = new Gson().getAdapter(JsonElement.class);
            adapter.read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                // Phrased to match JSON_ERROR, so the error lands on the last line.
                throw new IOException("Extra text after the end at line " + lines.size() + " column 1");
            }
        } catch (Exception error) {
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            Matcher m = JSON_ERROR.matcher(message);
            if (m.find()) {
                errorLine = Math.max(0, Math.min(lines.size() - 1, Integer.parseInt(m.group(1)) - 1));
            } else {
                errorLine = lines.size() - 1;
            }
            String clean = message.replaceAll("\\s*at line \\d+ column \\d+.*", "")
                    .replace("com.google.gson.stream.MalformedJsonException: ", "");
            // Replaces the reader's hint about lenient mode with a short message.
            if (clean.startsWith("Use JsonReader.setLenient")) clean = "Not valid JSON here";
            errorText = clean.length() > 120 ? clean.substring(0, 120) : clean;
        }
    }

    /**
     * Forces a fresh check and refuses to format broken JSON. Gson's pretty printing indents by
     * two spaces, so each pair of leading spaces is turned into one indentUnit. For example, with
     * a tab unit, four leading spaces become two tabs. disableHtmlEscaping keeps characters such
     * as '<' and '=' as typed. The result is one undo step, and the caret stays on the same line
     * number at column 0.
     */
    private void formatJson() {
        runChecksNow();
        if (errorText != null) {
            setStatus("Fix the error first (line " + (errorLine + 1) + ")");
            return;
        }
        try {
            JsonElement json = JsonParser.parseString(text());
            String formatted = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
            if (!indentUnit.equals("  ")) {
                StringBuilder sb = new StringBuilder();
                for (String line : formatted.split("\n", -1)) {
                    int spaces = 0;
                    while (spaces < line.length() && line.charAt(spaces) == ' ') spaces++;
                    sb.append(indentUnit.repeat(spaces / 2)).append(line.substring(spaces)).append('\n');
                }
                // Drops the '\n' appended after the last line.
                formatted = sb.substring(0, sb.length() - 1);
            }
            beginEdit("other");
            setText(formatted);
            moveCaret(Math.min(caretLine, lines.size() - 1), 0, false);
            changed();
            setStatus("Formatted");
        } catch (RuntimeException error) {
            setStatus("Couldn't format: " + error.getMessage());
        }
    }

    /**
     * Bypasses only the delay; a revision already checked is not checked again.
     */
    private void runChecksNow() {
        checkDue = 0L;
        runChecks();
    }

    /**
     * Opening the bar seeds the query with the selection when it lies on one line. The relayout
     * creates or removes the fields.
     */
    private void toggleFind() {
        findOpen = !findOpen;
        if (findOpen && hasSelection() && selection()[0] == selection()[2]) {
            findText = selectedText();
        }
        matchRevision = -1;
        layoutContent();
    }

    /**
     * The cache key is the revision plus the query and the case flag. Without match case, both the
     * query and each line are lowercased. Matches do not overlap: "aaaa" searched for "aa" yields
     * columns 0 and 2.
     */
    private void updateMatches() {
        if (matchRevision == revision && matchQuery.equals(findText + matchCase)) return;
        matchRevision = revision;
        matchQuery = findText + matchCase;
        matches.clear();
        if (findText.isEmpty()) return;
        String q = matchCase ? findText : findText.toLowerCase(Locale.ROOT);
        for (int l = 0; l < lines.size() && matches.size() < 5000; l++) {
            String line = matchCase ? lines.get(l) : lines.get(l).toLowerCase(Locale.ROOT);
            int i = line.indexOf(q);
            while (i >= 0) {
                matches.add(new int[]{l, i});
                i = line.indexOf(q, i + Math.max(1, q.length()));
            }
        }
    }

    /**
     * Forward search takes the first match at or after the caret. Because the caret ends on the
     * far side of the current match, repeated presses advance and then wrap to the first match.
     * Backward search compares against the selection start, so the selected match is skipped. Two
     * moveCaret calls select the match: one collapses at its start, one extends to its end.
     */
    private void findNext(int dir) {
        updateMatches();
        if (matches.isEmpty()) return;
        int best = -1;
        if (dir > 0) {
            for (int i = 0; i < matches.size(); i++) {
                int[] m = matches.get(i);
                if (m[0] > caretLine || (m[0] == caretLine && m[1] >= caretCol)) { best = i; break; }
            }
            if (best < 0) best = 0;
        } else {
            int[] s = hasSelection() ? selection() : new int[]{caretLine, caretCol};
            for (int i = matches.size() - 1; i >= 0; i--) {
                int[] m = matches.get(i);
                if (m[0] < s[0] || (m[0] == s[0] && m[1] < s[1])) { best = i; break; }
            }
            if (best < 0) best = matches.size() - 1;
        }
        int[] m = matches.get(best);
        moveCaret(m[0], m[1], false);
        moveCaret(m[0], m[1] + findText.length(), true);
    }

    /**
     * Replaces only when the selection already equals the query, under the case rule. So the first
     * press on unselected text just selects the next match, and later presses replace and advance.
     */
    private void replaceOne() {
        if (hasSelection() && selectedText().equalsIgnoreCase(findText)
                && (!matchCase || selectedText().equals(findText))) {
            beginEdit("other");
            insert(replaceText);
        }
        findNext(1);
    }

    /**
     * Replaces line by line using the query as a quoted literal, with case folding unless match
     * case is on, all as one undo step. The reported count is the size of the cached match list.
     * moveCaret re-clamps the caret because line lengths may have changed.
     */
    private void replaceAll() {
        updateMatches();
        if (matches.isEmpty()) return;
        beginEdit("other");
        Pattern p = Pattern.compile(Pattern.quote(findText),
                matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        int count = matches.size();
        for (int l = 0; l < lines.size(); l++) {
            lines.set(l, p.matcher(lines.get(l)).replaceAll(Matcher.quoteReplacement(replaceText)));
        }
        moveCaret(caretLine, caretCol, false);
        changed();
        setStatus("Replaced " + count);
    }

    private boolean dirty() {
        return revision != savedRevision;
    }

    /**
     * Saves the current state for redo and restores the snapshot's text and caret. Clearing
     * lastEditKind makes the next edit start a new undo step instead of merging into an older one.
     * redo below mirrors this with the stacks swapped.
     */
    private void undo() {
        if (undo.isEmpty()) {
            setStatus("Nothing to undo");
            return;
        }
        redo.push(new Snapshot(text(), caretLine, caretCol));
        Snapshot s = undo.pop();
        setText(s.text());
        lastEditKind = "";
        changed();
        moveCaret(s.line(), s.col(), false);
    }

    private void redo() {
        if (redo.isEmpty()) {
            setStatus("Nothing to redo");
            return;
        }
        undo.push(new Snapshot(text(), caretLine, caretCol));
        Snapshot s = redo.pop();
        setText(s.text());
        lastEditKind = "";
        changed();
        moveCaret(s.line(), s.col(), false);
    }

    /**
     * Refuses while loadError is set. It creates missing parent folders and writes the joined text
     * as UTF-8, then runs the JSON check immediately so the status can warn about a saved file
     * that does not parse. It returns false on failure, so saveAndReload skips the reload.
     */
    private boolean save() {
        if (loadError != null) return false;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text(), StandardCharsets.UTF_8);
            savedRevision = revision;
            browser.onSaved(key);
            runChecksNow();
            setStatus(errorText != null && lang == Lang.JSON ? "Saved - but the JSON has an error" : "Saved");
            return true;
        } catch (IOException error) {
            setStatus("Couldn't save: " + error.getMessage());
            return false;
        }
    }

    private void saveAndReload() {
        if (save()) browser.applyAndReload();
    }

    private void setStatus(String s) {
        status = s;
        statusAt = System.currentTimeMillis();
    }

    /**
     * Reverses the drawing math. It removes the 4 px top padding, adds the scroll in pixels and
     * divides by the row height, then clamps to the document. The x position is made relative to
     * the text start plus scrollX before colAt finds the column.
     */
    private int[] posAt(double mouseX, double mouseY) {
        int line = (int) Math.floor((mouseY - edY - 4.0 + scroll * lineH) / lineH);
        line = Math.max(0, Math.min(lines.size() - 1, line));
        int x = (int) Math.round(mouseX - (edX + gutterW + 8) + scrollX);
        return new int[]{line, colAt(lines.get(line), x)};
    }

    /**
     * Header and find-bar hits are tried first, iterating over a copy so an action that changes
     * hits cannot disturb the loop. Then the base window handles the click, and then the editor
     * area. Clicking the editor clears focus, so typing goes to the buffer rather than a find
     * field. A double click selects a word: starting wordLeft at column+1 keeps a click on a
     * word's first letter inside that word.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        if (super.method_25402(click, doubled)) return true;
        if (VeloUi.inside(click.comp_4798(), click.comp_4799(), edX, edY, edW, edH)) {
            method_25395(null);
            int[] p = posAt(click.comp_4798(), click.comp_4799());
            boolean shift = Keys.isKeyDown(340) || Keys.isKeyDown(344);
            if (doubled) {
                String line = lines.get(p[0]);
                // For example, in "foo bar", a double click at column 4 selects "bar" (4 to 7). A
                // click on the space at column 3 reaches back to 0 and forward to 7, selecting
                // "foo bar".
                moveCaret(p[0], wordLeft(line, Math.min(line.length(), p[1] + 1)), false);
                moveCaret(p[0], wordRight(line, p[1]), true);
            } else {
                moveCaret(p[0], p[1], shift);
                selecting = true;
            }
            preferredX = -1;
            return true;
        }
        return false;
    }

    /**
     * While a press that began in the editor is held, dragging extends the selection to the
     * pointer.
     */
    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (selecting) {
            int[] p = posAt(click.comp_4798(), click.comp_4799());
            moveCaret(p[0], p[1], true);
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        selecting = false;
        return super.method_25406(click);
    }

    /**
     * Horizontal wheel input, or vertical input while key 340 reads as down, scrolls sideways by
     * 30 px per unit. Plain vertical input moves three lines per unit, and render clamps the
     * result.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                double horizontalAmount, double verticalAmount) {
        if (VeloUi.inside(mouseX, mouseY, edX, edY, edW, edH)) {
            if (Keys.isKeyDown(340) || horizontalAmount != 0) {
                scrollX = Math.max(0, scrollX - (int) Math.round((horizontalAmount != 0 ? -horizontalAmount : verticalAmount) * 30.0));
            } else {
                scrollTarget -= (float) verticalAmount * 3f;
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * While either find field has focus, typed characters and most keys go to it.
     */
    private boolean fieldFocused() {
        return (findField != null && findField.method_25370()) || (replaceField != null && replaceField.method_25370());
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return typed(input.comp_4793()) || super.method_25400(input);
    }

    /**
     * Ignores control characters and DEL, and ignores everything while a field has focus or the
     * file failed to load. Typing a closing bracket or quote that is already next skips over it.
     * An opener gets its closer when the next character is missing, whitespace or one of ",:;)]}",
     * and the caret lands between the two. With a selection, a bracket wraps it, so typing '('
     * over "x" gives "(x)". Quotes never wrap, and only auto-close in JSON and GLSL.
     */
    private boolean typed(int codepoint) {
        if (fieldFocused() || loadError != null || codepoint < 32 || codepoint == 127) return false;
        String s = new String(Character.toChars(codepoint));
        char ch = s.charAt(0);
        String line = lines.get(caretLine);
        char next = caretCol < line.length() ? line.charAt(caretCol) : 0;
        if (!hasSelection() && (ch == '}' || ch == ']' || ch == ')' || ch == '"') && next == ch) {
            moveCaret(caretLine, caretCol + 1, false);
            return true;
        }
        beginEdit("type");
        String pair = switch (ch) {
            case '{' -> "}";
            case '[' -> "]";
            case '(' -> ")";
            case '"' -> (lang == Lang.JSON || lang == Lang.GLSL) ? "\"" : null;
            default -> null;
        };
        boolean closeable = next == 0 || Character.isWhitespace(next) || ",:;)]}".indexOf(next) >= 0;
        if (pair != null && closeable && !hasSelection()) {
            insert(s + pair);
            moveCaret(caretLine, caretCol - 1, false);
        } else if (pair != null && hasSelection() && ch != '"') {
            String inner = selectedText();
            insert(s + inner + pair);
        } else {
            insert(s);
        }
        ensureCaretVisible();
        return true;
    }

    /**
     * Ctrl+F is handled before field focus, so it also refocuses the find field. With a field
     * focused, Enter steps through matches (Shift goes backward) and Escape closes the bar; other
     * keys go to the field. Escape in the editor first closes the find bar, then collapses a
     * selection, then falls through to the window.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        boolean ctrl = (input.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (input.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;

        if (ctrl && key == Keys.letter('F')) {
            if (!findOpen) toggleFind();
            else if (findField != null) {
                method_25395(findField);
                findField.method_25365(true);
            }
            return true;
        }
        if (fieldFocused()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                findNext(shift ? -1 : 1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                findOpen = false;
                method_25395(null);
                layoutContent();
                return true;
            }
            return super.method_25404(input);
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (findOpen) {
                findOpen = false;
                layoutContent();
                return true;
            }
            if (hasSelection()) {
                moveCaret(caretLine, caretCol, false);
                return true;
            }
            return super.method_25404(input);
        }
        // After a load failure, every key below, navigation included, goes to the window instead.
        if (loadError != null) return super.method_25404(input);

        if (ctrl) {
            if (key == GLFW.GLFW_KEY_Z) {
                if (shift) redo();
                else undo();
                return true;
            }
            if (key == GLFW.GLFW_KEY_Y) {
                redo();
                return true;
            }
            if (key == Keys.letter('S')) {
                if (shift) saveAndReload();
                else save();
                return true;
            }
            if (key == Keys.letter('A')) {
                anchorLine = 0;
                anchorCol = 0;
                moveCaret(lines.size() - 1, lines.get(lines.size() - 1).length(), true);
                return true;
            }
            // Without a selection, copy and cut take the whole caret line plus a newline. Cutting
            // removes that line, or empties it when it is the only line.
            if (key == GLFW.GLFW_KEY_C || key == Keys.letter('X')) {
                String text = hasSelection() ? selectedText() : lines.get(caretLine) + "\n";
                PackBridge.setClipboard(text);
                if (key == Keys.letter('X')) {
                    beginEdit("other");
                    if (hasSelection()) deleteSelection();
                    else if (lines.size() > 1) { lines.remove(caretLine); moveCaret(caretLine, 0, false); }
                    else { lines.set(0, ""); moveCaret(0, 0, false); }
                    changed();
                }
                return true;
            }
            // insert normalises pasted line endings and replaces any selection.
            if (key == GLFW.GLFW_KEY_V) {
                String clip = PackBridge.clipboard();
                if (clip != null && !clip.isEmpty()) {
                    beginEdit("other");
                    insert(clip);
                    ensureCaretVisible();
                }
                return true;
            }
            // Duplicates the caret line below and moves the caret onto the copy at the same
            // column.
            if (key == Keys.letter('D')) {
                beginEdit("other");
                lines.add(caretLine + 1, lines.get(caretLine));
                moveCaret(caretLine + 1, caretCol, false);
                changed();
                return true;
            }
            if (key == GLFW.GLFW_KEY_SLASH && lang == Lang.GLSL) {
                toggleComment();
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME) {
                moveCaret(0, 0, shift);
                return true;
            }
            if (key == GLFW.GLFW_KEY_END) {
                moveCaret(lines.size() - 1, lines.get(lines.size() - 1).length(), shift);
                return true;
            }
        }

        // Read before the branches. Enter re-reads it after deleteSelection, because that call can
        // change the line.
        String line = lines.get(caretLine);
        // With a selection and no Shift, Left collapses to the selection start and Right to its
        // end, instead of moving one step.
        if (key == GLFW.GLFW_KEY_LEFT) {
            if (hasSelection() && !shift) {
                int[] s = selection();
                moveCaret(s[0], s[1], false);
            } else if (caretCol > 0) {
                moveCaret(caretLine, ctrl ? wordLeft(line, caretCol) : caretCol - 1, shift);
            } else if (caretLine > 0) {
                moveCaret(caretLine - 1, lines.get(caretLine - 1).length(), shift);
            }
            preferredX = -1;
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT) {
            if (hasSelection() && !shift) {
                int[] s = selection();
                moveCaret(s[2], s[3], false);
            } else if (caretCol < line.length()) {
                moveCaret(caretLine, ctrl ? wordRight(line, caretCol) : caretCol + 1, shift);
            } else if (caretLine < lines.size() - 1) {
                moveCaret(caretLine + 1, 0, shift);
            }
            preferredX = -1;
            return true;
        }
        // A page is the visible rows minus two, at least one. preferredX keeps the visual column
        // across short lines, and page keys also scroll the view by the same number of lines.
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN
                || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            if (preferredX < 0) preferredX = width(display(line.substring(0, caretCol)));
            int page = Math.max(1, edH / lineH - 2);
            int delta = switch (key) {
                case GLFW.GLFW_KEY_UP -> -1;
                case GLFW.GLFW_KEY_DOWN -> 1;
                case GLFW.GLFW_KEY_PAGE_UP -> -page;
                default -> page;
            };
            int target = Math.max(0, Math.min(lines.size() - 1, caretLine + delta));
            int keep = preferredX;
            moveCaret(target, colAt(lines.get(target), keep), shift);
            preferredX = keep;
            if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
                scrollTarget += delta;
            }
            return true;
        }
        // Toggles between the first non-whitespace column and column 0. For example, in "    foo"
        // with the caret at 6, presses give 4, then 0, then 4.
        if (key == GLFW.GLFW_KEY_HOME) {
            int indent = 0;
            while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) indent++;
            moveCaret(caretLine, caretCol == indent ? 0 : indent, shift);
            return true;
        }
        if (key == GLFW.GLFW_KEY_END) {
            moveCaret(caretLine, line.length(), shift);
            return true;
        }
        // In leading spaces with a multi-character indent unit, Backspace deletes back to the
        // previous indent stop. For example, with a four-space unit, column 6 goes to
        // 6-((5%4)+1)=4, and column 8 goes to 4. Deleting one character between a matching pair
        // such as "(|)" also removes the closer. At column 0 the line joins the one above.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            beginEdit("delete");
            if (hasSelection()) deleteSelection();
            else if (caretCol > 0) {
                int from = ctrl ? wordLeft(line, caretCol) : caretCol - 1;
                if (!ctrl && line.substring(0, caretCol).isBlank() && indentUnit.length() > 1
                        && caretCol >= indentUnit.length() && !line.substring(0, caretCol).contains("\t")) {
                    from = caretCol - ((caretCol - 1) % indentUnit.length() + 1);
                }
                String pair = caretCol < line.length() ? line.substring(caretCol - 1, caretCol + 1) : "";
                int to = caretCol;
                if (from == caretCol - 1 && (pair.equals("{}") || pair.equals("[]") || pair.equals("()") || pair.equals("\"\""))) {
                    to++;
                }
                lines.set(caretLine, line.substring(0, from) + line.substring(to));
                moveCaret(caretLine, from, false);
            } else if (caretLine > 0) {
                String prev = lines.get(caretLine - 1);
                lines.set(caretLine - 1, prev + line);
                lines.remove(caretLine);
                moveCaret(caretLine - 1, prev.length(), false);
            }
            changed();
            return true;
        }
        // Deletes forward without moving the caret. At the end of a line it pulls the next line
        // up.
        if (key == GLFW.GLFW_KEY_DELETE) {
            beginEdit("delete");
            if (hasSelection()) deleteSelection();
            else if (caretCol < line.length()) {
                int to = ctrl ? wordRight(line, caretCol) : caretCol + 1;
                lines.set(caretLine, line.substring(0, caretCol) + line.substring(to));
            } else if (caretLine < lines.size() - 1) {
                lines.set(caretLine, line + lines.get(caretLine + 1));
                lines.remove(caretLine + 1);
            }
            changed();
            return true;
        }
        // The new line copies the current indentation, up to the caret. After an opening bracket
        // it adds one indentUnit. Between a pair it makes three lines. For example, with two-space
        // units, "  {|}" becomes "  {", "    |" and "  }", with the caret on the middle line.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            beginEdit("other");
            deleteSelection();
            line = lines.get(caretLine);
            int indent = 0;
            while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) indent++;
            String lead = line.substring(0, Math.min(indent, caretCol));
            char before = caretCol > 0 ? line.charAt(caretCol - 1) : 0;
            char after = caretCol < line.length() ? line.charAt(caretCol) : 0;
            boolean opens = before == '{' || before == '[' || before == '(';
            if (opens && (after == '}' || after == ']' || after == ')')) {
                insert("\n" + lead + indentUnit + "\n" + lead);
                moveCaret(caretLine - 1, lead.length() + indentUnit.length(), false);
            } else {
                insert("\n" + lead + (opens ? indentUnit : ""));
            }
            ensureCaretVisible();
            return true;
        }
        // A selection spanning several lines, or Shift with or without a selection, goes to
        // indentLines. Otherwise indentUnit is inserted, replacing any single-line selection.
        if (key == GLFW.GLFW_KEY_TAB) {
            beginEdit("other");
            if (hasSelection() && selection()[0] != selection()[2] || shift) {
                indentLines(!shift);
            } else {
                insert(indentUnit);
            }
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Outdenting removes a whole indentUnit when the line starts with one, otherwise a single
     * leading tab or space. Afterwards it selects the affected lines from column 0 of the first to
     * the end of the last.
     */
    private void indentLines(boolean in) {
        int[] s = hasSelection() ? selection() : new int[]{caretLine, caretCol, caretLine, caretCol};
        for (int l = s[0]; l <= s[2]; l++) {
            String line = lines.get(l);
            if (in) {
                lines.set(l, indentUnit + line);
            } else if (line.startsWith(indentUnit)) {
                lines.set(l, line.substring(indentUnit.length()));
            } else if (line.startsWith("\t") || line.startsWith(" ")) {
                lines.set(l, line.substring(1));
            }
        }
        anchorLine = s[0];
        anchorCol = 0;
        moveCaret(s[2], lines.get(s[2]).length(), true);
        changed();
    }

    /**
     * Uncomments when every non-blank line in range starts with "//" after indentation. That
     * removes the first "//" and one following space. Otherwise it adds "// " after the
     * indentation of each non-blank line, so blank lines never force commenting. For example, "
     * a" and "  // b" become "  // a" and "  // // b".
     */
    private void toggleComment() {
        beginEdit("other");
        int[] s = hasSelection() ? selection() : new int[]{caretLine, caretCol, caretLine, caretCol};
        boolean all = true;
        for (int l = s[0]; l <= s[2]; l++) {
            if (!lines.get(l).stripLeading().startsWith("//") && !lines.get(l).isBlank()) all = false;
        }
        for (int l = s[0]; l <= s[2]; l++) {
            String line = lines.get(l);
            if (all) {
                int i = line.indexOf("//");
                if (i >= 0) {
                    String rest = line.substring(i + 2);
                    lines.set(l, line.substring(0, i) + (rest.startsWith(" ") ? rest.substring(1) : rest));
                }
            } else if (!line.isBlank()) {
                int indent = line.length() - line.stripLeading().length();
                lines.set(l, line.substring(0, indent) + "// " + line.substring(indent));
            }
        }
        // Line lengths changed, so the caret column is re-clamped and any selection is dropped.
        moveCaret(caretLine, Math.min(caretCol, lines.get(caretLine).length()), false);
        changed();
    }

    /**
     * Public hooks that let outside code move the caret and type text through the same paths as
     * the user. typeForTour records undo by the normal beginEdit rules, using its own kind string.
     */
    public void caretForTour(int line, int col) {
        moveCaret(line, col, false);
    }

    public void typeForTour(String text) {
        beginEdit("Type");
        insert(text);
    }

    /**
     * An unsaved buffer from a successful load opens a confirmation instead of closing. Choosing
     * Discard sets the flag and calls this method again, which then reaches the base close.
     */
    @Override
    protected void requestClose() {
        if (dirty() && !discardConfirmed && loadError == null) {
            field_22787.method_1507(new VeloConfirmScreen(this, "Unsaved changes",
                    "Close without saving your changes to " + file.getFileName() + "?", "Discard", () -> {
                        discardConfirmed = true;
                        requestClose();
                    }));
            return;
        }
        super.requestClose();
    }
}
