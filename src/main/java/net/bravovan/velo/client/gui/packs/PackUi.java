package net.bravovan.velo.client.gui.packs;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;

/**
 * Shared drawing primitives for the pack editor screens: flat controls with
 * eased hover fills and icon glyphs.
 */
@Environment(EnvType.CLIENT)
public final class PackUi {
    private PackUi() {}

    /**
     * Keys are never removed unless forget is called, so every distinct key used stays in this
     * map.
     */
    private static final Map<Object, Float> HOVER = new HashMap<>();
    private static long lastFrame;
    private static float frameDt = 1 / 60f;

    /** Updates the frame delta used for hover easing; call once per render frame. */
    public static void frame() {
        long now = System.nanoTime();
        // The first frame assumes 60 fps, and a gap is capped at 0.1 s so the easing does not jump
        // after a stall.
        frameDt = lastFrame == 0 ? 1 / 60f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
    }

    /** Eased hover 0..1 for a control key; call during render. */
    public static float hover(Object key, boolean hovered) {
        float h = HOVER.getOrDefault(key, 0f);
        h = VeloAnim.step(h, hovered ? 1f : 0f, frameDt);
        HOVER.put(key, h);
        return h;
    }

    /** Drops stored hover state for a key. */
    public static void forget(Object key) {
        HOVER.remove(key);
    }

    /** Draws a square icon-only control with a glyph, eased hover. */
    public static VeloUi.Hit iconButton(class_332 context, int x, int y, int size,
            String glyph, boolean active, int mouseX, int mouseY, Runnable action) {
        boolean hovered = VeloUi.inside(mouseX, mouseY, x, y, size, size);
        // The key uses position and glyph, so a button that moves gets new hover state and starts
        // again from zero.
        float h = hover("icon:" + x + ":" + y + ":" + glyph, hovered);
        int fill = active ? VeloStyle.accent() : VeloAnim.lerpArgb(0x0DFFFFFF, 0x24FFFFFF, h);
        VeloDraw.fillRounded(context, x, y, size, size, 5, fill);
        if (!active) VeloDraw.strokeRounded(context, x, y, size, size, 5,
                VeloAnim.lerpArgb(0x14FFFFFF, 0x30FFFFFF, h));
        int color = active ? VeloStyle.onAccent() : VeloAnim.lerpArgb(0xFFB4B4BE, 0xFFFFFFFF, h);
        glyph(context, glyph, x + size / 2f, y + size / 2f, size * 0.6f, color);
        return new VeloUi.Hit(x, y, size, size, action);
    }

    /** Draws a text button; a disabled one is drawn greyed and does nothing. */
    public static VeloUi.Hit button(class_332 context, int x, int y, int w, int h,
            String label, int tone, boolean enabled, int mouseX, int mouseY, Runnable action) {
        if (!enabled) {
            // The corner radius is at most half the height, which keeps short buttons from being
            // over-rounded.
            VeloDraw.fillRounded(context, x, y, w, h, Math.min(h / 2, 6), 0x08FFFFFF);
            class_327 renderer = class_310.method_1551().field_1772;
            class_2561 shown = MenuKit.fit(renderer, MenuKit.ui(label), w - 8);
            MenuKit.text(context, renderer, shown,
                    x + (w - renderer.method_27525(shown)) / 2, y + (h - 8) / 2, 0xFF5E5E68);
            // A zero-sized hit area with an empty action means a disabled button can never be
            // clicked.
            return new VeloUi.Hit(x, y, 0, 0, () -> {
            });
        }
        return VeloUi.pill(context, x, y, w, h, label, tone, mouseX, mouseY, action);
    }

    /** A small tinted label badge; returns the drawn width. */
    public static int badge(class_332 context, int x, int y, String label, int color) {
        class_327 renderer = class_310.method_1551().field_1772;
        class_2561 text = MenuKit.small(label);
        int w = renderer.method_27525(text) + 8;
        VeloDraw.fillRounded(context, x, y, w, 10, 3, VeloUi.withAlpha(color, 56));
        MenuKit.text(context, renderer, text, x + 4, y + 2, color);
        return w;
    }

    /** Draws a line of UI text. */
    public static void label(class_332 context, String text, int x, int y, int color) {
        class_327 renderer = class_310.method_1551().field_1772;
        MenuKit.text(context, renderer, MenuKit.ui(text), x, y, color);
    }

    /** A quiet upper-case section heading. */
    public static void heading(class_332 context, String text, int x, int y) {
        class_327 renderer = class_310.method_1551().field_1772;
        MenuKit.text(context, renderer, MenuKit.small(text.toUpperCase(Locale.ROOT)), x, y, 0xFF8E8384);
    }

    /** A dark tooltip next to the cursor, clamped to the screen; the first line is brighter. */
    public static void tooltip(class_332 context, List<String> lines,
            int mouseX, int mouseY, int screenW, int screenH) {
        if (lines.isEmpty()) return;
        class_327 renderer = class_310.method_1551().field_1772;
        int w = 0;
        // w is the widest line plus 12, which is 6 px of padding on each side.
        for (String line : lines) w = Math.max(w, renderer.method_1727(line));
        w += 12;
        // Each line takes 10 px plus 8 px of padding; for example, three lines give a height of
        // 38.
        int h = lines.size() * 10 + 8;
        // The box sits below and right of the cursor and moves left or up only when it would run
        // past the screen edge less a 4 px margin.
        int x = Math.min(mouseX + 10, screenW - w - 4);
        int y = Math.min(mouseY + 12, screenH - h - 4);
        VeloDraw.shadow(context, x, y, w, h, 6, 8, 3, 0x80000000);
        VeloDraw.fillRounded(context, x, y, w, h, 6, 0xF2141419);
        VeloDraw.strokeRounded(context, x, y, w, h, 6, 0x24FFFFFF);
        int ty = y + 5;
        boolean first = true;
        for (String line : lines) {
            context.method_25303(renderer, line, x + 6, ty, first ? 0xFFEDE6E6 : 0xFFB3A8A9);
            first = false;
            ty += 10;
        }
    }

    /**
     * Draws a labelled value slider identified by {@code id}. Pressing the
     * track creates a {@link SliderDrag} for it, applies the value under the
     * cursor and hands the drag to {@code onPress}.
     */
    public static VeloUi.Hit slider(class_332 context, String id, int x, int y, int w,
            String label, String value, double v, double min, double max,
            int mouseX, int mouseY, SliderDrag active, DoubleConsumer set,
            Consumer<SliderDrag> onPress) {
        class_327 renderer = class_310.method_1551().field_1772;
        MenuKit.text(context, renderer, MenuKit.ui(label), x, y, 0xFFB3A8A9);
        class_2561 valueText = MenuKit.ui(value);
        MenuKit.text(context, renderer, valueText, x + w - renderer.method_27525(valueText), y, 0xFFEDE6E6);
        int trackY = y + 12;
        boolean hovered = VeloUi.inside(mouseX, mouseY, x, trackY - 3, w, 10);
        // While a drag is active the slider stays highlighted even after the cursor leaves the
        // track.
        boolean dragging = active != null && id.equals(active.id);
        float h = hover("slider:" + id, hovered || dragging);
        // A value outside the range is clamped for drawing; min equal to max gives NaN here.
        float t = (float) Math.max(0, Math.min(1, (v - min) / (max - min)));
        VeloDraw.fillRounded(context, x, trackY, w, 4, 2, 0x22FFFFFF);
        // The filled part is at least 4 px wide, so a value at min still shows a rounded stub.
        VeloDraw.fillRounded(context, x, trackY, Math.max(4, Math.round(w * t)), 4, 2, VeloStyle.accent());
        float knob = 4f + h * 1.5f;
        VeloDraw.fillCircle(context, x + w * t, trackY + 2f, knob, 0xFFFFFFFF);
        // The hit area is 12 px tall, a little larger than the 10 px hover band, so a press near
        // the thin track still counts.
        return new VeloUi.Hit(x, trackY - 4, w, 12, () -> {
            SliderDrag drag = new SliderDrag();
            drag.id = id;
            drag.x = x;
            drag.w = w;
            drag.min = min;
            drag.max = max;
            drag.set = set;
            // The value under the cursor is applied at once, so a press without movement still
            // sets the value.
            drag.update(mouseX);
            onPress.accept(drag);
        });
    }

    /** A slider drag in progress: maps a cursor x onto the slider's range. */
    @Environment(EnvType.CLIENT)
    public static final class SliderDrag {
        public String id;
        public int x, w;
        public double min, max;
        public DoubleConsumer set;

        public void update(double mouseX) {
            // Max(1, w) stops a division by zero on a zero-width slider. For example, x=100,
            // w=200, mouseX=150 gives t=0.25.
            double t = Math.max(0, Math.min(1, (mouseX - x) / Math.max(1, w)));
            set.accept(min + (max - min) * t);
        }
    }

    /**
     * Draws an icon glyph centered at (cx, cy), sized {@code s} px, tinted
     * {@code c}, from the bundled 64px icon textures.
     */
    public static void glyph(class_332 context, String name, float cx, float cy, float s, int c) {
        // Glyphs are at least 4 px; the full 64x64 texture is scaled down to the requested size.
        int size = Math.max(4, Math.round(s));
        int x = Math.round(cx - size / 2f);
        int y = Math.round(cy - size / 2f);
        context.method_25293(class_10799.field_56883,
                class_2960.method_60655("velo-client",
                        "textures/icon/packs/" + name + ".png"),
                x, y, 0.0F, 0.0F, size, size, 64, 64, 64, 64, c);
    }
}
