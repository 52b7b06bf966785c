package net.bravovan.velo.client.gui.title;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class EssentialAnchors {
    /**
     * Fixed pixel widths and offsets shared by the top-strip and around-siblings layouts.
     */
    static final int PLAYER_W = 120;
    static final int FULL_MENU_W = 104;
    static final int COMPACT_MENU_W = 24;
    static final int GAP = 10;
    static final int ANCHOR_W = 2;
    /**
     * X used to push the hidden player card far enough left that no screen shows it.
     */
    static final int OFF_LEFT = -10_000;

    @Environment(EnvType.CLIENT)
    public record Plan(int topX, int menuX, boolean playerShown) {
    }

    private EssentialAnchors() {
    }

    /**
     * Top-strip geometry from the free left gutter: the player card starts a
     * gap right of {@code freeLeft} and the menu row follows it. When that
     * does not fit and {@code canSplit} is set, the player card is moved
     * offscreen and the menu anchors in the gutter instead; otherwise there
     * is no plan.
     */
    public static Plan plan(int sw, int freeLeft, boolean canSplit) {
        int px = freeLeft + GAP;
        // The top variant needs the full card width and must leave room for the menu row.
        int tx = 2 * px + PLAYER_W;
        // Both the gap before the menu row and the card staying in the left half must hold, or the
        // top variant is rejected.
        if (px + PLAYER_W + GAP <= menuLeft(sw, tx + ANCHOR_W) && px + PLAYER_W <= sw / 2)
            return new Plan(tx, tx, true);
        // Split variant: player card hidden, menu anchored just left of the gutter edge.
        if (canSplit)
            return new Plan(OFF_LEFT, Math.max(0, px - 28 - ANCHOR_W), false);
        return null;
    }

    /**
     * Right edge of the player card that {@link #plan} with this
     * {@code freeLeft} would draw.
     */
    public static int playerRight(int freeLeft) {
        return freeLeft + GAP + PLAYER_W;
    }

    /** Where the menu row's first button starts on a {@code sw}-wide screen. */
    public static int menuLeft(int sw, int anchorX) {
        // Centers the full row between anchor and screen edge, shifted left 64, but never closer
        // than 28 to the anchor.
        int fullLeft = Math.max((anchorX + sw) / 2 - 64, anchorX + 28);
        // Switches to the compact button once the full row plus half a gap would reach the screen
        // edge.
        boolean compact = fullLeft + FULL_MENU_W + GAP / 2 >= sw;
        return compact
                ? Math.min(Math.max(sw - GAP - 3 - COMPACT_MENU_W, anchorX + 24), sw - GAP / 2 - COMPACT_MENU_W)
                : Math.min(fullLeft, sw - GAP / 2 - FULL_MENU_W);
    }

    static int playerLeft(int anchorX) {
        // Takes the more leftward of centering in the gutter and sitting 17 pixels clear of the
        // anchor.
        return Math.min(anchorX / 2 - PLAYER_W / 2, anchorX - 17 - PLAYER_W);
    }

    /**
     * Geometry around existing siblings: {@code anchorX} is their left edge and
     * {@code rowRightX} the right edge of their row. The player card is shown
     * only when it fits left of {@code anchorX}; when it does not and
     * {@code canSplit} is false there is no plan.
     */
    public static Plan around(int sw, int anchorX, int rowRightX, boolean canSplit) {
        int px = playerLeft(anchorX);
        // The card must start at least ANCHOR_W in, stay in the left half and leave a gap before
        // the anchor.
        boolean sideBySide = px >= ANCHOR_W && px + PLAYER_W <= sw / 2 && px + PLAYER_W <= anchorX - GAP;
        if (!sideBySide && !canSplit) return null;
        // The menu never starts left of the anchor edge, even when the sibling row ends earlier.
        return new Plan(anchorX, Math.max(anchorX + ANCHOR_W, rowRightX), sideBySide);
    }

}
