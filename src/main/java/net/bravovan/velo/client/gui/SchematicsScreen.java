/*
 * Lists the schematic files that SchematicIO.loadable returns as scrolling rows, each with a Load
 * pill that copies that file into the clipboard through SchematicIO and closes to the game, under
 * two pills that open the community library and share screens. layoutContent refreshes the file
 * list. Each render rebuilds the hits list of clickable areas from scratch, and a click runs the
 * first hit containing the point. The scroll field is a row offset that the render clamps to the
 * list length, while the wheel handler only keeps it non-negative.
 */
package net.bravovan.velo.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.redstone.SchematicIO;

/**
 * Your schematics (Velo's own and Litematica files): load one to place it in Redstone Mode, or go
 * to the community library and share your own.
 */
@Environment(EnvType.CLIENT)
public final class SchematicsScreen extends VeloWindow implements MenuPage {
    /**
     * Row pitch in pixels; each row card is drawn 4 px shorter, which leaves a gap between rows.
     */
    private static final int ROW_H = 24;

    /**
     * Clickable areas from the last render; cleared and refilled every frame, so clicks match what
     * was drawn most recently.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private List<Path> files = List.of();
    /**
     * Index of the first shown row, kept as a double because wheel deltas can be fractional.
     */
    private double scroll;

    public SchematicsScreen(class_437 parent) {
        super(class_2561.method_43470("Schematics"), 600, 440);
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "schematics";
    }

    @Override
    protected void layoutContent() {
        method_37067();
        // Re-read on each layout, so the list reflects the files as of the last layout rather than
        // a live view.
        files = SchematicIO.loadable();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        hits.add(VeloUi.pill(context, x, y, 120, 18, "Community library", 1, mouseX, mouseY,
                () -> field_22787.method_1507(new CommunitySchematicsScreen(this))));
        hits.add(VeloUi.pill(context, x + 126, y, 110, 18, "Share your own", 0, mouseX, mouseY,
                () -> field_22787.method_1507(new ShareSchematicScreen(this))));
        if (files.isEmpty()) {
            context.method_25303(field_22793, "No schematics yet: save a selection in Redstone Mode.", x, y + 30, VeloUi.muted());
            return;
        }
        int top = y + 28;
        // With 200 px between top and contentBottom, 200 / 24 gives 8 rows; at least one row shows
        // even when the space is smaller than a row.
        int visible = Math.max(1, (contentBottom() - top) / ROW_H);
        // Clamps scroll to 0..size-visible: with 20 files and 8 visible, a scroll of 30 starts at
        // row 12, so the last page stays full; the cast drops any fraction.
        int first = (int) Math.max(0, Math.min(scroll, Math.max(0, files.size() - visible)));
        for (int i = first; i < files.size() && i < first + visible; i++) {
            Path file = files.get(i);
            int rowY = top + (i - first) * ROW_H;
            boolean hover = VeloUi.inside(mouseX, mouseY, x, rowY, w, ROW_H - 4);
            VeloDraw.fillRounded(context, x, rowY, w, ROW_H - 4, 5, hover ? 0x1FFFFFFF : VeloStyle.card());
            context.method_25303(field_22793, VeloUi.trim(file.getFileName().toString(), w - 90), x + 8, rowY + 6, VeloStyle.text());
            // The lambda captures this row's file, so each Load pill loads its own path.
            hits.add(VeloUi.pill(context, x + w - 66, rowY + 2, 60, 16, "Load", 2, mouseX, mouseY, () -> {
                SchematicIO.loadToClipboard(file);
                closeToGame();
            }));
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Iterates a copy so an action that changes the hits list cannot disturb the loop; only
        // the first matching hit runs, and it consumes the click.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel up (positive vertical) lowers the offset; only the lower bound is kept here, and
        // the upper one is applied at render time, so values past the end still show the last
        // page.
        scroll = Math.max(0, scroll - vertical);
        return true;
    }
}
