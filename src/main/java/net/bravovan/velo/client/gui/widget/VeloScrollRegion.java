package net.bravovan.velo.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_339;

/**
 * A vertically scrolling viewport over widgets ("rows"). The screen registers the rows as its
 * children for input; the region places them for the current scroll offset (as a grid or at
 * page positions), hides the ones outside the viewport, and draws them clipped to it.
 */
@Environment(EnvType.CLIENT)
public final class VeloScrollRegion {

    /** Pixels moved per wheel notch. */
    private static final double STEP = 24.0;
    /** Room kept on the right for the scrollbar. */
    private static final int GUTTER = 8;
    /**
     * Static, so it is shared by every region.
     */
    private static long lastScrollNanos;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final List<class_339> rows = new ArrayList<>();
    private double offset;
    private int contentHeight;

    public VeloScrollRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Whether any region scrolled within the last 200 ms (animations can skip work meanwhile). */
    public static boolean scrolling() {
        // 0 means no region has scrolled yet. Comparing nanoTime differences stays correct even if
        // the clock wraps.
        return lastScrollNanos != 0L && System.nanoTime() - lastScrollNanos < 200_000_000L;
    }

    public void addRow(class_339 row) {
        rows.add(row);
    }

    public Iterable<class_339> rowsSnapshot() {
        // A copy, so callers can iterate it while rows are added.
        return List.copyOf(rows);
    }

    public int x() {
        return x;
    }

    /** Width left for content beside the scrollbar. */
    public int viewportWidth() {
        // The scrollbar is drawn 4 pixels in from the right edge and is 3 pixels wide.
        return width - GUTTER;
    }

    /** Screen y of the page's top edge at the current scroll. */
    public int pageTop() {
        // Rounded so rows land on whole pixels.
        return y - (int) Math.round(offset);
    }

    private double maxOffset() {
        return Math.max(0, contentHeight - height);
    }

    /**
     * Scrolls by wheel notches when the mouse is over the region and its content overflows.
     * Returns whether the region took the scroll; the offset stays within the content.
     */
    public boolean scroll(double mouseX, double mouseY, double amount) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        if (maxOffset() <= 0) return false;
        // A positive amount (wheel up) moves toward the top. The offset is clamped to
        // 0..maxOffset.
        offset = Math.max(0.0, Math.min(maxOffset(), offset - amount * STEP));
        lastScrollNanos = System.nanoTime();
        return true;
    }

    /** Places the rows in a grid of {@code columns}, row by row, {@code gap} apart. */
    public void layoutGrid(int columns, int tileW, int tileH, int gap) {
        columns = Math.max(1, columns);
        // Ceiling division: 5 rows in 2 columns take 3 lines. There is no gap after the last line,
        // so 3 lines at tileH 40 and gap 8 are 3*48-8=136 high.
        int lines = (rows.size() + columns - 1) / columns;
        contentHeight = Math.max(0, lines * (tileH + gap) - gap);
        // Re-clamped because shrinking content can leave the old offset past the end.
        offset = Math.max(0.0, Math.min(maxOffset(), offset));
        for (int i = 0; i < rows.size(); i++) {
            place(rows.get(i), x + (i % columns) * (tileW + gap), pageTop() + (i / columns) * (tileH + gap));
        }
    }

    /** Places each row at its spot: {@code {screenX, yOnPage}}, in the order the rows were added. */
    public void layoutPositioned(int[][] spots, int pageHeight) {
        contentHeight = pageHeight;
        offset = Math.max(0.0, Math.min(maxOffset(), offset));
        // Rows beyond the spots given keep their previous position and visibility.
        for (int i = 0; i < rows.size() && i < spots.length; i++) {
            place(rows.get(i), spots[i][0], pageTop() + spots[i][1]);
        }
    }

    private void place(class_339 row, int rx, int ry) {
        row.method_46421(rx);
        row.method_46419(ry);
        // Rows wholly outside the viewport are hidden, so they neither draw nor take clicks.
        row.field_22764 = ry + row.method_25364() > y && ry < y + height;
    }

    public void renderScissorStart(class_332 context) {
        context.method_44379(x, y, x + width, y + height);
    }

    public void renderScissorEnd(class_332 context) {
        context.method_44380();
    }

    /** Draws the visible rows clipped to the viewport; outside it the mouse hovers nothing. */
    public void renderRows(class_332 context, int mouseX, int mouseY, float delta) {
        boolean over = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        renderScissorStart(context);
        for (class_339 row : rows) {
            // Outside the viewport, rows get -1 as the mouse position so none shows hover.
            if (row.field_22764) row.method_25394(context, over ? mouseX : -1, over ? mouseY : -1, delta);
        }
        renderScissorEnd(context);
    }

    /** The scrollbar for a grid laid out with these measures. */
    public void renderScrollbarGrid(class_332 context, int columns, int tileH, int gap) {
        // Must use the same measures as layoutGrid, or the bar won't match the content.
        int lines = (rows.size() + Math.max(1, columns) - 1) / Math.max(1, columns);
        scrollbar(context, Math.max(0, lines * (tileH + gap) - gap));
    }

    /** The scrollbar for a positioned page. */
    public void renderScrollbarPage(class_332 context) {
        scrollbar(context, contentHeight);
    }

    private void scrollbar(class_332 context, int content) {
        if (content <= height) return;
        // The thumb is proportional but at least 20 high: height 100 over content 400 gives 25.
        int thumb = Math.max(20, height * height / content);
        int travel = height - thumb;
        // Math.max(1, ...) keeps the divisor positive.
        int ty = y + (int) Math.round(travel * Math.min(1.0, offset / Math.max(1, content - height)));
        int bx = x + width - 4;
        VeloDraw.fillRounded(context, bx, y, 3, height, 1.5F, 0x14FFFFFF);
        VeloDraw.fillRounded(context, bx, ty, 3, thumb, 1.5F, 0x59FFFFFF);
    }
}
