/*
 * Drives a dropdown of block id suggestions for one text field. The text before any '[' is scored
 * against a catalog of every parsable block, built on first use, and the best seven are kept.
 * visible rebuilds the list whenever the query has changed, and rendering, clicks and keys all go
 * through it, so they share one list and one highlighted index. Accepting a row rewrites the id
 * but keeps any bracketed suffix. A preview icon shows what the field's text currently parses to.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;

/**
 * Block-id autocomplete for a text field: fuzzy suggestions over the loaded block registry,
 * with a preview icon of the parsed state.
 */
@Environment(EnvType.CLIENT)
final class BlockSuggest {

    private static final int ROWS = 7;
    /**
     * renderList and click both place row i at the field bottom plus 4 + i * ROW_HEIGHT, so the
     * two must stay in step.
     */
    private static final int ROW_HEIGHT = 18;

    /** One catalog entry per block id: id, lowercase name, parsed state and item icon. */
    private static List<Object[]> catalog;

    private final class_342 field;
    /**
     * When true, a lone "*" is accepted as an entry and draws a star icon.
     */
    private final boolean allowStar;

    private List<Object[]> shown = List.of();
    /**
     * The query the current list was built for; null until the first refresh.
     */
    private String lastQuery;
    private int index;
    /**
     * Set by the dismiss key and cleared only when the query changes.
     */
    private boolean dismissed;

    BlockSuggest(class_342 field, boolean allowStar) {
        this.field = field;
        this.allowStar = allowStar;
    }

    private static List<Object[]> catalog() {
        if (catalog == null) {
            List<Object[]> out = new ArrayList<>();
            // Unlike the picker grid, this skips only unparsable ids, so entries with an empty
            // icon can appear.
            for (String id : RmWorld.allBlockIds()) {
                Object state = RmWorld.parse(id, java.util.Map.of());
                if (state == null) {
                    continue;
                }
                net.minecraft.class_1799 icon = (class_1799) RmWorld.blockItem(state);
                out.add(new Object[] { id, RmWorld.blockName(state).toLowerCase(Locale.ROOT),
                        state, icon });
            }
            catalog = out;
        }
        return catalog;
    }

    /** Exact > prefix > word-start > contains, shorter ids first within a tier; -1 when no match. */
    private static int score(String q, String id, String name) {
        // Worked for q "stone": "minecraft:stone" scores 0. "stone_bricks" is a prefix hit, 1 +
        // 12/8 = 2. "mossy_stone_bricks" matches as a word start, 10 + 18/8 = 12. "cobblestone"
        // only contains it, 20 + 11/8 = 21.
        String path = id.startsWith("minecraft:") ? id.substring(10) : id;
        String norm = q.replace(' ', '_');
        if (path.equals(norm) || name.equals(q)) {
            return 0;
        }
        if (path.startsWith(norm) || name.startsWith(q)) {
            return 1 + path.length() / 8;
        }
        boolean allWords = false;
        // Each non-empty word must begin the name or path, or follow a space or underscore inside
        // it; an empty split leaves allWords false.
        String[] words = q.split("[ _]+");
        if (words.length > 0) {
            allWords = true;
            for (String word : words) {
                if (!word.isEmpty() && !name.startsWith(word) && !name.contains(" " + word)
                        && !path.startsWith(word) && !path.contains("_" + word)) {
                    allWords = false;
                    break;
                }
            }
        }
        if (allWords) {
            return 10 + path.length() / 8;
        }
        if (path.contains(norm) || name.contains(q) || id.contains(q)) {
            return 20 + path.length() / 8;
        }
        return -1;
    }

    private String query() {
        String text = field.method_1882();
        int bracket = text.indexOf('[');
        // Example: "Oak_Stairs[facing=north]" gives the query "oak_stairs".
        return (bracket >= 0 ? text.substring(0, bracket) : text).strip().toLowerCase(Locale.ROOT);
    }

    private void refresh() {
        String q = query();
        // Only a changed query rebuilds the list and resets the highlight and the dismissal.
        if (q.equals(lastQuery)) {
            return;
        }
        lastQuery = q;
        index = 0;
        dismissed = false;
        if (q.isEmpty() || q.equals("*")) {
            shown = List.of();
            return;
        }
        List<Object[]> scored = new ArrayList<>();
        for (Object[] block : catalog()) {
            int score = score(q, (String) block[0], (String) block[1]);
            if (score >= 0) {
                scored.add(new Object[] { score, block });
            }
        }
        // List.sort is stable, so equal scores keep catalog order.
        scored.sort((a, b) -> Integer.compare((int) a[0], (int) b[0]));
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < scored.size() && out.size() < ROWS; i++) {
            out.add((Object[]) scored.get(i)[1]);
        }
        // Sole exact match needs no dropdown.
        if (out.size() == 1 && ((String) out.get(0)[0]).equals(q.contains(":") ? q : "minecraft:" + q)) {
            out = List.of();
        }
        shown = out;
    }

    boolean visible() {
        refresh();
        // Calls refresh first, so each caller sees a list built for the current text.
        return field.method_25370() && !dismissed && !shown.isEmpty();
    }

    private void accept(Object[] block) {
        String text = field.method_1882();
        int bracket = text.indexOf('[');
        // Example: "oak_st[facing=east]" with minecraft:oak_stairs accepted becomes
        // "minecraft:oak_stairs[facing=east]".
        String rest = bracket >= 0 ? text.substring(bracket) : "";
        String id = (String) block[0];
        field.method_1852(id + rest);
        // Recording the new query stops the next refresh from reopening the list for the text just
        // written.
        lastQuery = query();
        shown = List.of();
    }

    /** The parsed state of the field's current text, for the side preview (null if invalid). */
    Object currentState() {
        String text = field.method_1882().strip();
        return text.isEmpty() || text.equals("*") ? null : RmWorld.fromText(text);
    }

    /** The 18px preview icon box drawn left of a line: item icon, "*", "?", or empty. */
    void renderIcon(net.minecraft.class_332 context, int x, int y) {
        VeloDraw.fillRounded(context, x, y, 18, 18, 4, 0xFF22222A);
        Object state = currentState();
        net.minecraft.class_327 textRenderer = net.minecraft.class_310.method_1551().field_1772;
        // A parsed state with an empty item, or blank text, leaves the box empty.
        if (state != null && !((class_1799) RmWorld.blockItem(state)).method_7960()) {
            context.method_51445((class_1799) RmWorld.blockItem(state), x + 1, y + 1);
        } else if (allowStar && field.method_1882().strip().equals("*")) {
            context.method_25303(textRenderer, "*", x + 7, y + 6, 0xFFFFD84A);
        } else if (state == null && !field.method_1882().isBlank()) {
            context.method_25303(textRenderer, "?", x + 6, y + 5, 0xFFFF7070);
        }
    }

    /** Draws the suggestion list under the field. */
    void renderList(net.minecraft.class_332 context, int mouseX, int mouseY) {
        if (!visible()) {
            return;
        }
        net.minecraft.class_327 textRenderer = net.minecraft.class_310.method_1551().field_1772;
        int x = field.method_46426();
        int y = field.method_46427() + field.method_25364() + 2;
        int w = field.method_25368();
        int h = shown.size() * ROW_HEIGHT + 4;
        VeloDraw.fillRounded(context, x, y, w, h, 5, 0xF6141419);
        VeloDraw.strokeRounded(context, x, y, w, h, 5, 0x40FFFFFF);
        for (int i = 0; i < shown.size(); i++) {
            Object[] block = shown.get(i);
            int ry = y + 2 + i * ROW_HEIGHT;
            boolean hover = VeloUi.inside(mouseX, mouseY, x, ry, w, ROW_HEIGHT);
            if (hover) {
                // Hovering moves the keyboard highlight, so a later accept key takes the hovered
                // row.
                index = i;
            }
            if (i == index) {
                VeloDraw.fillRounded(context, x + 2, ry, w - 4, ROW_HEIGHT, 4, 0xFF33333F);
            }
            net.minecraft.class_1799 icon = (net.minecraft.class_1799) block[3];
            if (!icon.method_7960()) {
                context.method_51445(icon, x + 4, ry + 1);
            }
            String name = RmWorld.blockName(block[2]);
            String id = ((String) block[0]).replace("minecraft:", "");
            // The name column is capped at half the width, and the id is drawn right after it in
            // the space left.
            int nameWidth = Math.min(textRenderer.method_1727(name), w / 2);
            context.method_25303(textRenderer, VeloUi.trim(name, w / 2), x + 24, ry + 5, 0xFFFFFFFF);
            context.method_25303(textRenderer, VeloUi.trim(id, w - nameWidth - 40), x + 30 + nameWidth,
                    ry + 5, 0xFF8A8A9E);
        }
    }

    /** Click-to-accept on a row; true when the click landed in the list. */
    boolean click(double mx, double my) {
        if (!visible()) {
            return false;
        }
        int x = field.method_46426();
        int y = field.method_46427() + field.method_25364() + 2;
        for (int i = 0; i < shown.size(); i++) {
            if (VeloUi.inside(mx, my, x, y + 2 + i * ROW_HEIGHT, field.method_25368(), ROW_HEIGHT)) {
                accept(shown.get(i));
                return true;
            }
        }
        return false;
    }

    /** Arrow/Enter/Tab/Esc handling while focused; true=consumed. */
    boolean key(int key) {
        if (!visible()) {
            return false;
        }
        if (key == 264) {
            // Stepping forward and back both wrap. With five rows, stepping back from 0 gives (0 -
            // 1 + 5) % 5 = 4.
            index = (index + 1) % shown.size();
            return true;
        }
        if (key == 265) {
            index = (index - 1 + shown.size()) % shown.size();
            return true;
        }
        if (key == 258 || key == 257 || key == 335) {
            // The index is clamped to the last row before use.
            accept(shown.get(Math.min(index, shown.size() - 1)));
            return true;
        }
        if (key == 256) {
            // Hides the list until the query text changes.
            dismissed = true;
            return true;
        }
        return false;
    }
}
