package net.bravovan.velo.client.util;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shared {@code :shortcode} autocomplete popup. Stateful per-process singleton: only
 * one field is being edited at a time. {@link #update} once per frame with the field's
 * current text and caret; the caller keeps handling keys while {@link #visible} and
 * forwards the matched keys to {@link #move} / {@link #complete}.
 */
@Environment(EnvType.CLIENT)
public final class EmojiSuggest {

    private static final int SHOWN = 8; // popup height in rows
    private static final int MAX = 40; // candidate pool (scrolled through)

    private static List<EmojiData.Suggestion> current = List.of();
    private static String query;
    private static int selected;
    private static int scroll;

    private EmojiSuggest() {
    }

    /** Recompute the query from the field; call every frame. */
    public static void update(String text, int cursor) {
        String q = EmojiData.typedQuery(text, cursor);
        if (q == null) {
            current = List.of();
            query = null;
            return;
        }
        // The results are only rebuilt when the query text changes, so selection and scroll
        // survive frames where the user just moves nothing.
        if (!q.equals(query)) {
            query = q;
            // An empty query after a bare colon shows the starter list rather than search results.
            current = q.isEmpty() ? EmojiData.starters(MAX) : EmojiData.search(q, MAX);
            selected = 0;
            scroll = 0;
        }
    }

    public static boolean visible() {
        return !current.isEmpty();
    }

    /** Arrow navigation; wraps both ways, and the window follows the selection. */
    public static void move(int delta) {
        if (current.isEmpty()) return;
        // floorMod wraps negative steps too: with 40 results, moving up from 0 gives 39.
        selected = Math.floorMod(selected + delta, current.size());
        if (selected < scroll) scroll = selected;
        else if (selected >= scroll + SHOWN) scroll = selected - SHOWN + 1;
    }

    /** Replaces the in-progress shortcode with the highlighted emoji's glyph. */
    public static Completion complete(String text, int cursor) {
        if (current.isEmpty() || query == null) return null;
        // This relies on the caret still sitting right after the query that update saw; if the
        // text before it no longer has a colon there, nothing is replaced.
        int start = cursor - query.length() - 1; // at the ':'
        if (start < 0 || text.charAt(start) != ':') return null;
        String emoji = current.get(selected).emoji();
        // A space follows the glyph, and the caret lands after it: at start 5 with a 2-char emoji
        // the caret moves to 8.
        String next = text.substring(0, start) + emoji + " " + text.substring(cursor);
        current = List.of();
        query = null;
        return new Completion(next, start + emoji.length() + 1);
    }

    @Environment(EnvType.CLIENT)
    public record Completion(String text, int cursor) {
    }

    /**
     * Draws the popup anchored at bottom-left {@code (x, bottom)}, growing upward.
     * Shows a scrolled {@link #SHOWN}-row window of the results with a thin scrollbar
     * when there are more.
     */
    public static void render(class_332 context, int x, int bottom) {
        if (current.isEmpty()) return;
        class_327 textRenderer = class_310.method_1551().field_1772;
        final int row = 12;
        // After a list shorter than scroll plus 8 the window shows only the remaining rows.
        int shown = Math.min(SHOWN, current.size() - scroll);
        int width = 0;
        for (EmojiData.Suggestion s : current) {
            // Width is measured over the whole pool, not just the shown rows, so the popup keeps
            // one width while scrolling.
            width = Math.max(width, textRenderer.method_1727(":" + s.name() + ":")
                    + (s.symbol() ? Math.max(0, textRenderer.method_1727(s.emoji()) - 10) : 0));
        }
        width += 34; // glyph slot + scrollbar gutter
        int height = shown * row + 6;
        int top = bottom - height;

        context.method_25294(x, top, x + width, bottom, 0xE6121217);
        context.method_25294(x, top, x + 2, bottom, 0xFFE0262E); // accent bar
        for (int k = 0; k < shown; k++) {
            int i = scroll + k;
            EmojiData.Suggestion s = current.get(i);
            int y = top + 3 + k * row;
            if (i == selected) {
                context.method_25294(x + 2, y - 1, x + width, y + row - 1, 0x66E0262E);
            }
            class_2561 glyph = s.symbol() ? class_2561.method_43470(s.emoji())
                    : EmojiStyler.glyph(s.emoji());
            context.method_27535(textRenderer, glyph, x + 6, y + 1, 0xFFFFFFFF);
            // Wide symbol glyphs push the name further right.
            int nameX = x + 20 + (s.symbol()
                    ? Math.max(0, textRenderer.method_1727(s.emoji()) - 10) : 0);
            context.method_27535(textRenderer, class_2561.method_43470(":" + s.name() + ":"),
                    nameX, y + 1, i == selected ? 0xFFFFFFFF : 0xFFB4B4BE);
        }
        // Scrollbar on the right edge, over the whole candidate pool.
        if (current.size() > SHOWN) {
            // Bar height is in proportion to the shown share of the pool, never under 6 pixels; 8
            // of 40 over a 102-pixel popup gives 20.
            int barH = Math.max(6, height * SHOWN / current.size());
            // Max with 1 guards the division; this branch only runs with more than 8 results, so
            // the divisor is at least 1 anyway.
            int barY = top + (height - barH) * scroll / Math.max(1, current.size() - SHOWN);
            context.method_25294(x + width - 2, barY, x + width, barY + barH, 0x80FFFFFF);
        }
        // Tab hint on the highlighted row's right edge.
        context.method_27535(textRenderer, class_2561.method_43470("Tab"),
                x + width - textRenderer.method_1727("Tab") - 5, top + 3 + (selected - scroll) * row + 1, 0xFF8F8F9A);
    }
}
