package net.bravovan.velo.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.util.TabListCache;

/**
 * Shared name styling for list rows: badge widths, row measurement/tagging,
 * score column placement and clipped drawing.
 */
@Environment(EnvType.CLIENT)
public final class TabNames {
    private static int rowLeft;
    // Unbounded until the renderer publishes a row's real bounds, so a line drawn
    // outside that pass is never shifted or clipped.
    private static int rowRight = Integer.MAX_VALUE;
    private static int scoreMax;
    private static boolean hearts;
    private static boolean objective;
    // Score text that ran past its limit is slid left this many pixels.
    private static int scoreShift;

    private TabNames() {}

    /**
     * Resets per-pass state; call once before measuring rows so stale score widths and bounds do
     * not carry over.
     */
    public static void begin(boolean hasObjective, boolean heartsObjective) {
        objective = hasObjective;
        hearts = heartsObjective;
        scoreMax = 0;
        rowLeft = 0;
        // A fresh pass starts unbounded again: rooms stay "free" until the
        // renderer calls row() with this row's real extent.
        rowRight = Integer.MAX_VALUE;
    }

    // Tracks the widest score (plus a leading space) seen in this pass.
    public static int scoreWidth(class_327 textRenderer, int width) {
        if (width > 0) {
            // Zero or negative widths are ignored, so empty scores never widen the column.
            scoreMax = Math.max(scoreMax, textRenderer.method_1727(" ") + width);
        }
        return width;
    }

    public static void row(int left, int right) {
        rowLeft = left;
        rowRight = right;
    }

    private static int scoreColumn() {
        // Hearts objectives reserve a fixed 90px column; other objectives use the widest score
        // measured so far this pass, so scoreWidth must run before room() for the column to be
        // wide enough.
        return !objective ? 0 : hearts ? 90 : scoreMax;
    }

    public static int measure(class_327 textRenderer, Object name) {
        if (name instanceof class_2561 text) {
            Object[] row = rowFor(text);
            if (row != null) {
                int width = textRenderer.method_27525((class_2561) row[0]);
                return (Boolean) row[1] ? width + badgeShift((Integer) row[2]) : width;
            }
        }
        return textRenderer.method_27525((class_5348) name);
    }

    public static int badgeShift(int kind) {
        // Badge width plus a 3px gap after it.
        return VeloBadge.width(kind) + 3;
    }

    public static int room(int x) {
        if (rowRight == Integer.MAX_VALUE) {
            // No row bounds set: the room is unlimited.
            return Integer.MAX_VALUE;
        }
        // Space left before the score column, keeping a 12px margin at the row's right edge.
        return rowRight - 12 - scoreColumn() - 1 - x;
    }

    // Slides the score's right edge left so it stays 12px inside the row, remembering the shift.
    public static int scoreRight(int right) {
        // Example: row right 300 gives limit 288; a score ending at 295 is shifted 7px to end at
        // 288.
        int limit = rowRight == Integer.MAX_VALUE ? right : rowRight - 12;
        scoreShift = Math.max(0, right - limit);
        return right - scoreShift;
    }

    public static int scoreLeft(int left) {
        // The left edge moves by the same shift as scoreRight but never past the row's left edge,
        // so scoreRight must be called first in each row.
        return scoreShift > 0 ? Math.max(rowLeft, left - scoreShift) : left;
    }

    // Same shift as scoreRight/scoreLeft, returned as {left, right} without storing it.
    public static int[] scoreRange(int left, int right) {
        int limit = rowRight == Integer.MAX_VALUE ? right : rowRight - 12;
        if (right > limit) {
            int shift = right - limit;
            return new int[] {Math.max(rowLeft, left - shift), right - shift};
        }
        return new int[] {left, right};
    }

    /**
     * Returns {styled text, whether it is a known Velo name, badge kind}, cached per text. Null
     * while no local player exists, so callers fall back to plain width.
     */
    public static Object[] rowFor(class_2561 text) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return null;
        }
        Object[] row = (Object[]) TabListCache.row(text);
        if (row == null) {
            class_2561 tagged = NameStyles.tagTabRow(text);
            String plain = tagged.getString();
            String own = client.field_1724.method_7334().name();
            boolean known = VeloBadge.isKnownVeloName(plain, own);
            // Kind is only looked up for known names; unknown rows store 0 and measure adds no
            // badge shift for them.
            row = new Object[] {tagged, known, known ? VeloBadge.kind(plain, own) : 0};
            TabListCache.storeRow(text, row);
        }
        return row;
    }

    public static void draw(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int color,
            int room) {
        // Text wider than the room is cut and ends in an ellipsis.
        if (room == Integer.MAX_VALUE || textRenderer.method_27525(text) <= room) {
            context.method_27535(textRenderer, text, x, y, color);
            return;
        }
        String dots = "…";
        int dotsWidth = textRenderer.method_1727(dots);
        // If even the ellipsis does not fit, nothing is drawn at all.
        if (room <= dotsWidth) {
            return;
        }
        class_5481 ordered = class_2477.method_10517().method_30934(textRenderer.method_1714(text,
                room - dotsWidth));
        context.method_35720(textRenderer, ordered, x, y, color);
        // The ellipsis keeps the text's top-level style and is placed right after the clipped
        // text's measured width.
        context.method_27535(textRenderer, class_2561.method_43470(dots).method_10862(text.method_10866()), x
                + textRenderer.method_30880(ordered), y, color);
    }
}
