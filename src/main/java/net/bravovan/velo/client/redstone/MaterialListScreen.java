/*
 * Window listing the blocks a placement needs, using rows taken once from Placements.materials.
 * Each row is read as {id string, needed count, placed count, block object passed to
 * RmWorld.blockItem}. The render step draws a header with overall totals and a progress bar, then
 * a scrolling list that shows the missing counts with a stack breakdown. The mouse wheel changes
 * scroll, and the render step clamps it.
 */
package net.bravovan.velo.client.redstone;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * "What do I still need?" - the selected placement's blocks with how many of
 * each are needed and already placed.
 */
@Environment(EnvType.CLIENT)
public final class MaterialListScreen extends VeloWindow {

    private final Placements.Placement placement;
    /**
     * Fetched only in the constructor, so the counts reflect the moment the window opened.
     */
    private final List<Object[]> rows;
    private double scroll;

    public MaterialListScreen(Placements.Placement placement) {
        super(class_2561.method_43470("Materials - " + placement.name), 380, 340);
        this.placement = placement;
        this.rows = Placements.materials(placement);
    }

    @Override
    protected void layoutContent() {
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        int x = contentX();
        int w = contentWidth();
        int total = 0;
        int done = 0;
        // Totals are summed again on every frame.
        for (Object[] r : rows) {
            total += (int) r[1];
            done += (int) r[2];
        }
        String header = (placement.layerMode == Placements.LayerMode.ALL ? "All layers" : "Shown layers")
            + "  ·  " + done + " / " + total + " placed";
        context.method_25303(field_22793, header, x, contentY(), 0xFFB8B8C8);
        int barW = w;
        context.method_25294(x, contentY() + 12, x + barW, contentY() + 15, 0xFF2A2A33);
        // Long multiplication avoids overflow, and Math.max(1, total) avoids dividing by zero when
        // nothing is needed; with a width of 360, 30 of 120 placed fills 90 pixels.
        context.method_25294(x, contentY() + 12, x + (int) ((long) barW * done / Math.max(1, total)),
            contentY() + 15, 0xFF6FE39A);

        int top = contentY() + 22;
        int bottom = contentBottom();
        int rowH = 20;
        // The largest scroll is the list height minus the visible height, or 0 when everything
        // fits.
        int max = Math.max(0, rows.size() * rowH - (bottom - top));
        // Clamped here because the wheel handler does not limit scroll.
        scroll = Math.max(0, Math.min(scroll, max));
        context.method_44379(x, top, x + w, bottom);
        int y = top - (int) scroll;
        for (Object[] r : rows) {
            // Only rows that overlap the visible band are drawn, but y still advances for every
            // row.
            if (y + rowH >= top && y <= bottom) {
                int need = (int) r[1];
                int have = (int) r[2];
                int missing = need - have;
                VeloDraw.fillRounded(context, x, y, w, rowH - 2, 4, missing == 0 ? 0xFF1E2A22 : 0xFF22222A);
                context.method_51445((class_1799) RmWorld.blockItem(r[3]), x + 2, y + 1);
                context.method_25303(field_22793,
                    VeloUi.trim(((String) r[0]).replace("minecraft:", "").replace('_', ' '), w - 150),
                    x + 22, y + 5, 0xFFFFFFFF);
                String count = missing == 0
                    ? "done (" + need + ")"
                    : missing + " missing" + stacks(missing) + "  ·  " + need;
                context.method_25303(field_22793, count,
                    x + w - 6 - field_22793.method_1727(count), y + 5,
                    missing == 0 ? 0xFF6FE39A : 0xFFFFD84A);
            }
            y += rowH;
        }
        context.method_44380();
    }

    /**
     * 150 gives " (2st +22)", 128 gives " (2st)", and anything below 64 gives an empty string.
     */
    private static String stacks(int count) {
        return count >= 64 ? " (" + (count / 64) + "st" + (count % 64 > 0 ? " +" + (count % 64) : "") + ")" : "";
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves 20 pixels; an out-of-range value is corrected on the next render.
        scroll -= verticalAmount * 20;
        return true;
    }
}
