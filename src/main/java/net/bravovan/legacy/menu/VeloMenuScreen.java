/*
 * Draws a centered popup with category tabs, a scrollable two-column grid of module cards and,
 * when a card's "..." is pressed, that module's settings rows in place of the grid. Each frame the
 * renderer rebuilds a list of clickable rectangles and a parallel list of actions, and a press
 * runs the action of the last rectangle that contains the mouse. Slider drags use three handlers
 * in turn: the press records the slider and its track, the drag handler maps mouse x to a value,
 * and the release clears it and schedules a save. The selected tab is static, so a reopened menu
 * keeps it.
 */
package net.bravovan.legacy.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_85740840;
import net.bravovan.legacy.feature.LegacyModule;
import net.bravovan.legacy.feature.Modules;
import net.bravovan.legacy.feature.Setting;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The main menu: a dark popup with category tabs and a two-column grid of module cards.
 * The "..." on a card opens that module's settings panel inside the popup.
 */
public final class VeloMenuScreen extends C_85740840 {

    /**
     * Fill color for enabled switches, card strips, slider fill and the Edit HUD button.
     */
    final static int ACCENT = 0xFF4F7CFF;

    private static final String[] TABS = {"All", "HUD", "PvP", "Utility", "Performance"};
    /**
     * Static, so the selection is shared by every instance of this screen and survives closing and
     * reopening it.
     */
    private static String tab = "All";

    /**
     * When non-null, render shows this module's settings instead of the grid; a tab click, Back or
     * Escape sets it back to null.
     */
    private LegacyModule settingsOf;
    /**
     * Pixel offset of the grid; the wheel may push it out of range, and the next render clamps it
     * to between 0 and maxScroll.
     */
    private int scroll;
    /**
     * Set by a slider's click action, read by the drag handler, cleared on release.
     */
    private Setting.Slider dragging;

    // click routing: rects collected during render, dispatched on press
    private final List<Runnable> clicks = new ArrayList<>();
    /**
     * Same index as clicks: boxes[i] is the rectangle {x, y, w, h} for clicks[i]. Both are rebuilt
     * every render, so a press is matched against the previous frame's layout.
     */
    private final List<int[]> boxes = new ArrayList<>();

    /**
     * Panel rectangle, computed in render and reused by renderSettings.
     */
    private int px, py, pw, ph;

    public boolean m_94022149() {
        return false;
    }

    /**
     * Adding to both lists together keeps their indices aligned.
     */
    private void hit(int x, int y, int w, int h, Runnable action) {
        boxes.add(new int[]{x, y, w, h});
        clicks.add(action);
    }

    /**
     * The right and bottom edges are excluded: x = 10, w = 5 covers 10 to 14.
     */
    private static boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Clearing first keeps rectangles from a layout that is no longer drawn from catching clicks.
     */
    public void m_93956703(int mouseX, int mouseY, float tickDelta) {
        boxes.clear();
        clicks.clear();
        m_57734177(0, 0, f_05230747, f_07021018, 0x80000000);   // dim everything behind

        // At most 420 by 270, shrinking to keep a 10 px margin; a 300-wide screen gives pw = 280
        // and px = 10.
        pw = Math.min(420, f_05230747 - 20);
        ph = Math.min(270, f_07021018 - 20);
        px = (f_05230747 - pw) / 2;
        py = (f_07021018 - ph) / 2;

        m_57734177(px, py, px + pw, py + ph, 0xF0101016);        // panel
        m_57734177(px, py, px + pw, py + 1, 0x30FFFFFF);          // top highlight

        f_11884601.m_27673420("Velo Client", px + 10, py + 9, 0xFFFFFFFF);
        f_11884601.m_27673420("1.8.9", px + 12 + f_11884601.m_09235706("Velo Client"), py + 9, 0xFF8A8A95);

        String edit = "Edit HUD";
        int ew = f_11884601.m_09235706(edit) + 14;
        boolean eh = over(mouseX, mouseY, px + pw - ew - 8, py + 5, ew, 16);
        m_57734177(px + pw - ew - 8, py + 5, px + pw - 8, py + 21, eh ? 0xFF6A90FF : ACCENT);
        f_11884601.m_27673420(edit, px + pw - ew - 1, py + 9, 0xFFFFFFFF);
        hit(px + pw - ew - 8, py + 5, ew, 16, () -> f_78495264.m_52715402(new HudEditScreen(this)));

        // locker button, left of Edit HUD
        String locker = "Locker";
        int lw = f_11884601.m_09235706(locker) + 14;
        // Four pixels left of the Edit HUD button, whose left edge is px + pw - ew - 8.
        int lx = px + pw - ew - 8 - 4 - lw;
        boolean lh = over(mouseX, mouseY, lx, py + 5, lw, 16);
        m_57734177(lx, py + 5, lx + lw, py + 21, lh ? 0x40FFFFFF : 0x20FFFFFF);
        f_11884601.m_27673420(locker, lx + 7, py + 9, 0xFFFFFFFF);
        hit(lx, py + 5, lw, 16, () -> f_78495264.m_52715402(new LockerScreen(this)));

        // category tabs
        int tx = px + 10;
        for (String t : TABS) {
            int tw = f_11884601.m_09235706(t) + 12;
            boolean active = t.equals(tab);
            boolean hov = over(mouseX, mouseY, tx, py + 26, tw, 15);
            m_57734177(tx, py + 26, tx + tw, py + 41, active ? 0x40FFFFFF : hov ? 0x20FFFFFF : 0x10FFFFFF);
            f_11884601.m_27673420(t, tx + 6, py + 30, active ? 0xFFFFFFFF : 0xFFB4B4C0);
            String chosen = t;
            // Changing tab also resets scroll and leaves any open settings panel.
            hit(tx, py + 26, tw, 15, () -> { tab = chosen; scroll = 0; settingsOf = null; });
            tx += tw + 4;
        }

        // Content sits below the tab row (which ends 41 below the panel top) and 8 px above the
        // panel's bottom.
        int top = py + 48, bottom = py + ph - 8;

        // Early return: the settings view has no grid, scroll clamp or scrollbar.
        if (settingsOf != null) {
            renderSettings(mouseX, mouseY, top, bottom);
            return;
        }

        List<LegacyModule> shown = new ArrayList<>();
        for (LegacyModule m : Modules.all()) if (tab.equals("All") || m.category.equals(tab)) shown.add(m);

        int cols = 2, gap = 6;
        // With pw = 420, each card is (420 - 20 - 6) / 2 = 197 wide; rows is a ceiling division,
        // so 5 modules need 3 rows.
        int cw = (pw - 20 - gap) / cols, ch = 40;
        int rows = (shown.size() + cols - 1) / cols;
        // Grid height minus visible height. With ph = 270 the visible area is 214; 6 rows of 46 is
        // 276, so maxScroll = 62.
        int maxScroll = Math.max(0, rows * (ch + gap) - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Clips cards that are partly scrolled past the top or bottom of the content area.
        enableScissor(px, top, pw, bottom - top);
        for (int i = 0; i < shown.size(); i++) {
            LegacyModule m = shown.get(i);
            int cx = px + 10 + (i % cols) * (cw + gap);
            int cy = top + (i / cols) * (ch + gap) - scroll;
            if (cy + ch < top || cy > bottom) continue;   // culled, no hitboxes for off-screen cards
            // The extra bounds check stops a hidden part of a card from showing as hovered.
            boolean hov = over(mouseX, mouseY, cx, cy, cw, ch) && mouseY >= top && mouseY < bottom;

            m_57734177(cx, cy, cx + cw, cy + ch, hov ? 0xFF1E1E26 : 0xFF17171D);
            m_57734177(cx, cy, cx + 2, cy + ch, m.enabled() ? ACCENT : 0xFF3A3A44);
            f_11884601.m_27673420(m.name, cx + 8, cy + 7, 0xFFFFFFFF);
            // Wrapped to the card width minus 50 to leave room for the switch; only the first line
            // is drawn, with "..." appended when there are more.
            List<String> desc = f_11884601.m_99776868(m.description, cw - 50);
            if (!desc.isEmpty())
                f_11884601.m_11445413(desc.get(0) + (desc.size() > 1 ? "..." : ""), cx + 8, cy + 21, 0xFF8A8A95, false);

            // toggle switch
            int sx = cx + cw - 30, sy = cy + 7;
            m_57734177(sx, sy, sx + 22, sy + 10, m.enabled() ? ACCENT : 0xFF3A3A44);
            // The white knob sits at the right end when enabled, at the left when disabled.
            m_57734177(m.enabled() ? sx + 13 : sx + 1, sy + 1, m.enabled() ? sx + 21 : sx + 9, sy + 9, 0xFFFFFFFF);

            // The card's toggle box is registered before the "..." box, so the reverse press loop
            // checks the "..." box first.
            if (cy >= top && cy + ch <= bottom)
                hit(cx, cy, cw, ch, () -> m.setEnabled(!m.enabled()));

            // settings button
            if (!m.settings.isEmpty()) {
                boolean gh = over(mouseX, mouseY, cx + cw - 22, cy + 24, 16, 12);
                f_11884601.m_27673420("...", cx + cw - 20, cy + 24, gh ? 0xFFFFFFFF : 0xFF8A8A95);
                // Like the card's own box, the "..." box is added only when the whole card is
                // visible.
                if (cy + ch <= bottom && cy >= top)
                    hit(cx + cw - 22, cy + 22, 18, 14, () -> settingsOf = m);
            }
        }
        // Turned off so later drawing is not clipped.
        disableScissor();

        if (maxScroll > 0) {
            // Bar height is visible height times visible height over total, at least 20: 214 * 214
            // / 276 gives 165. The bar then moves over the remaining 49 px in proportion to scroll
            // / maxScroll.
            int barH = Math.max(20, (bottom - top) * (bottom - top) / (bottom - top + maxScroll));
            int barY = top + (int) ((bottom - top - barH) * ((double) scroll / maxScroll));
            m_57734177(px + pw - 5, barY, px + pw - 3, barY + barH, 0x60FFFFFF);
        }
    }

    /**
     * A Back link and the module name, then one 22 px row per setting, spaced 26 apart; settings
     * that are neither Toggle nor Slider get only their name.
     */
    private void renderSettings(int mouseX, int mouseY, int top, int bottom) {
        LegacyModule m = settingsOf;
        boolean back = over(mouseX, mouseY, px + 10, top, 50, 14);
        f_11884601.m_27673420("< Back", px + 10, top + 3, back ? 0xFFFFFFFF : 0xFFB4B4C0);
        hit(px + 10, top, 50, 14, () -> settingsOf = null);
        f_11884601.m_27673420(m.name, px + 70, top + 3, 0xFFFFFFFF);

        int y = top + 22;
        for (Setting s : m.settings) {
            m_57734177(px + 10, y, px + pw - 10, y + 22, 0xFF17171D);
            f_11884601.m_27673420(s.name, px + 18, y + 7, 0xFFFFFFFF);

            if (s instanceof Setting.Toggle t) {
                int sx = px + pw - 42;
                m_57734177(sx, y + 6, sx + 22, y + 16, t.value ? ACCENT : 0xFF3A3A44);
                m_57734177(t.value ? sx + 13 : sx + 1, y + 7, t.value ? sx + 21 : sx + 9, y + 15, 0xFFFFFFFF);
                // The whole row flips the toggle, and a save is scheduled.
                hit(px + 10, y, pw - 20, 22, () -> { t.value = !t.value; Modules.saveSoon(); });
            } else if (s instanceof Setting.Slider sl) {
                int bw = 120;
                int bx = px + pw - 18 - bw;
                String v = sl.shown();
                f_11884601.m_27673420(v, bx - 6 - f_11884601.m_09235706(v), y + 7, 0xFFB4B4C0);
                m_57734177(bx, y + 10, bx + bw, y + 12, 0xFF3A3A44);
                // Value mapped linearly onto the 120 px track: min 0, max 10, value 5 puts the
                // knob 60 px in.
                int knob = bx + (int) Math.round(bw * (sl.value - sl.min) / (sl.max - sl.min));
                m_57734177(bx, y + 10, knob, y + 12, ACCENT);
                m_57734177(knob - 2, y + 6, knob + 3, y + 16, 0xFFFFFFFF);
                // The press records the slider and its track's left edge and width for the drag
                // handler.
                hit(bx - 4, y + 2, bw + 8, 18, () -> { dragging = sl; dragX = bx; dragW = bw; });
            }
            y += 26;
        }
    }

    /**
     * Track left edge and width of the slider last pressed.
     */
    private int dragX, dragW;

    /**
     * Left button only. Going from the last box back makes later-added boxes win, and only the
     * first match runs. If the action starts a drag, the drag handler runs at once, so a single
     * click also sets the slider.
     */
    protected void m_23755539(int mouseX, int mouseY, int button) {
        if (button != 0) return;
        for (int i = boxes.size() - 1; i >= 0; i--) {
            int[] b = boxes.get(i);
            if (over(mouseX, mouseY, b[0], b[1], b[2], b[3])) {
                clicks.get(i).run();
                if (dragging != null) m_52921597(mouseX, mouseY, button, 0);
                return;
            }
        }
    }

    protected void m_52921597(int mouseX, int mouseY, int button, long duration) {
        if (dragging != null) {
            // Position along the track, clamped to 0 to 1: bx = 280, bw = 120 and mouse x 340 give
            // 0.5, so the value becomes halfway between min and max.
            double t = Math.max(0, Math.min(1, (mouseX - dragX) / (double) dragW));
            dragging.set(dragging.min + t * (dragging.max - dragging.min));
        }
    }

    protected void m_47537840(int mouseX, int mouseY, int button) {
        // A save is scheduled only when a slider was actually being dragged.
        if (dragging != null) { dragging = null; Modules.saveSoon(); }
    }

    @Override
    public void m_29921564() {
        int wheel = Mouse.getEventDWheel();
        // Each wheel notch moves 20 px, up when the wheel is positive; the range is enforced by
        // the next render's clamp.
        if (wheel != 0) scroll += (wheel > 0 ? -20 : 20);
        super.m_29921564();
    }

    @Override
    protected void m_29116903(char chr, int key) {
        // With a settings panel open, Escape only closes the panel and stops; otherwise it falls
        // through to the parent.
        if (key == 1) { if (settingsOf != null) { settingsOf = null; return; } }   // Escape
        if (key == 54) { f_78495264.m_52715402(null); f_78495264.m_57091929(); return; }   // Right Shift closes the menu
        super.m_29116903(chr, key);
    }

    public void m_47002234() {
        // Saves immediately instead of scheduling like saveSoon.
        Modules.saveNow();
    }

    private void enableScissor(int x, int y, int w, int h) {
        C_43718703 window = new C_43718703(f_78495264);
        int s = window.m_51467571();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor works in framebuffer pixels counted from the bottom, so GUI coordinates are
        // scaled by s and y is flipped. With s = 2, y = 48, h = 214 and a height field of 720, the
        // box starts at 720 - 262 * 2 = 196.
        GL11.glScissor(x * s, f_78495264.f_74192110 - (y + h) * s, w * s, h * s);
    }

    private void disableScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }
}
