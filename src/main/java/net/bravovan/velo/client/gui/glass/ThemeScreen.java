/*
 * Draws a theme panel with accent swatches, three percentage sliders and a reset button, recording
 * each clickable area as it draws. Every render clears and refills the hit and slider lists, so
 * clicks are tested against the layout of the last drawn frame. A mouse press either starts a
 * slider drag or runs the first matching hit action. Drag events move the held slider, and release
 * ends the drag. Values are read from and written to GlassPrefs, whose setters save after each
 * change.
 */
package net.bravovan.velo.client.gui.glass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** Customization panel: accent colour, glass darkness, blur intensity and
 *  corner radius, all stored in {@link GlassPrefs}. */
@Environment(EnvType.CLIENT)
public final class ThemeScreen extends VeloWindow {
    /**
     * Clickable rectangle with its action; bounds include the left and top edges but exclude the
     * right and bottom ones.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Track geometry: left x, top y and width, plus the setter that receives 0-100.
     */
    @Environment(EnvType.CLIENT)
    private record Slider(int x, int y, int w, IntConsumer set) {}

    private final List<Hit> hits = new ArrayList<>();
    private final List<Slider> sliders = new ArrayList<>();
    /**
     * Survives across frames while the list is rebuilt, so render recognises the held slider by
     * its track y rather than by object identity.
     */
    private Slider dragging;

    public ThemeScreen(class_437 parent) {
        super(class_2561.method_43470("Theme"), 380, 372);
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Emptied before drawing so targets from an earlier frame's layout cannot be hit.
        hits.clear();
        sliders.clear();
        int x = contentX();
        int y = contentY() + 2;
        int w = contentWidth();

        section(context, "Accent colour", GlassPrefs.accentName(), x, y);
        y += 16;
        VeloDraw.fillRounded(context, x, y, w, 40, 12, 0x14FFFFFF);
        int accent = GlassPrefs.accent();
        // One extra cell after the presets for the custom colour; with w = 340, spacing = (340 -
        // 24) / 11 ≈ 28.7 px and the first centre sits at x + 26.
        int cells = GlassPrefs.SWATCHES.length + 1;
        float spacing = (w - 24f) / cells;
        boolean presetSelected = false;
        for (int i = 0; i < cells; i++) {
            int sx = Math.round(x + 12 + spacing * i + spacing / 2f);
            int sy = y + 20;
            boolean custom = i == GlassPrefs.SWATCHES.length;
            int color = custom ? accent : GlassPrefs.SWATCHES[i];
            // The custom cell comes last, so presetSelected is final when it is reached: an accent
            // equal to the Blue swatch selects Blue, while a picked colour matching no swatch
            // selects the custom cell.
            boolean selected = custom ? !presetSelected : color == accent;
            presetSelected |= !custom && selected;
            boolean hover = MenuKit.inside(mouseX, mouseY, sx - 11, sy - 11, 22, 22);
            if (selected || hover) {
                VeloDraw.fillCircle(context, sx, sy, 11f, selected ? 0xFFFFFFFF : 0x66FFFFFF);
                VeloDraw.fillCircle(context, sx, sy, 9.5f, 0xFF1A1A1E);
            }
            if (custom && !selected) {
                VeloDraw.fillCircle(context, sx, sy, 8f, 0x26FFFFFF);
                var plus = MenuKit.uiBold("+");
                MenuKit.text(context, field_22793, plus, sx - MenuKit.width(field_22793, plus) / 2,
                        sy - 4, 0xFFFFFFFF);
            } else {
                VeloDraw.fillCircle(context, sx, sy, selected || hover ? 7.5f : 8.5f, color | 0xFF000000);
            }
            if (custom) {
                // Opens the colour picker seeded with the current accent; the picker reports back
                // through setAccent.
                hits.add(new Hit(sx - 11, sy - 11, 22, 22, () -> field_22787.method_1507(
                        new VeloColorPickerScreen(this, "Accent colour", GlassPrefs.accent(), false,
                                GlassPrefs::setAccent))));
            } else {
                hits.add(new Hit(sx - 11, sy - 11, 22, 22, () -> GlassPrefs.setAccent(color)));
            }
        }
        // Skips the 40 px swatch card plus a 12 px gap.
        y += 52;

        y = slider(context, "Glass", "Clear", "Dark", GlassPrefs::glass,
                GlassPrefs::setGlass, x, y, w, mouseX, mouseY);
        y = slider(context, "Blur", "Off", "Strong", GlassPrefs::blur,
                GlassPrefs::setBlur, x, y, w, mouseX, mouseY);
        y = slider(context, "Corners", "Square", "Round", GlassPrefs::corners,
                GlassPrefs::setCorners, x, y, w, mouseX, mouseY);

        var reset = MenuKit.uiBold("Reset to default");
        int rw = MenuKit.width(field_22793, reset) + 28;
        // Anchored to the content bottom, independent of how far the sliders reach.
        int ry = contentBottom() - 22;
        boolean hover = MenuKit.inside(mouseX, mouseY, x, ry, rw, 22);
        VeloDraw.fillRounded(context, x, ry, rw, 22, 11, hover ? 0x2EFFFFFF : 0x16FFFFFF);
        MenuKit.text(context, field_22793, reset, x + 14, ry + 8, 0xFFFFFFFF);
        hits.add(new Hit(x, ry, rw, 22, GlassPrefs::reset));
    }

    private void section(class_332 context, String title, String value, int x, int y) {
        MenuKit.text(context, field_22793, MenuKit.uiBold(title), x + 2, y, 0xFFFFFFFF);
        if (value != null) {
            var v = MenuKit.ui(value);
            MenuKit.text(context, field_22793, v,
                    contentX() + contentWidth() - 2 - MenuKit.width(field_22793, v), y, 0xFF8E8384);
        }
    }

    /**
     * Each slider takes 66 px: a 16 px header, then the 40 px card and a 10 px gap; the returned y
     * is where the next section starts.
     */
    private int slider(class_332 context, String title, String low, String high,
                       IntSupplier get, IntConsumer set, int x, int y, int w, int mouseX, int mouseY) {
        int value = get.getAsInt();
        section(context, title, value + " %", x, y);
        y += 16;
        VeloDraw.fillRounded(context, x, y, w, 40, 12, 0x14FFFFFF);
        int tx = x + 14;
        int tw = w - 28;
        int ty = y + 13;
        VeloDraw.fillRounded(context, tx, ty, tw, 4, 2, 0x24FFFFFF);
        // The fill is at least 4 px wide so the rounded end still shows at 0 %; with tw = 312 and
        // value 55 it is round(171.6) = 172.
        VeloDraw.fillRounded(context, tx, ty, Math.max(4, Math.round(tw * value / 100f)),
                4, 2, MenuKit.accent());
        // The knob grows while hovered or dragged.
        float knobX = tx + tw * value / 100f;
        // && binds tighter than ||, so the knob is enlarged either while this slider is dragged or
        // while the mouse is over its band.
        boolean over = dragging != null && dragging.y() == ty
                || MenuKit.inside(mouseX, mouseY, tx - 6, ty - 8, tw + 12, 20);
        VeloDraw.fillCircle(context, knobX, ty + 2.6f, over ? 7f : 6f, 0x55000000);
        VeloDraw.fillCircle(context, knobX, ty + 2f, over ? 6.5f : 5.5f, 0xFFFFFFFF);
        MenuKit.text(context, field_22793, MenuKit.small(low.toUpperCase(Locale.ROOT)),
                tx, y + 26, 0xFF8E8384);
        var hi = MenuKit.small(high.toUpperCase(Locale.ROOT));
        MenuKit.text(context, field_22793, hi, tx + tw - MenuKit.width(field_22793, hi), y + 26, 0xFF8E8384);
        sliders.add(new Slider(tx, ty, tw, set));
        return y + 50;
    }

    private void slide(Slider s, double mouseX) {
        // Maps the pointer to a fraction of the track, clamped so dragging past either end gives
        // exactly 0 or 100; 156 px into a 312 px track gives 50.
        double t = Math.max(0, Math.min(1, (mouseX - s.x()) / s.w()));
        s.set().accept((int) Math.round(t * 100));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Sliders are tested before hits, so a press on a track always starts a drag; the band
        // extends 6 px past each end, 9 px above and 13 px below the track top.
        for (Slider s : sliders) {
            // Vertical grab band generous enough to hit the 4 px track.
            if (click.comp_4798() >= s.x() - 6 && click.comp_4798() <= s.x() + s.w() + 6
                    && click.comp_4799() >= s.y() - 9 && click.comp_4799() <= s.y() + 13) {
                dragging = s;
                slide(s, click.comp_4798());
                return true;
            }
        }
        // The first matching target runs and consumes the click; the rest are not checked.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // While a drag is held, every move updates the value from the pointer x, even outside the
        // grab band.
        if (dragging != null) {
            slide(dragging, click.comp_4798());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Release is consumed only when it ends a drag; otherwise the window handles it.
        if (dragging != null) {
            dragging = null;
            return true;
        }
        return super.method_25406(click);
    }
}
