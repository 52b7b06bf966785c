package net.bravovan.velo.client.gui.widget;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.drawer.CrispIcons;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Shared store-card construction: the rounded body with its hover shadow, the accent
 * gradient over the preview area, the accent line above the info area, the outer ring,
 * the kicker/name/state info area, and the coin price.
 */
@Environment(EnvType.CLIENT)
public final class StoreCard {
    /** Height of the info area at the card's foot (kicker + name + caption). */
    public static final int INFO_H = 38;

    private static final int RADIUS = 7;

    private StoreCard() {
    }

    /**
     * Paints the card frame and returns the pixels it lifted toward the cursor — the
     * caller lifts its own preview by the same amount so the whole card rises as one,
     * and draws its info through {@link #info} at {@code y - lift}.
     */
    public static int frame(class_332 context, int x, int y, int w, int h, float hover, int accent) {
        // hover in 0..1 lifts the card by 0, 1 or 2 pixels, e.g. hover 0.3 rounds to a 1px lift.
        int lift = Math.round(hover * 2.0F);
        y -= lift;
        // The shadow is skipped near zero hover, where its alpha would round to almost nothing.
        if (hover > 0.01F) {
            VeloDraw.shadow(context, x, y, w, h, RADIUS, 12, 5,
                    VeloUi.withAlpha(0xFF000000, Math.round(144.0F * hover)));
        }
        VeloDraw.fillRounded(context, x, y, w, h, RADIUS, VeloStyle.glassOr(0xFF15151B, 0x14FFFFFF));
        // The gradient covers only the preview area above INFO_H, fading from the accent (alpha 28
        // to 48 with hover) to transparent.
        VeloDraw.fillRoundedGradient(context, x, y, w, h - INFO_H, RADIUS,
                VeloUi.withAlpha(accent, 28 + Math.round(20.0F * hover)), 0x00191920);
        // This is a 2px accent line centred on the preview/info boundary.
        context.method_25294(x, y + h - INFO_H - 1, x + w, y + h - INFO_H + 1,
                VeloUi.withAlpha(accent, 176));
        VeloDraw.strokeRounded(context, x, y, w, h, RADIUS,
                VeloAnim.lerpArgb(0x17FFFFFF, 0x40FFFFFF, hover));
        return lift;
    }

    /**
     * The info block: the kicker, the name, then the caption — {@code state} ("Equipped"/"Owned")
     * when non-null, else a coin and the formatted price. Drawn lifted by {@code lift}
     * so it rides with the frame.
     */
    public static void info(class_332 context, class_327 font, int x, int y, int w, int h, int lift,
            String kicker, int accent, String name, String state, int price) {
        // The text starts 6px into the info area. The same lift as frame is applied so it moves
        // with the card.
        int top = y - lift + h - INFO_H + 6;
        // The accent is forced opaque and then mixed 25% toward white, so a translucent accent
        // still gives readable text.
        int kickerColor = VeloAnim.lerpArgb(accent | 0xFF000000, 0xFFFFFFFF, 0.25F);
        MenuKit.text(context, font, MenuKit.fit(font, MenuKit.small(kicker.toUpperCase(Locale.ROOT)), w - 14),
                x + 7, top, kickerColor);
        MenuKit.text(context, font, MenuKit.fit(font, MenuKit.uiBold(name), w - 14), x + 7, top + 9,
                0xFFEDE6E6);
        // The caption row starts 21px below the kicker, under the name row at +9.
        int rowY = top + 21;
        if (state != null) {
            class_2561 chip = MenuKit.ui(state);
            // The chip is 16px wider than the text, leaving room for the dot at x + 11.5 and the
            // text at x + 16.
            int cw = font.method_27525(chip) + 16;
            VeloDraw.fillRounded(context, x + 6, rowY - 2, cw, 11, 5, 0x263DDC97);
            VeloDraw.fillCircle(context, x + 11.5F, rowY + 3.5F, 1.8F, 0xFF3DDC97);
            MenuKit.text(context, font, chip, x + 16, rowY, 0xFF3DDC97);
        } else {
            coin(context, x + 11.0F, rowY + 3.5F, 3.6F);
            // The %,d format with Locale.ROOT always groups with commas, e.g. 12500 prints as
            // "12,500".
            MenuKit.text(context, font, MenuKit.uiBold(String.format(Locale.ROOT, "%,d", price)),
                    x + 17, rowY, 0xFFFFD56A);
        }
    }

    private static final class_2960 COIN = class_2960.method_60655("velo-client",
            "textures/icon/velo_coin.png");

    /** The coin price glyph: the coin sprite (HiDPI-crisp; flat-circle fallback). */
    public static void coin(class_332 context, float cx, float cy, float r) {
        // The sprite is requested at the physical pixel size and never below 6. For example, r =
        // 3.6 at GUI scale 3 gives round(21.6) = 22.
        int px = Math.max(6, Math.round(2.0F * r * ClientCompat.guiScale()));
        class_2960 crisp = CrispIcons.get(COIN, px);
        if (crisp == null) {
            VeloDraw.fillCircle(context, cx, cy, r, 0xFFC9861A);
            VeloDraw.fillCircle(context, cx, cy, r - 0.9F, 0xFFFFD56A);
            return;
        }
        // Drawing is capped at 128 texels, and the scale below maps whatever is drawn back onto
        // the 2r GUI square.
        int drawn = Math.min(px, 128);
        context.method_51448().pushMatrix();
        context.method_51448().translate(cx - r, cy - r);
        context.method_51448().scale(2.0F * r / drawn, 2.0F * r / drawn);
        context.method_25290(class_10799.field_56883, crisp, 0, 0, 0.0F, 0.0F, drawn, drawn, drawn, drawn);
        context.method_51448().popMatrix();
    }
}
