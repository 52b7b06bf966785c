package net.bravovan.velo.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * Velo's own right-click menu — a glass panel at the cursor, styled like the
 * rest of Velo. One menu is open at a time, owned by the screen that opened it.
 */
@Environment(EnvType.CLIENT)
public final class VeloContextMenu {
    private VeloContextMenu() {
    }

    private static final int ROW = 16;
    private static final int PAD = 4;

    /**
     * One menu row. {@code label} is passed through
     * {@link net.bravovan.velo.client.gui.title.MenuKit#ui}.
     */
    @Environment(EnvType.CLIENT)
    public record Entry(String label, boolean danger, Runnable action) {
    }

    private static List<Entry> entries = List.of();
    private static int x;
    private static int y;
    private static int width;
    private static Object owner;

    /** Opens a menu for {@code screen} at the cursor. No-op for an empty list. */
    public static void open(Object screen, double mouseX, double mouseY, List<Entry> items) {
        if (items.isEmpty()) {
            return;
        }
        class_327 tr = class_310.method_1551().field_1772;
        // The panel is at least 90 wide; wider labels get 24 extra for side padding.
        int w = 90;
        for (Entry e : items) {
            w = Math.max(w, MenuKit.width(tr, MenuKit.ui(e.label())) + 24);
        }
        // Copies the items, so later changes to the caller's list do not reach the open menu.
        entries = new ArrayList<>(items);
        width = w;
        // Height is one ROW per entry plus PAD above and below; three entries give 3*16+8 = 56.
        int h = items.size() * ROW + 2 * PAD;
        // Non-screen owners have no size to read, so a 10000 bound leaves the cursor position
        // effectively unclamped.
        int sw = screen instanceof class_437 s ? s.field_22789 : 10000;
        int sh = screen instanceof class_437 s ? s.field_22790 : 10000;
        // Clamps so the panel stays 2px inside the screen's right edge; a click near the edge
        // opens the menu to the left of the cursor instead.
        x = (int) Math.min(mouseX, sw - w - 2);
        y = (int) Math.min(mouseY, sh - h - 2);
        owner = screen;
        VeloUiSounds.click(1.1F);
    }

    /** {@code true} while a menu is open for {@code screen}. */
    public static boolean isOpen(Object screen) {
        // Only the screen that opened the menu sees it as open. An empty list also counts as
        // closed, which is why open ignores empty input.
        return owner == screen && !entries.isEmpty();
    }

    public static void close() {
        entries = List.of();
        owner = null;
    }

    /** Draws the open menu, if any. */
    public static void render(Object screen, class_332 context, int mouseX, int mouseY) {
        if (!isOpen(screen)) {
            return;
        }
        class_327 tr = class_310.method_1551().field_1772;
        int h = entries.size() * ROW + 2 * PAD;
        VeloDraw.shadow(context, x, y, width, h, 6, 10, 3, 0x90000000);
        VeloDraw.fillRounded(context, x, y, width, h, 6,
                VeloStyle.glassOr(0xFA141011, 0xF2202024));
        VeloDraw.strokeRounded(context, x, y, width, h, 6, 0x22FFFFFF);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            int ry = y + PAD + i * ROW;
            // Row hit test is half-open on both axes, the same as in click, so the highlighted row
            // is the one a click would run.
            boolean hover = mouseX >= x && mouseX < x + width && mouseY >= ry && mouseY < ry + ROW;
            if (hover) {
                VeloDraw.fillRounded(context, x + 3, ry, width - 6, ROW, 4,
                        e.danger() ? 0x30E5484D : 0x1CFFFFFF);
            }
            MenuKit.text(context, tr, MenuKit.ui(e.label()), x + 10, ry + 4,
                    e.danger() ? 0xFFFF6B6F : hover ? 0xFFFFFFFF : 0xFFEDE6E6);
        }
    }

    /**
     * Routes a click while a menu is open. A hit runs the entry's action; the
     * menu closes either way.
     *
     * @return {@code true} when a menu was open (and the click is consumed),
     * whether or not it landed on a row
     */
    public static boolean click(Object screen, double mouseX, double mouseY) {
        if (!isOpen(screen)) {
            return false;
        }
        List<Entry> list = entries;
        // Closes before running the action, so an action may open a new menu without this click
        // wiping it. The row loop reads the saved list, and x, y and width are left intact by
        // close.
        close();
        for (int i = 0; i < list.size(); i++) {
            int ry = y + PAD + i * ROW;
            if (mouseX >= x && mouseX < x + width && mouseY >= ry && mouseY < ry + ROW) {
                VeloUiSounds.click(1.0F);
                list.get(i).action().run();
                break;
            }
        }
        // Returns true even when no row was hit, so a click outside the panel is consumed and only
        // dismisses the menu.
        return true;
    }
}
