/*
 * Lets the user reposition each enabled HUD module by dragging it, drawing every such element in
 * place with an outline. Each render rebuilds the rectangle map from what was actually drawn, and
 * the mouse handlers read it: press picks the element and records the grab offset, drag rewrites
 * the module's hx/hy as fractions of the screen size, and release schedules a save. Escape saves
 * immediately and returns to the screen that opened this one.
 */
package net.bravovan.legacy.menu;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.unmapped.C_85740840;
import net.bravovan.legacy.feature.LegacyModule;
import net.bravovan.legacy.feature.Modules;

import org.lwjgl.input.Keyboard;

/**
 * Drag the HUD elements. Every enabled HUD element draws as itself, outlined so it can be grabbed.
 * Positions are stored on the module as fractions of the screen.
 */
public final class HudEditScreen extends C_85740840 {
    private final C_85740840 parent;

    /**
     * The module being dragged, or null; it also gets the highlighted outline colour during
     * render.
     */
    private LegacyModule dragging;
    /**
     * Offset of the cursor from the element's top-left corner at press time, so the element
     * doesn't jump to the cursor.
     */
    private int grabX, grabY;

    /**
     * Screen rectangles {x, y, w, h} from the last render; press and drag hit-test against these.
     */
    private final Map<LegacyModule, int[]> rects = new HashMap<>();

    public HudEditScreen(C_85740840 parent) {
        this.parent = parent;
    }

    @Override
    public boolean m_94022149() {
        return false; // don't pause the game
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float tickDelta) {
        m_57734177(0, 0, this.f_05230747, this.f_07021018, 0x30000000);
        rects.clear();
        for (LegacyModule m : Modules.all()) {
            if (!m.hud || !m.enabled()) continue;
            int[] r = Modules.drawAt(this.f_78495264, m, this.f_05230747, this.f_07021018, true);
            // A minimum of 10x9 keeps an element that draws nothing still grabbable.
            int w = Math.max(r[2], 10), h = Math.max(r[3], 9);
            rects.put(m, new int[]{r[0], r[1], w, h});
            int c = m == dragging ? 0xFF4F7CFF : 0x80FFFFFF;
            m_57734177(r[0] - 1, r[1] - 1, r[0] + w + 1, r[1], c);
            m_57734177(r[0] - 1, r[1] + h, r[0] + w + 1, r[1] + h + 1, c);
            m_57734177(r[0] - 1, r[1], r[0], r[1] + h, c);
            m_57734177(r[0] + w, r[1], r[0] + w + 1, r[1] + h, c);
        }
        String hint = "Drag the elements - Escape when done";
        this.f_11884601.m_27673420(hint, (this.f_05230747 - this.f_11884601.m_09235706(hint)) / 2, this.f_07021018 / 2 - 4, 0xFFFFFFFF);
    }

    @Override
    protected void m_23755539(int mouseX, int mouseY, int button) {
        // HashMap order is unspecified, so where two rectangles overlap, which one is grabbed is
        // not fixed.
        for (Map.Entry<LegacyModule, int[]> e : rects.entrySet()) {
            int[] r = e.getValue();
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                dragging = e.getKey();
                grabX = mouseX - r[0];
                grabY = mouseY - r[1];
                return;
            }
        }
    }

    @Override
    protected void m_52921597(int mouseX, int mouseY, int button, long duration) {
        if (dragging == null) return;
        int[] r = rects.get(dragging);
        // Falls back to 10x9 when the module was not drawn in the last render.
        int w = r == null ? 10 : r[2], h = r == null ? 9 : r[3];
        // Clamps the element inside the screen, e.g. width 320, w 50, cursor minus grab 300 gives
        // min(270, 300) = 270, stored as hx = 270/320 = 0.84375.
        int x = Math.max(0, Math.min(this.f_05230747 - w, mouseX - grabX));
        int y = Math.max(0, Math.min(this.f_07021018 - h, mouseY - grabY));
        dragging.hx = (float) x / this.f_05230747;
        dragging.hy = (float) y / this.f_07021018;
    }

    @Override
    protected void m_47537840(int mouseX, int mouseY, int button) {
        if (dragging != null) {
            dragging = null;
            // The drag itself only changes hx/hy in memory; persistence happens here and on
            // Escape.
            Modules.saveSoon();
        }
    }

    @Override
    protected void m_29116903(char chr, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            Modules.saveNow();
            this.f_78495264.m_52715402(parent);
            return;
        }
        super.m_29116903(chr, key);
    }
}
