package net.bravovan.velo.client.gui.servers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.LookPicture;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.title.ScreenLook;
import net.bravovan.velo.client.gui.title.TitleScreenTheme;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * Appearance for list screens, driven by the lists section of {@link ScreenLook}.
 */
@Environment(EnvType.CLIENT)
public final class ListLook {

    private static final LookPicture PICTURE = new LookPicture("lists");

    /** Entrance duration per card and the delay between consecutive cards, in seconds. */
    private static final float CARD_TIME = 0.34f;
    private static final float STAGGER = 0.045f;

    private ListLook() {
    }

    /** The lists' own accent when set, otherwise the menu accent. */
    public static int accent() {
        int custom = ScreenLook.lists().accent;
        return custom >= 0 ? 0xFF000000 | custom : MenuKit.accent();
    }

    /** Backdrop + dim overlay (image wallpaper or menu panorama), faded in after opening. */
    public static void background(class_332 context, int w, int h, long openedAt) {
        ScreenLook.Lists look = ScreenLook.lists();
        // Fade-in completes 0.35 s after opening; t is clamped at 1 so the backdrop stays at full
        // strength afterwards.
        float t = Math.min(1.0f, seconds(openedAt) / 0.35f);
        if ("image".equals(look.background)) {
            PICTURE.draw(context, w, h, look.blur, Math.round(255 * ease(t)));
        } else if ("velo".equals(look.background)
                && TitleScreenTheme.tryDrawPanorama(context, w, h)) {
            context.method_25294(0, 0, w, h, 0x59000000); // a light dim over the panorama
        }
        if (look.dim > 0) {
            // The dim setting is a 0..100 percentage scaled to an alpha byte: 50 gives about 128
            // at full fade, shifted into the top byte as black with that alpha.
            context.method_25294(0, 0, w, h, Math.round(look.dim * 2.55f * ease(t)) << 24);
        }
    }

    /** Progress 0..1 for the staggered entrance of row {@code index}. */
    public static float enter(long openedAt, int index) {
        if ("none".equals(ScreenLook.lists().enter)) {
            return 1.0f;
        }
        // Rows past the tenth share the tenth row's delay, so long lists never wait more than 10 ×
        // 0.045 = 0.45 s before their last card starts.
        float t = (seconds(openedAt) - Math.min(index, 10) * STAGGER) / CARD_TIME;
        return ease(Math.max(0.0f, Math.min(1.0f, t)));
    }

    /** Pushes the matrix and applies the entrance transform for the current card; the caller pops it. */
    public static void pushEnter(class_332 context, float p, int x, int y, int w, int h) {
        // The push happens before the early return so the caller's pop always has a matching push,
        // even for finished cards.
        context.method_51448().pushMatrix();
        if (p >= 1.0f) {
            return;
        }
        switch (ScreenLook.lists().enter) {
            case "slide" -> context.method_51448().translate(-(1.0f - p) * 40.0f, 0.0f);
            case "fade" -> {
                // The card grows from 92% to 100% about its own centre; translating there and back
                // keeps the centre fixed while scaling.
                float s = 0.92f + 0.08f * p;
                context.method_51448().translate(x + w / 2.0f, y + h / 2.0f);
                context.method_51448().scale(s, s);
                context.method_51448().translate(-(x + w / 2.0f), -(y + h / 2.0f));
            }
            default -> context.method_51448().translate(0.0f, (1.0f - p) * 22.0f);
        }
    }

    /** Card plate honouring style and clear; also draws the hover/selection tint. */
    public static void card(class_332 context, int x, int y, int w, int h,
            boolean hovered, boolean selected) {
        ScreenLook.Lists look = ScreenLook.lists();
        int r = look.radius;
        // Plate alpha tracks the "clear" percentage.
        int alpha = Math.round((1.0f - look.clear / 100.0f) * 255);
        switch (look.cards) {
            case "solid" -> VeloDraw.fillRounded(context, x, y, w, h, r,
                    Math.round(alpha * 0.96f) << 24 | 0x16161B);
            case "outline" -> VeloDraw.strokeRounded(context, x, y, w, h, r, 1.0f, 0x40FFFFFF);
            case "minimal" -> VeloDraw.fillRounded(context, x, y, w, h, r,
                    Math.round(alpha * 0.25f) << 24);
            default -> {
                // Only a fully opaque default card uses the shared menu panel; any clearness
                // switches to a translucent fill plus a thin outline.
                if (look.clear == 0) {
                    MenuKit.panel(context, x, y, w, h, r);
                } else {
                    VeloDraw.fillRounded(context, x, y, w, h, r,
                            Math.round(alpha * 0.65f) << 24 | 0x141418);
                    VeloDraw.strokeRounded(context, x, y, w, h, r, 1.0f, 0x26FFFFFF);
                }
            }
        }
        if (hovered || selected) {
            VeloDraw.fillRounded(context, x, y, w, h, r,
                    hovered ? 0x14FFFFFF : 0x0CFFFFFF);
        }
        if (selected) {
            VeloDraw.strokeRounded(context, x, y, w, h, r, 1.0f,
                    accent() & 0xFFFFFF | 0xE6000000);
        }
    }

    /**
     * Hover feedback: the play glyph on an accent circle over a dark square.
     * {@code hover} 0..1.
     */
    public static void playButton(class_332 context, int x, int y, float hover) {
        // Near-zero hover draws nothing, avoiding invisible work for rows that are not hovered.
        if (hover <= 0.01f) {
            return;
        }
        int a = Math.round(hover * 140);
        VeloDraw.fillRounded(context, x, y, 32, 32, 6, a << 24);
        // The accent circle swells from 15 to 17 pixels across as hover goes from 0 to 1.
        float d = 15.0f + 2.0f * hover;
        VeloDraw.fillCircle(context, x + 16.0f, y + 16.0f, d / 2, accent() & 0xFFFFFF
                | Math.round(hover * 255) << 24);
        MenuKit.icon(context, "play", x + 12, y + 12, 9,
                Math.round(hover * 255) << 24 | (MenuKit.onAccent() & 0xFFFFFF));
    }

    public static int radius() {
        return ScreenLook.lists().radius;
    }

    private static float seconds(long openedAt) {
        // openedAt must come from System.nanoTime, since the elapsed time is measured against that
        // clock.
        return (System.nanoTime() - openedAt) / 1.0e9f;
    }

    /**
     * Cubic ease-out: fast start, slow finish; ease(0.5) = 0.875.
     */
    private static float ease(float t) {
        float u = 1.0f - t;
        return 1.0f - u * u * u;
    }
}
