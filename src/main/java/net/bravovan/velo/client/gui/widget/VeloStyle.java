package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.title.ScreenLook;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * Colour tokens and small drawing rules of the menu style. The "glass" menu style (a
 * {@link ScreenLook} menu setting) swaps solid panels for translucent ones.
 */
@Environment(EnvType.CLIENT)
public final class VeloStyle {

    private VeloStyle() {
    }

    /** Whether the glass menu style is on. */
    public static boolean glass() {
        // The constant comes first, so a null style counts as not glass.
        return "glass".equals(ScreenLook.menu().style);
    }

    /** {@code glass} under the glass style, {@code solid} otherwise. */
    public static int glassOr(int solid, int glass) {
        return glass() ? glass : solid;
    }

    public static int text() {
        return ThemeManager.active().text();
    }

    public static int textMuted() {
        return MenuKit.TEXT_2;
    }

    public static int textFaint() {
        return MenuKit.TEXT_3;
    }

    public static int accent() {
        return MenuKit.accent();
    }

    public static int onAccent() {
        return MenuKit.onAccent();
    }

    /** Fill of a card or tile. */
    public static int card() {
        return glassOr(0xFF16161C, 0x14FFFFFF);
    }

    /** Hairline border around cards and fields. */
    public static int border() {
        return glassOr(MenuKit.HAIRLINE, 0x26FFFFFF);
    }

    /** The backdrop of a text field: an accent outline while focused, brighter while hovered. */
    public static void drawInputField(class_332 context, int x, int y, int w, int h, boolean focused, boolean hovered) {
        // Focus and hover share the brighter fill.
        int fill = hovered || focused ? glassOr(0xFF1C1C23, 0x24FFFFFF) : glassOr(0xFF16161C, 0x18FFFFFF);
        VeloDraw.fillRounded(context, x, y, w, h, 6, fill);
        // Focus wins over hover, and hover over the plain border.
        VeloDraw.strokeRounded(context, x, y, w, h, 6,
                focused ? VeloUi.withAlpha(accent(), 0xC0) : hovered ? 0x33FFFFFF : border());
    }

    /** Seconds since the previous frame, at most a tenth of a second (so a long pause doesn't jump). */
    public static float frameDelta(long prevNanos, long now) {
        // A negative gap between frames gives 0.
        return Math.max(0.0F, Math.min(0.1F, (now - prevNanos) / 1.0E9F));
    }

    /** Scales what follows around (cx, cy) until {@link #popScale}. */
    public static void pushScale(class_332 context, float cx, float cy, float scale) {
        // Translate, scale, then translate back scales around (cx, cy). Each call must be paired
        // with popScale.
        context.method_51448().pushMatrix();
        context.method_51448().translate(cx, cy);
        context.method_51448().scale(scale, scale);
        context.method_51448().translate(-cx, -cy);
    }

    public static void popScale(class_332 context) {
        context.method_51448().popMatrix();
    }

    /** The press "dip" of a button pressed at {@code pressedAt} (nanoTime; 0 = never): 0.94 back to 1 over 180 ms. */
    public static float pressScale(long pressedAt) {
        if (pressedAt == 0L) return 1.0F;
        // t runs from 0 to 1 over 180 ms.
        float t = (System.nanoTime() - pressedAt) / 180_000_000.0F;
        // A press time in the future counts as no dip.
        if (t >= 1.0F || t < 0.0F) return 1.0F;
        // Ease-out: halfway through, 0.94 + 0.06*0.75 = 0.985.
        return 0.94F + 0.06F * (1.0F - (1.0F - t) * (1.0F - t));
    }
}
