/*
 * Lists the loadable schematic files, filtered by the search text, and loads the clicked one into
 * the clipboard before closing to the game. The file list is read once, when the window is
 * created. Layout builds a search field and three action buttons along the bottom. Edits to the
 * search field update the query and reset the scroll. Each render draws the rows that fit in the
 * list area and rebuilds the click targets from them. Mouse clicks are checked against those
 * targets, and the wheel changes the scroll, which the next render clamps.
 */
package net.bravovan.velo.client.redstone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.CommunitySchematicsScreen;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** Picks a schematic to load from a searchable list. */
@Environment(EnvType.CLIENT)
public final class SchematicPickScreen extends VeloWindow {

    /**
     * Click targets for the rows drawn in the last render. The list is cleared and refilled every
     * frame, so a click can only match a row that was on screen.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Read once when the window is created, so a schematic saved while this window is open does
     * not appear here.
     */
    private final List<Path> files = SchematicIO.loadable();

    private class_342 search;
    private String query = "";
    /**
     * Pixel offset into the row list. A wheel event can push it out of range until the next full
     * render clamps it.
     */
    private double scroll;

    private static final int SEARCH_H = 18;
    private static final int ACTIONS_H = 26;

    public SchematicPickScreen(class_437 parent) {
        super(class_2561.method_43470("Load Schematic"), 420, 320);
        // With a null parent, no return target is set.
        if (parent != null) returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        this.search = new class_342(this.field_22793, contentX(), contentY(), contentWidth(), SEARCH_H,
                class_2561.method_43470("Search"));
        this.search.method_47404(VeloUi.placeholder("Search schematics..."));
        this.search.method_1880(64);
        // Seeds the field with the current query, so a rebuilt layout keeps the search text.
        this.search.method_1852(this.query);
        // Resets the scroll on every edit, so the filtered list starts at its first row.
        this.search.method_1863(text -> {
            this.query = text;
            this.scroll = 0;
        });
        method_37063(this.search);
        method_48265(this.search);

        // The three buttons share the width with 4-pixel gaps. For a content width of 400, third =
        // 130, and the last button gets 400 - 268 = 132, which absorbs the rounding.
        int third = (contentWidth() - 8) / 3;
        int by = contentBottom() - ACTIONS_H + 6;
        method_37063(new VeloButton(contentX(), by, third, 20, class_2561.method_43470(
                RmState.hasSelection() ? "Save selection" : "Save selection..."),
                b -> {
                    closeToGame();
                    RmInput.saveSelection();
                }));
        method_37063(new VeloButton(contentX() + third + 4, by, third, 20, class_2561.method_43470("Open folder"), b -> {
            // A failure to create the folder is ignored, and the folder is still passed to the
            // opener.
            try {
                Files.createDirectories(SchematicIO.veloFolder());
            } catch (IOException ignored) {
            }
            FileManagerOpener.open(SchematicIO.veloFolder().toFile(), RmState::info);
        }));
        method_37063(new VeloButton(contentX() + (third + 4) * 2, by, contentWidth() - (third + 4) * 2, 20,
                class_2561.method_43470("Community..."),
                b -> class_310.method_1551().method_1507(new CommunitySchematicsScreen(null))));
    }

    /** Files whose names contain every word of the query; '_' and '-' count as spaces. */
    private List<Path> shown() {
        // Example: the query "Piston-Door" becomes "piston door". That matches
        // "big_piston_door.litematic", because both words occur in "big piston door.litematic".
        String q = this.query.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').strip();
        // A blank query returns the full list itself, not a copy.
        if (q.isEmpty()) return this.files;
        String[] words = q.split("\\s+");
        List<Path> out = new ArrayList<>();
        for (Path file : this.files) {
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
            boolean all = true;
            for (String word : words) {
                if (!name.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) out.add(file);
        }
        return out;
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        this.hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        // With no files at all, a wrapped hint is drawn instead of rows, one line every 11 pixels.
        if (this.files.isEmpty()) {
            for (String line : VeloUi.wrap("No schematics yet. Select an area in Redstone Mode and press Save, "
                    + "or put .litematic files in .minecraft/schematics.", w)) {
                context.method_25303(this.field_22793, line, x, y, VeloUi.muted());
                y += 11;
            }
            return;
        }
        List<Path> files = shown();
        // The list area starts below the search field plus a 6-pixel gap and ends above the button
        // strip.
        int top = y + SEARCH_H + 6;
        int bottom = contentBottom() - ACTIONS_H;
        if (files.isEmpty()) {
            context.method_25303(this.field_22793, VeloUi.trim("Nothing matches \"" + this.query + "\"", w),
                    x, top + 4, VeloUi.muted());
            return;
        }
        context.method_44379(x, top, x + w, bottom);
        // Each row is 20 pixels tall with a 2-pixel gap, so rows advance by 22. The scroll offset
        // shifts them all upward.
        int rowY = top - (int) this.scroll;
        for (Path file : files) {
            // Only rows that overlap the list area are drawn and made clickable.
            if (rowY + 20 >= top && rowY <= bottom) {
                // Hover also requires the pointer to be inside the list area, so a partly hidden
                // row does not light up while the pointer is over the search field or the buttons.
                boolean hover = VeloUi.inside(mouseX, mouseY, x, rowY, w, 20) && mouseY >= top && mouseY < bottom;
                VeloDraw.fillRounded(context, x, rowY, w, 20, 5,
                        hover ? VeloUi.withAlpha(-1, 24) : VeloStyle.card());
                String name = file.getFileName().toString();
                // A name ending in .veloschem gets the Velo tag; every other file is tagged
                // Litematica.
                boolean velo = name.endsWith(".veloschem");
                // The name is trimmed to leave 80 pixels for the tag at the right.
                context.method_25303(this.field_22793, VeloUi.trim(name, w - 80), x + 6, rowY + 6,
                        -1);
                String tag = velo ? "Velo" : "Litematica";
                context.method_25303(this.field_22793, tag,
                        x + w - 6 - this.field_22793.method_1727(tag), rowY + 6,
                        velo ? 0xFF8FB8FF : 0xFFFFC53D);
                // Clickable area limited to the visible part of the row
                int clipTop = Math.max(rowY, top);
                int clipBottom = Math.min(rowY + 20, bottom);
                if (clipBottom > clipTop) {
                    this.hits.add(new VeloUi.Hit(x, clipTop, w, clipBottom - clipTop, () -> {
                        SchematicIO.loadToClipboard(file);
                        closeToGame();
                    }));
                }
            }
            rowY += 22;
        }
        context.method_44380();
        // Clamps scroll to between 0 and the total row height minus the view height. For example,
        // 10 rows take 220 pixels; with a 200-pixel view the maximum is 20. A list shorter than
        // the view clamps to 0. This line is not reached when there are no files or no matches.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, files.size() * 22 - (bottom - top))));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A copy is iterated so that running an action cannot disturb the loop. The first target
        // containing the click runs its action and consumes the click; otherwise the window's
        // default handling gets it.
        for (VeloUi.Hit hit : List.copyOf(this.hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One wheel notch moves one 22-pixel row, and a positive amount reduces the offset. The
        // event is always reported as handled; the range is fixed at the next render.
        this.scroll -= verticalAmount * 22;
        return true;
    }
}
