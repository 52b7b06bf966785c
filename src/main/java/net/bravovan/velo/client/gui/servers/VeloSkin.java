package net.bravovan.velo.client.gui.servers;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_7842;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;

/**
 * Restyles vanilla text fields, buttons and titles so they match the rounded inputs, pills and
 * bold headers of the other redesigned screens.
 */
@Environment(EnvType.CLIENT)
public final class VeloSkin {
    /**
     * Weak keys let widgets from closed screens drop out of the set without any explicit removal.
     */
    private static final Set<class_339> SKINNED = Collections.newSetFromMap(new WeakHashMap<>());
    // Every skinned field with the position it had right after skinning; a different position
    // later means vanilla has placed it again.
    private static final Map<class_339, int[]> FIELDS = new WeakHashMap<>();

    private VeloSkin() {
    }

    /**
     * Marks the screen's buttons and titles as skinned and fits its text fields inside the Velo
     * input plate. Fields already skinned are only shifted again when they have been moved.
     */
    public static void skin(class_437 screen) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342 field) {
                int[] placed = FIELDS.get(field);
                // A field is shifted only when its position differs from the recorded one, so
                // calling this every frame never moves it twice.
                if (placed != null && (field.method_46426() != placed[0] || field.method_46427() != placed[1])) {
                    // The field was placed again since it was skinned; shift it back inside the plate.
                    field.method_46421(field.method_46426() + 7);
                    field.method_46419(field.method_46427() + 6);
                    FIELDS.put(field, new int[]{field.method_46426(), field.method_46427()});
                }
                // Size and bezel are set once; redoing them after a re-placement would shrink the
                // field by 14 and 6 each time.
                if (placed != null) {
                    continue;
                }
                // The vanilla border is turned off because paint draws the plate around the field
                // instead.
                field.method_1858(false);
                field.method_46421(field.method_46426() + 7);
                field.method_46419(field.method_46427() + 6);
                // Narrowing by 14 matches the 7 pixels of inset on each side, so the field ends
                // where the plate ends.
                field.method_25358(field.method_25368() - 14);
                // Height never goes below 8 so the text line still fits when the field starts out
                // short.
                field.method_53533(Math.max(8, field.method_25364() - 6));
                FIELDS.put(field, new int[]{field.method_46426(), field.method_46427()});
                SKINNED.add(field);
            } else if (isButton(child) || isTitle(child)) {
                SKINNED.add((class_339) child);
            }
        }
    }

    private static boolean isButton(Object widget) {
        return widget instanceof class_4264;
    }

    private static boolean isTitle(Object widget) {
        return widget instanceof class_7842;
    }

    /** Marks a single widget as Velo-styled. */
    public static void skin(class_339 widget) {
        SKINNED.add(widget);
    }

    /**
     * Paints a skinned, visible widget in the Velo style. True when the widget was fully painted;
     * text fields only get their plate and return false.
     */
    public static boolean paint(Object widget, class_332 context, int mouseX, int mouseY) {
        // Only visible widgets that were marked through skin are painted; everything else keeps
        // its vanilla look.
        if (!(widget instanceof class_339 w) || !SKINNED.contains(w) || !w.field_22764) {
            return false;
        }
        if (w instanceof class_342) {
            // Reverses the skin insets: 7 left and 6 up, with width +14 and height +6, e.g. a
            // field at 107,56 sized 186x14 gets a plate at 100,50 sized 200x20.
            int fx = w.method_46426() - 7;
            int fy = w.method_46427() - 6;
            int fw = w.method_25368() + 14;
            int fh = w.method_25364() + 6;
            boolean over = mouseX >= fx && mouseX < fx + fw && mouseY >= fy && mouseY < fy + fh;
            VeloStyle.drawInputField(context, fx, fy, fw, fh, w.method_25370(), over);
            return false; // the field still draws its own text, caret and selection
        }
        if (isTitle(w)) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            class_2561 title = MenuKit.uiBold(w.method_25369().getString());
            // The title is centred using its bold width, and 8 is taken as the line height for
            // vertical centring.
            MenuKit.text(context, textRenderer, title, w.method_46426() + (w.method_25368() - MenuKit.width(textRenderer, title)) / 2,
                    w.method_46427() + (w.method_25364() - 8) / 2, 0xFFEDE6E6);
            return true;
        }
        // Keyboard focus counts as hover so the highlight follows tab navigation, but only for
        // active widgets.
        boolean hovered = w.field_22763 && (w.method_25405(mouseX, mouseY) || w.method_25370());
        float t = MenuKit.hover(w, hovered);
        int x = w.method_46426();
        int y = w.method_46427();
        int width = w.method_25368();
        int height = w.method_25364();
        // Corner radius is half the height up to 7, so short buttons become full pills.
        float r = Math.min(height / 2f, 7f);
        int fill = !w.field_22763 ? 0x400E0E12
                : VeloAnim.lerpArgb(0x8C141418, 0xB2262630, t);
        VeloDraw.fillRounded(context, x, y, width, height, r, fill);
        VeloDraw.strokeRounded(context, x, y, width, height, r, 1f,
                !w.field_22763 ? 0x14FFFFFF
                        : VeloAnim.lerpArgb(0x26FFFFFF,
                                (MenuKit.accent() & 0xFFFFFF) | 0xCC000000, t));

        class_327 textRenderer = class_310.method_1551().field_1772;
        // 10 pixels of width are kept free so the label is trimmed before it touches the rounded
        // edges.
        class_2561 label = MenuKit.fit(textRenderer, MenuKit.ui(w.method_25369().getString()), width - 10);
        int color = !w.field_22763 ? 0xFF8E8384 : 0xFFEDE6E6;
        MenuKit.text(context, textRenderer, label, x + (width - MenuKit.width(textRenderer, label)) / 2,
                y + (height - 8) / 2, color);
        return true;
    }
}
