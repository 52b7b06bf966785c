/*
 * A colour-choice grid under a one-line label. Cell 0 keeps the wearable's own colours, one cell
 * follows per WearTint preset, and the last cell opens a full colour picker. The value lives
 * outside the widget: getter reads the stored code on every click and frame, setter writes the new
 * one, both encoded through WearTint. One index-to-position mapping serves both hit testing and
 * drawing. heightFor derives the height from the width alone, and the constructor relies on it.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.wear.WearTint;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.util.ClientCompat;

/** The wearable-schematic colour picker: the presets, "Its own colours" (keep baked colours)
 *  and a custom picker — always visible, one click per choice. Each cell costs 18 × 18 px. */
@Environment(EnvType.CLIENT)
public final class VeloColorSwatches extends class_339 {
    /**
     * Cell side, gap and label strip height in pixels; one row or column step is SIZE+GAP = 18.
     */
    private static final int SIZE = 14, GAP = 4, LABEL = 12;

    /**
     * The first cell stores code 0. A negative result from WearTint.rgb is read as own colours.
     */
    private final IntSupplier getter;     // live settings value, decoded with WearTint.rgb
    private final IntConsumer setter;

    public VeloColorSwatches(int x, int y, int width, IntSupplier getter, IntConsumer setter) {
        super(x, y, width, heightFor(width), class_2561.method_43470("Colour"));
        this.getter = getter;
        this.setter = setter;
    }

    private static int cells() { return WearTint.PRESETS.length + 2; }  // own colours · presets · custom
    /**
     * Counts 18 px steps, adding back the gap the last cell doesn't need; e.g. width 130 gives
     * 134/18 = 7. It is never below 1, so the divisions that use it can't divide by zero.
     */
    private static int perRow(int width) { return Math.max(1, (width + GAP) / (SIZE + GAP)); }

    public static int heightFor(int width) {
        // Ceiling division gives the row count, and the last row's trailing gap is dropped. E.g.
        // 10 cells at width 130: 2 rows, 12 + 2·18 − 4 = 44 px.
        int rows = (cells() + perRow(width) - 1) / perRow(width);
        return LABEL + rows * (SIZE + GAP) - GAP;
    }

    /**
     * Cells fill rows left to right, starting just under the label.
     */
    private int cellX(int i) { return method_46426() + (i % perRow(method_25368())) * (SIZE + GAP); }
    private int cellY(int i) { return method_46427() + LABEL + (i / perRow(method_25368())) * (SIZE + GAP); }

    /**
     * Returns the index of the cell under the point, or -1 in a gap or outside. Right and bottom
     * edges are exclusive.
     */
    private int cellAt(double mx, double my) {
        for (int i = 0; i < cells(); i++) {
            if (mx >= cellX(i) && mx < cellX(i) + SIZE && my >= cellY(i) && my < cellY(i) + SIZE) return i;
        }
        return -1;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // A click in a gap yields -1, matches no branch and changes nothing.
        int i = cellAt(click.comp_4798(), click.comp_4799());
        if (i == 0) {
            setter.accept(0);                                   // own colours
        } else if (i > 0 && i <= WearTint.PRESETS.length) {
            // Preset cells are shifted by one because index 0 is own colours.
            setter.accept(WearTint.ofRgb(WearTint.PRESETS[i - 1]));
        } else if (i == cells() - 1) {
            class_310 mc = class_310.method_1551();
            int current = WearTint.rgb(getter.getAsInt());
            // The picker opens over the current screen, seeded with the stored colour made opaque,
            // or white when own colours is chosen. The result is written back only through the
            // callback.
            mc.method_1507(new VeloColorPickerScreen(
                    ClientCompat.currentScreen(),
                    "Colour", 0xFF000000 | (current < 0 ? 0xFFFFFF : current), false, rgb -> setter.accept(WearTint.ofRgb(rgb))));
        }
    }

    @Override
    protected void method_48579(class_332 c, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        int code = getter.getAsInt();
        int current = WearTint.rgb(code);
        int hovered = method_49606() ? cellAt(mouseX, mouseY) : -1;
        // The label names what the *hovered* choice (or the current one) will paint.
        String name = hovered == 0 ? "Its own colours"
                : hovered > 0 && hovered <= WearTint.PRESETS.length ? WearTint.PRESET_NAMES[hovered - 1]
                : hovered == cells() - 1 ? "Pick any colour..."
                : current < 0 ? "Its own colours" : String.format(Locale.ROOT, "#%06X", current);
        c.method_25303(tr, "Colour", method_46426(), method_46427(), VeloStyle.textMuted());
        c.method_25303(tr, name, method_46426() + method_25368() - tr.method_1727(name),
                method_46427(), VeloStyle.text());
        // custom starts true for any explicit colour and is cleared if a preset matches it.
        // Presets are drawn before the custom cell, so exactly one cell ends up selected.
        boolean custom = current >= 0;
        for (int i = 0; i < cells(); i++) {
            int x = cellX(i), y = cellY(i);
            boolean selected;
            if (i == 0) {
                selected = current < 0;
                // The own-colours icon is a dark tile with a grey inset whose lower half is
                // lighter.
                VeloDraw.fillRounded(c, x, y, SIZE, SIZE, 4, 0xFF2A2A30);
                VeloDraw.fillRounded(c, x + 3, y + 3, SIZE - 6, SIZE - 6, 2, 0xFF8C8C94);
                c.method_25294(x + 3, y + SIZE / 2, x + SIZE - 3, y + SIZE - 3, 0xFFD9D9DE);
            } else if (i <= WearTint.PRESETS.length) {
                int rgb = WearTint.PRESETS[i - 1];
                selected = custom && current == rgb;
                custom &= !selected;
                VeloDraw.fillRounded(c, x, y, SIZE, SIZE, 4, 0xFF000000 | rgb);
            } else {
                selected = custom;
                VeloDraw.fillRounded(c, x, y, SIZE, SIZE, 4, custom ? 0xFF000000 | current : 0xFF2A2A30);
                // The plus turns dark when the custom colour's low (blue) byte is above 160;
                // otherwise it stays white.
                int plus = custom ? ((WearTint.rgb(code) & 0xFF) > 160 ? 0xFF101014 : 0xFFFFFFFF) : 0xFFFFFFFF;
                c.method_25294(x + 4, y + SIZE / 2 - 1, x + SIZE - 4, y + SIZE / 2 + 1, plus);
                c.method_25294(x + SIZE / 2 - 1, y + 4, x + SIZE / 2 + 1, y + SIZE - 4, plus);
            }
            // The ring sits 2 px outside the cell, inside the 4 px gap: solid white when selected,
            // half-transparent white on hover.
            if (selected || i == hovered) {
                VeloDraw.strokeRounded(c, x - 2, y - 2, SIZE + 4, SIZE + 4, 5,
                        selected ? 0xFFFFFFFF : 0x80FFFFFF);
            }
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
