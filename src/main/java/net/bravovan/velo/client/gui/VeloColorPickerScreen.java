/*
 * Edits a colour held as hue, saturation and brightness floats, seeded from the given ARGB value
 * and turned back into ARGB by color(). The render draws a saturation/brightness field for the
 * current hue, a vertical hue strip, a preview with its hex code and a grid of GlassPrefs
 * swatches. A press on the field or strip starts a drag that pick keeps updating until release,
 * and a swatch click copies that swatch's HSB. Done reads the colour, returns to the parent screen
 * and then hands the colour to the callback.
 */
package net.bravovan.velo.client.gui;

import java.awt.Color;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * Picks a colour: a saturation/brightness field, a hue strip and quick swatches. Done goes back
 * to the screen that asked and hands it the colour; Cancel (or Escape) goes back unchanged.
 */
@Environment(EnvType.CLIENT)
public final class VeloColorPickerScreen extends VeloWindow {

    /**
     * Side of the square field in pixels and also the strip's height, so both map 0..1 over 120
     * px.
     */
    private static final int FIELD = 120;
    private static final int STRIP = 14;

    private final IntConsumer onPick;
    /**
     * Alpha byte put on the result: the caller's own when withAlpha is set, else fully opaque.
     */
    private final int alpha;
    private float hue;
    private float sat;
    private float bri;
    /** What a drag is moving: 0 nothing, 1 the field, 2 the hue strip. */
    private int dragging;

    /** {@code withAlpha} keeps the given colour's alpha in the result (no alpha control is shown). */
    public VeloColorPickerScreen(class_437 parent, String title, int argb, boolean withAlpha, IntConsumer onPick) {
        super(class_2561.method_43470(title), 320, 250);
        this.onPick = onPick;
        // The unsigned shift keeps alpha in 0..255: 0x80112233 gives 0x80, where a signed shift
        // would give a negative number.
        this.alpha = withAlpha ? argb >>> 24 : 0xFF;
        // Only the 24 colour bits feed the three floats; alpha is handled separately.
        float[] hsb = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
        hue = hsb[0];
        sat = hsb[1];
        bri = hsb[2];
        returnTo(parent);
    }

    /** The colour picked so far. */
    public int color() {
        // HSBtoRGB sets alpha to 0xFF, so that byte is masked off and replaced by the kept alpha.
        return (alpha << 24) | (Color.HSBtoRGB(hue, sat, bri) & 0x00FFFFFF);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        int half = (contentWidth() - 8) / 2;
        int y = contentBottom() - 20;
        method_37063(new VeloButton(contentX(), y, half, 20, class_2561.method_43470("Cancel"), b -> requestClose()));
        method_37063(new VeloButton(contentX() + half + 8, y, half, 20, class_2561.method_43470("Done"), b -> {
            // The colour is read before switching screens, and the callback runs afterwards, so
            // the parent is current again when it receives the value.
            int picked = color();
            field_22787.method_1507(returnScreen());
            onPick.accept(picked);
        }).primary());
    }

    private int fieldX() {
        return contentX();
    }

    private int stripX() {
        return fieldX() + FIELD + 10;
    }

    private int swatchX() {
        return stripX() + STRIP + 14;
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        int y = contentY();
        // The field: white to the hue across, black downwards.
        for (int i = 0; i < FIELD; i += 4) {
            // Columns 4 px wide step saturation from 0 at the left towards 1 at the right, and
            // each fades from the full-bright colour down to black.
            int top = 0xFF000000 | Color.HSBtoRGB(hue, i / (float) FIELD, 1.0F);
            VeloDraw.fillGradient(context, fieldX() + i, y, 4, FIELD, top, 0xFF000000);
        }
        VeloDraw.strokeRect(context, fieldX(), y, FIELD, FIELD, 0x40FFFFFF);
        // The ring sits at x = sat * FIELD and y = (1 - bri) * FIELD: sat 0.5 and bri 0.25 put it
        // 60 px right and 90 px down.
        VeloDraw.strokeArc(context, fieldX() + sat * FIELD, y + (1 - bri) * FIELD, 4, 1.5F, 0, 360, 0xFFFFFFFF);
        for (int i = 0; i < FIELD; i += 4) {
            // Each 4 px band blends the hue at its top into the hue at its bottom, covering 0..1
            // down the strip.
            VeloDraw.fillGradient(context, stripX(), y + i, STRIP, 4,
                    0xFF000000 | Color.HSBtoRGB(i / (float) FIELD, 1, 1), 0xFF000000 | Color.HSBtoRGB((i + 4) / (float) FIELD, 1, 1));
        }
        // A 2 px white line at the current hue's height, one pixel wider than the strip on each
        // side.
        context.method_25294(stripX() - 1, y + Math.round(hue * FIELD) - 1, stripX() + STRIP + 1, y + Math.round(hue * FIELD) + 1, 0xFFFFFFFF);

        // Preview, hex code and the accent swatches.
        int sx = swatchX();
        VeloDraw.fillRounded(context, sx, y, 48, 28, 6, color() | 0xFF000000);
        VeloDraw.strokeRounded(context, sx, y, 48, 28, 6, 0x40FFFFFF);
        context.method_25303(field_22793, String.format(Locale.ROOT, "#%06X", color() & 0xFFFFFF), sx, y + 34, VeloUi.muted());
        for (int i = 0; i < GlassPrefs.SWATCHES.length; i++) {
            // Five swatches per row, 18 px apart: swatch 7 falls in column 2 of row 1, at sx + 44,
            // y + 78.
            int cx = sx + 8 + (i % 5) * 18;
            int cy = y + 60 + (i / 5) * 18;
            VeloDraw.fillCircle(context, cx, cy, 7, GlassPrefs.SWATCHES[i]);
        }
    }

    /** Moves the part under (or being dragged from) the mouse; false when the mouse is on neither. */
    private boolean pick(double mx, double my, boolean start) {
        int y = contentY();
        if (start) {
            // Only a press chooses the target; later drag calls keep it even when the mouse leaves
            // the area, because values are clamped below.
            dragging = VeloUi.inside(mx, my, fieldX(), y, FIELD, FIELD) ? 1
                    : VeloUi.inside(mx, my, stripX(), y, STRIP, FIELD) ? 2 : 0;
        }
        if (dragging == 1) {
            // Clamped to 0..1 so a drag past the edge pins at the edge; brightness is inverted
            // because y grows downward.
            sat = (float) Math.max(0, Math.min(1, (mx - fieldX()) / FIELD));
            bri = 1.0F - (float) Math.max(0, Math.min(1, (my - y) / FIELD));
        } else if (dragging == 2) {
            // The top of the strip is hue 0, and 60 px down gives 0.5; the value is capped at
            // 0.999 at the bottom.
            hue = (float) Math.max(0, Math.min(0.999, (my - y) / FIELD));
        }
        return dragging != 0;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (pick(click.comp_4798(), click.comp_4799(), true)) return true;
        for (int i = 0; i < GlassPrefs.SWATCHES.length; i++) {
            // Uses the same grid maths as the render, so the 16 px hit square is centred on each
            // drawn circle of radius 7.
            int cx = swatchX() + 8 + (i % 5) * 18;
            int cy = contentY() + 60 + (i / 5) * 18;
            if (VeloUi.inside(click.comp_4798(), click.comp_4799(), cx - 8, cy - 8, 16, 16)) {
                int c = GlassPrefs.SWATCHES[i];
                float[] hsb = Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null);
                hue = hsb[0];
                sat = hsb[1];
                bri = hsb[2];
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // Only a drag that began on the field or the strip is handled here; other drags go to the
        // window.
        if (dragging != 0) return pick(click.comp_4798(), click.comp_4799(), false);
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // A release always ends the drag and is then passed on.
        dragging = 0;
        return super.method_25406(click);
    }
}
