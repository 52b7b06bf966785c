/*
 * Draws a browser page over the game as a framed, draggable window with a toolbar, as a setup or
 * error panel while the runtime is unavailable, or as a small corner picture-in-picture view. All
 * state is static and shared between the render pass and the input handlers: frame fractions, drag
 * progress, address focus and the single BrowserView handle. render rebuilds the pixel rect from
 * the fractions each frame and opens the view lazily once CefRuntime.ensure() succeeds. The mouse
 * handlers recompute the same rect, hit-test against regions recorded by the last drawBar or
 * drawSetup call, and map positions into page pixels through toPage. save and load carry the
 * frame, mode and start-page settings as JSON.
 */
package net.bravovan.velo.client.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.media.MediaTextures;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The browser as a window drawn over the game: a picture-in-picture sliver
 * whose opacity you choose, a full window you drag and resize with your mouse,
 * or fullscreen.
 *
 * Geometry is kept as fractions of the screen, so the window keeps its
 * proportions at any screen size.
 */
@Environment(EnvType.CLIENT)
public final class BrowserWindow {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private BrowserWindow() {
    }

    /**
     * Height of the toolbar in GUI pixels; content starts this far below the window top and is
     * this much shorter.
     */
    static final int BAR = 22;
    /**
     * Minimum window size in pixels, enforced in rect and, as fractions of the screen, during
     * resize drags; a smaller screen lowers it to the screen size.
     */
    static final int MIN_W = 300;
    static final int MIN_H = 190;
    /**
     * Width of the edge band that starts a resize; the top edge uses half of it.
     */
    private static final int GRIP = 6;

    /** What hiding the window does with the page underneath it. */
    @Environment(EnvType.CLIENT)
    public enum Away {PIP, HIDDEN, CLOSE}

    /**
     * The one page handle, null until render opens it; closePage and the incognito toggle dispose
     * it and set it to null, so the next frame opens a fresh page at home().
     */
    static BrowserView view;
    // Window frame as fractions of the screen: x, y, w, h.
    static float fx = 0.14f;
    static float fy = 0.10f;
    /**
     * Move and resize drags keep fx + fw and fy + fh within 1, but load can set any values, so
     * rect clamps again in pixels.
     */
    static float fw = 0.72f;
    static float fh = 0.76f;
    /**
     * In fullscreen, rect covers the whole screen, edges reports no resize band, blank bar clicks
     * do not move the window and corners are square.
     */
    static boolean fullscreen;
    /**
     * Only PIP is checked here, in renderPip; the value is stored and restored by its enum name.
     */
    static Away away = Away.PIP;
    /**
     * Set by the hide button and cleared by opened and closePage; renderPip draws nothing while it
     * is true.
     */
    static boolean hidden;
    /**
     * Scales the corner view's alpha: 0.95 gives round(242.25) = 242.
     */
    static float pipOpacity = 0.95f;

    /** What the start page looks like: a background name and an optional local picture. */
    static String background = "Velo";
    /**
     * Null means no picture; load sets it back to null whenever the key is absent.
     */
    static Path picture;

    /** The start page shortcuts - a copy of the defaults, so they can be changed. */
    static final List<StartPage.Shortcut> SHORTCUTS =
            new ArrayList<>(StartPage.DEFAULTS);

    // Open/close presentation: nanoTime when it opened, and when it started
    // closing (0 = not yet).
    private static long openedAt;
    /**
     * Zero means not closing; animateClose only arms when it is zero, so repeated close clicks
     * keep the first timestamp and callback until opened clears it.
     */
    private static long closingAt;
    /**
     * Run once when the close animation has played out, then set to null.
     */
    private static Runnable afterClose;

    // Drag state: 0 none, 1 move, otherwise a bitmask of edges to resize.
    private static int drag;
    private static double dragX;
    private static double dragY;
    /**
     * Mouse position and frame at drag start; every drag event measures from this snapshot, not
     * from the previous event, so rounding errors do not build up.
     */
    private static float[] dragStart;
    /**
     * True after a press went to the page, so the release and later drags are forwarded to it even
     * if the mouse leaves the content area.
     */
    private static boolean contentPressed;
    private static long lastClickAt;
    /**
     * Consecutive clicks within 350 ms, passed to the page so double and triple clicks register.
     */
    private static int clicks;
    static boolean addressFocused;
    /** Region of the address bar, refreshed each frame so clicks can find it. */
    static int[] addressRect;
    /**
     * Null whenever the go button is not drawn, so clicks cannot hit a stale button.
     */
    static int[] goRect;

    /**
     * Does not look at hidden, so a hidden page that keeps playing still counts as active.
     */
    public static boolean active() {
        return view != null && !view.closed();
    }

    /**
     * Call when the window is shown; it restarts the opening ease and cancels a close in progress.
     */
    static void opened() {
        openedAt = System.nanoTime();
        closingAt = 0L;
        hidden = false;
    }

    /**
     * Play the close animation, then run {@code then} once it has finished,
     * so the window eases away instead of popping out.
     */
    static void animateClose(Runnable then) {
        // Ignored while a close is already running.
        if (closingAt == 0L) {
            closingAt = System.nanoTime();
            afterClose = then;
        }
    }

    /**
     * 0..1 presence: how open the window is right now. Opening eases out;
     * closing is a quicker ease-in so it gets out of the way.
     */
    private static float presence() {
        long now = System.nanoTime();
        if (closingAt != 0L) {
            // t climbs from 0 to 1 over 160 ms; at 80 ms t = 0.5 and presence is 1 - 0.25 = 0.75.
            float t = Math.min(1f, (now - closingAt) / 160e6f); // ~160ms
            // The callback is cleared before it is queued through execute on
            // class_310.method_1551(), so later frames, which still see t >= 1, cannot run it
            // twice.
            if (t >= 1f && afterClose != null) {
                Runnable r = afterClose;
                afterClose = null;
                class_310.method_1551().execute(r);
            }
            // Once the close is done, presence stays at 0 until opened resets closingAt.
            return 1f - t * t; // ease-in
        }
        // Opening over 260 ms: at 130 ms t = 0.5, so presence is 1 - 0.125 = 0.875.
        float t = Math.min(1f, (now - openedAt) / 260e6f); // ~260ms
        return 1f - (float) Math.pow(1f - t, 3); // ease-out cubic
    }

    /**
     * The start page address, built from the current shortcuts, background name and picture.
     */
    static String home() {
        return StartPage.url(SHORTCUTS, background, picture);
    }

    /** The window rect in pixels for the given screen: x, y, w, h. */
    static int[] rect(int sw, int sh) {
        if (fullscreen) {
            return new int[]{0, 0, sw, sh};
        }
        // Width is round(fw * sw) capped at the screen, then raised to MIN_W unless the screen is
        // narrower: sw = 400 and fw = 0.5 give 200, raised to 300; sw = 250 gives 250.
        int w = Math.max(Math.min(MIN_W, sw), Math.min(sw, Math.round(fw * sw)));
        int h = Math.max(Math.min(MIN_H, sh), Math.min(sh, Math.round(fh * sh)));
        // The position is clamped so the whole window stays on screen: fx = 0.14, sw = 480 and w =
        // 346 give 67, within 0..134.
        int x = Math.max(0, Math.min(sw - w, Math.round(fx * sw)));
        int y = Math.max(0, Math.min(sh - h, Math.round(fy * sh)));
        return new int[]{x, y, w, h};
    }

    /** The content area inside the window's frame. */
    static int[] content(int[] r) {
        // The bar is also subtracted in fullscreen, because the bar is drawn there too.
        return new int[]{r[0], r[1] + BAR, r[2], r[3] - BAR};
    }

    /** Where the picture-in-picture sliver sits, in the screen's corner. */
    static int[] pipRect(int sw, int sh, int texW, int texH) {
        // The width is 26% of the screen, at least 160, and the height follows the texture's
        // aspect. With sw = 800, sh = 450 and a 400x1000 texture: w = 208, h = 520 > 225, so w
        // becomes round(208 * 225 / 520) = 90 and h = 225.
        int w = Math.max(160, Math.round(sw * 0.26f));
        int h = Math.round(w * ((float) texH / Math.max(1, texW)));
        int maxH = sh / 2;
        if (h > maxH) {
            w = Math.round((float) (w * maxH) / h);
            h = maxH;
        }
        int margin = 8;
        // Top-right corner with an 8-pixel margin.
        return new int[]{sw - w - margin, margin, w, h};
    }

    static void render(class_332 context, int sw, int sh, int mouseX, int mouseY) {
        // Pumped before drawing so the frame shows the newest page state.
        CefRuntime.pump();
        class_327 tr = class_310.method_1551().field_1772;
        // k, from 0 to 1, drives scale, vertical offset and every alpha below.
        float k = presence();
        int[] r = rect(sw, sh);
        // Scale about the centre so it visibly grows towards you, and float up
        // a few pixels.
        context.method_51448().pushMatrix();
        float cx = r[0] + r[2] / 2f;
        float cy = r[1] + r[3] / 2f;
        // Scale runs from 0.94 to 1 and the offset from 8 pixels down to 0 as k rises.
        float s = 0.94f + 0.06f * k;
        context.method_51448().translate(cx, cy + (1f - k) * 8f);
        context.method_51448().scale(s, s);
        context.method_51448().translate(-cx, -cy);
        int alpha = Math.round(255 * k);
        int radius = fullscreen ? 0 : 8;
        if (!fullscreen) {
            VeloDraw.shadow(context, r[0], r[1], r[2], r[3], radius, 18, 6, Math.round(140 * k) << 24);
        }
        VeloDraw.fillRounded(context, r[0], r[1], r[2], r[3], radius, (Math.round(247 * k) << 24) | 0x0C0A0A);

        int[] c = content(r);
        // Until the runtime is ready, the content area shows the setup panel instead of a page.
        if (!CefRuntime.ensure()) {
            drawSetup(context, tr, c, mouseX, mouseY, alpha);
        } else {
            if (view == null || view.closed()) {
                int scale = ClientCompat.guiScale();
                // Opened at content size times GUI scale so the page renders at real pixel
                // density, honouring the current incognito mode.
                view = BrowserView.open(home(), c[2] * scale, c[3] * scale, incognito);
            }
            if (view != null) {
                int scale = ClientCompat.guiScale();
                // Keep the page rendering at the window's actual size.
                view.resize(c[2] * scale, c[3] * scale);
                MediaTextures.Tex tex = view.texture();
                if (tex != null) {
                    // The texture is stretched over the content area and tinted only in alpha, so
                    // it fades with the window.
                    context.method_25293(class_10799.field_56883, tex.id(), c[0], c[1], 0, 0,
                            c[2], c[3], tex.width(), tex.height(), tex.width(), tex.height(),
                            (alpha << 24) | 0xffffff);
                }
                // The error panel is drawn over whatever texture is there.
                if (view.loadError() != null) {
                    drawError(context, tr, c, view.loadError(), alpha);
                }
            }
        }

        // Drawn after the content so the bar always sits on top.
        drawBar(context, tr, r, mouseX, mouseY, alpha);

        // Edge hairline so the frame reads on a busy background, and a resize
        // grip mark in the bottom-right.
        if (!fullscreen) {
            VeloDraw.strokeRounded(context, r[0], r[1], r[2], r[3], radius, (Math.round(24 * k) << 24) | 0xFFFFFF);
            // Three dots along the bottom and three along the right edge of a 9-pixel corner box;
            // at i = 0 both rows hit the same corner pixel.
            int gx = r[0] + r[2] - 9;
            int gy = r[1] + r[3] - 9;
            for (int i = 0; i < 3; i++) {
                context.method_25294(gx + 6 - i * 3, gy + 6, gx + 7 - i * 3, gy + 7, (Math.round(80 * k) << 24) | 0xFFFFFF);
                context.method_25294(gx + 6, gy + 6 - i * 3, gx + 7, gy + 7 - i * 3, (Math.round(80 * k) << 24) | 0xFFFFFF);
            }
        }
        // Pops the transform pushed at the top, so nothing drawn after render is scaled.
        context.method_51448().popMatrix();
    }

    /** The bar's buttons by icon name: left group and right group. */
    private static final String[] BUTTONS = {"arrow_left", "arrow_right", "reload", "home"};
    /**
     * Index order matches the cases in rightButton; the last entry is drawn as the danger button.
     */
    private static final String[] RIGHT = {"incognito", "eye_off", "expand", "close"};
    /**
     * Read when a page opens; toggling it disposes the current page.
     */
    private static boolean incognito;
    /**
     * Recorded only when the failure panel is drawn and never cleared, so mouseClicked also checks
     * the runtime state.
     */
    private static int[] retryRect;

    private static void drawBar(class_332 context, class_327 tr, int[] r, int mouseX, int mouseY, int alpha) {
        int y = r[1];
        // A violet tint fills the bar while incognito is on.
        if (incognito) {
            context.method_25294(r[0] + 1, y + 1, r[0] + r[2] - 1, y + BAR - 1, ((alpha * 96 / 255) << 24) | 0x3A2E5C);
        }
        int accent = MenuKit.accent();

        // This is the title bar - a drag strip with no label. It stays
        // draggable wherever a button isn't.
        context.method_25294(r[0] + 1, y + BAR - 1, r[0] + r[2] - 1, y + BAR, (alpha * 22 / 255) << 24 | 0xFFFFFF);

        int x = r[0] + 6;
        for (int i = 0; i < BUTTONS.length; i++) {
            // Back and forward follow the page history; with no page every left button is
            // disabled.
            boolean enabled = view != null && switch (i) {
                case 0 -> view.canBack();
                case 1 -> view.canForward();
                default -> true;
            };
            drawButton(context, x, y + 3, BUTTONS[i], enabled, false, mouseX, mouseY, alpha);
            x += 18;
        }

        int right = r[0] + r[2] - 6;
        // Four 16-pixel buttons at an 18-pixel pitch; the last one ends exactly at right, 6 pixels
        // inside the frame.
        int rx = right - RIGHT.length * 18 + 2;
        for (int i = 0; i < RIGHT.length; i++) {
            // Incognito lights up while it's on.
            if (i == 0 && incognito) {
                VeloDraw.fillRounded(context, rx, y + 3, 16, 16, 5, (alpha * 128 / 255) << 24 | 0x7A5CFF);
            }
            drawButton(context, rx + i * 18, y + 3, RIGHT[i], true, i == RIGHT.length - 1, mouseX, mouseY, alpha);
        }

        // The address bar takes the rest. Resting: a soft fill. Focused: a thin
        // accent ring and a go button once something is typed.
        int ax = x + 4;
        // The field spans from past the left group to 6 pixels before the right group, never
        // narrower than 40.
        int aw = Math.max(40, rx - 6 - ax);
        // Stored so mouseClicked can hit-test the field as it was last drawn.
        addressRect = new int[]{ax, y + 3, aw, 16};
        boolean hover = MenuKit.inside(mouseX, mouseY, ax, y + 3, aw, 16);
        VeloDraw.fillRounded(context, ax, y + 3, aw, 16, 8,
                (alpha * (addressFocused ? 38 : hover ? 28 : 18) / 255) << 24 | 0xFFFFFF);
        if (addressFocused) {
            VeloDraw.strokeRounded(context, ax, y + 3, aw, 16, 8, (alpha << 24) | (accent & 0xFFFFFF));
        }

        // While you're typing it shows what you typed; otherwise the page URL,
        // or a placeholder on the start page.
        String shown;
        int color;
        if (addressFocused && !BrowserScreen.fieldText().isEmpty()) {
            shown = BrowserScreen.fieldText();
            color = 0xFFFFFF;
        } else if (addressFocused) {
            // Focused with nothing typed: the current address, or a prompt on the start page,
            // shown in the dim placeholder colour.
            shown = view != null && !StartPage.isStartPage(view.url())
                    ? pretty(view.url()) : "Search Google or type an address";
            color = 0x6E6E78; // focused + empty: the placeholder
        } else if (view != null && !StartPage.isStartPage(view.url())) {
            shown = pretty(view.url());
            color = 0xC9C2C3;
        } else {
            shown = incognito ? "Incognito - search Google or type an address"
                    : "Search Google or type an address";
            color = 0x8E8384;
        }
        // isBlank, not isEmpty: whitespace-only input is shown but offers no go button.
        boolean go = addressFocused && !BrowserScreen.fieldText().isBlank();
        // The go button sits inside the right end of the field, so mouseClicked tests it before
        // the field.
        goRect = go ? new int[]{ax + aw - 15, y + 4, 14, 14} : null;
        if (go) {
            boolean goHover = MenuKit.inside(mouseX, mouseY, goRect[0], goRect[1], goRect[2], goRect[3]);
            // The go button: a full accent circle with an arrow.
            VeloDraw.fillRounded(context, goRect[0], goRect[1], 14, 14, 7,
                    (alpha * (goHover ? 255 : 216) / 255) << 24 | (accent & 0xFFFFFF));
            MenuKit.icon(context, "arrow_right", goRect[0] + 3, goRect[1] + 3, 8, (alpha << 24) | 0xFFFFFF);
        }

        // Text is clipped to leave 18 pixels of padding, or 34 when the go button takes space.
        class_2561 text = MenuKit.fit(tr, MenuKit.ui(shown), aw - (go ? 34 : 18));
        MenuKit.text(context, tr, text, ax + 9, y + 7, (alpha << 24) | color);
        // The caret - so it reads as a field you're typing into, not a caption.
        if (addressFocused && System.currentTimeMillis() / 500L % 2L == 0L) {
            // The caret sits after the fitted text, capped at aw - 18, or at the start while the
            // field is empty and a placeholder shows.
            int caret = ax + 9 + (BrowserScreen.fieldText().isEmpty() ? 0
                    : Math.min(aw - 18, MenuKit.width(tr, text)));
            context.method_25294(caret, y + 6, caret + 1, y + 16, (alpha << 24) | 0xFFFFFF);
        }

        // A thin sweep along the bar's lower edge while the page loads.
        if (view != null && view.loading()) {
            // The sweep loops every 1.2 s; lx runs from r[0] - lw to r[0] + r[2], so the segment
            // fully enters and leaves. With r[2] = 400 at t = 0.5: lw = 100 and lx = r[0] + 150.
            float t = (System.currentTimeMillis() % 1200L) / 1200f;
            int lw = r[2] / 4;
            int lx = r[0] + Math.round((r[2] + lw) * t) - lw;
            context.method_44379(r[0], y + BAR - 2, r[0] + r[2], y + BAR);
            context.method_25294(lx, y + BAR - 2, lx + lw, y + BAR, (alpha << 24) | (accent & 0xFFFFFF));
            context.method_44380();
        }
    }

    private static String pretty(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
    }

    private static void drawButton(class_332 context, int x, int y, String icon, boolean enabled,
                                   boolean danger, int mouseX, int mouseY, int alpha) {
        boolean hover = enabled && MenuKit.inside(mouseX, mouseY, x, y, 16, 16);
        // The hover fade is keyed by icon and x, so each button eases separately; disabled buttons
        // never hover.
        float h = MenuKit.hover("browser:" + icon + x, hover);
        if (h > 0.01f) {
            // Wash from resting to hover. The danger button (close) goes red.
            int fill = danger
                    ? VeloAnim.lerpArgb(0xE5484D, 0xC0E5484D, h)
                    : VeloAnim.lerpArgb(0xFFFFFF, 0x22FFFFFF, h);
            // The AND caps the fill's alpha by the window alpha, so buttons fade with the window.
            VeloDraw.fillRounded(context, x, y, 16, 16, 5, fill & ((alpha << 24) | 0xFFFFFF));
        }
        int color = enabled ? 0xD8D2D3 : 0x55555C;
        MenuKit.icon(context, icon, x + 3, y + 3, 10, (alpha << 24) | color);
    }

    private static void drawSetup(class_332 context, class_327 tr, int[] c, int mouseX, int mouseY, int alpha) {
        int cx = c[0] + c[2] / 2;
        int cy = c[1] + c[3] / 2;
        CefRuntime.State s = CefRuntime.state();
        String head;
        String sub;
        // Three panels: failure with the runtime's message, download with progress text, or a
        // plain starting notice for any other state.
        if (s == CefRuntime.State.FAILED) {
            head = "The browser couldn't start";
            sub = CefRuntime.error() == null ? "" : CefRuntime.error();
        } else if (s == CefRuntime.State.DOWNLOADING) {
            head = "Getting the browser ready";
            sub = "One-time download (~120 MB) - " + CefRuntime.progressText();
        } else {
            head = "Starting the browser...";
            sub = "";
        }
        class_2561 h = MenuKit.uiBold(head);
        MenuKit.text(context, tr, h, cx - MenuKit.width(tr, h) / 2, cy - 18, (alpha << 24) | 0xEDE6E6);
        class_2561 t = MenuKit.fit(tr, MenuKit.ui(sub), c[2] - 30);
        MenuKit.text(context, tr, t, cx - MenuKit.width(tr, t) / 2, cy - 4, (alpha << 24) | 0x8E8384);

        if (s == CefRuntime.State.DOWNLOADING) {
            int bw = Math.min(220, c[2] - 60);
            VeloDraw.fillRounded(context, cx - bw / 2, cy + 12, bw, 4, 2, (alpha * 34 / 255) << 24 | 0xFFFFFF);
            // The progress fraction is clamped to 0..1 and the bar is at least 4 pixels wide, so
            // it is visible at 0%.
            VeloDraw.fillRounded(context, cx - bw / 2, cy + 12,
                    Math.max(4, (int) (bw * Math.min(1.0, Math.max(0.0, CefRuntime.progress())))), 4, 2,
                    (alpha << 24) | (MenuKit.accent() & 0xFFFFFF));
        } else if (s == CefRuntime.State.FAILED) {
            // Recorded for mouseClicked; it matches the button drawn below.
            retryRect = new int[]{cx - 34, cy + 10, 68, 16};
            boolean hover = MenuKit.inside(mouseX, mouseY, cx - 34, cy + 10, 68, 16);
            VeloDraw.fillRounded(context, cx - 34, cy + 10, 68, 16, 8,
                    hover ? MenuKit.accent() : (alpha << 24) | (MenuKit.accent() & 0xFFFFFF));
            class_2561 retry = MenuKit.uiBold("Try again");
            MenuKit.text(context, tr, retry, cx - MenuKit.width(tr, retry) / 2, cy + 14, 0xFFFFFFFF);
            String detail = CefRuntime.errorDetail();
            if (detail != null && !detail.isEmpty()) {
                class_2561 d = MenuKit.fit(tr, MenuKit.ui(detail), c[2] - 30);
                MenuKit.text(context, tr, d, cx - MenuKit.width(tr, d) / 2, cy + 34, (alpha << 24) | 0x5E5658);
            }
        }
    }

    private static void drawError(class_332 context, class_327 tr, int[] c, String error, int alpha) {
        int cx = c[0] + c[2] / 2;
        int cy = c[1] + c[3] / 2;
        // A dark veil at 224/255 of the window alpha keeps the message readable over a half-loaded
        // page.
        context.method_25294(c[0], c[1], c[0] + c[2], c[1] + c[3], (alpha * 224 / 255) << 24 | 0x0C0A0A);
        class_2561 h = MenuKit.uiBold("This page couldn't load");
        MenuKit.text(context, tr, h, cx - MenuKit.width(tr, h) / 2, cy - 10, (alpha << 24) | 0xEDE6E6);
        class_2561 t = MenuKit.fit(tr, MenuKit.ui(error), c[2] - 30);
        MenuKit.text(context, tr, t, cx - MenuKit.width(tr, t) / 2, cy + 4, (alpha << 24) | 0x8E8384);
    }

    /** The picture-in-picture sliver, drawn in the screen's corner while the window is away. */
    public static void renderPip(class_332 context, int sw, int sh) {
        // Pumped even when nothing is drawn, so the page keeps running while the window is away.
        CefRuntime.pump();
        if (view == null || view.closed() || hidden || away != Away.PIP) {
            return;
        }
        MediaTextures.Tex tex = view.texture();
        if (tex == null) {
            return;
        }
        int[] p = pipRect(sw, sh, tex.width(), tex.height());
        // Applied to the shadow, texture tint and outline alike.
        int a = Math.round(255 * pipOpacity);
        VeloDraw.shadow(context, p[0], p[1], p[2], p[3], 6, 12, 4, (a * 112 / 255) << 24);
        context.method_25293(class_10799.field_56883, tex.id(), p[0], p[1], 0, 0,
                p[2], p[3], tex.width(), tex.height(), tex.width(), tex.height(),
                (a << 24) | 0xFFFFFF);
        VeloDraw.strokeRounded(context, p[0], p[1], p[2], p[3], 6, (a * 48 / 255) << 24 | 0xFFFFFF);
    }

    /** Consumes and routes a click to whatever it lands on. */
    static boolean mouseClicked(double mx, double my, int button, int sw, int sh) {
        int[] r = rect(sw, sh);
        // Clicks outside the window drop address focus and return false so the caller can handle
        // them.
        if (!MenuKit.inside((int) mx, (int) my, r[0], r[1], r[2], r[3])) {
            addressFocused = false;
            return false;
        }
        if (retryRect != null && CefRuntime.state() == CefRuntime.State.FAILED
                && MenuKit.inside((int) mx, (int) my, retryRect[0], retryRect[1], retryRect[2], retryRect[3])) {
            CefRuntime.retry();
            return true;
        }
        // Edges are tested before the bar, but the bands do not overlap any button: the top band
        // is 3 pixels and buttons start 3 pixels down and 6 pixels in from each side. Only the
        // left button starts a resize.
        int edge = edges(mx, my, r);
        if (edge != 0 && button == 0) {
            drag = edge;
            startDrag(mx, my);
            return true;
        }
        if (my < r[1] + BAR) {
            addressFocused = false;
            int x = r[0] + 6;
            for (int i = 0; i < BUTTONS.length; i++) {
                if (MenuKit.inside((int) mx, (int) my, x, r[1] + 3, 16, 16)) {
                    barButton(i);
                    return true;
                }
                x += 18;
            }
            // The same layout formula as drawBar, so clicks line up with the drawn buttons.
            int rx = r[0] + r[2] - 6 - RIGHT.length * 18 + 2;
            for (int i = 0; i < RIGHT.length; i++) {
                if (MenuKit.inside((int) mx, (int) my, rx + i * 18, r[1] + 3, 16, 16)) {
                    rightButton(i);
                    return true;
                }
            }
            // Tested before the address field because the go button lies inside it.
            if (goRect != null && MenuKit.inside((int) mx, (int) my, goRect[0], goRect[1], goRect[2], goRect[3])) {
                BrowserScreen.submitTyped();
                return true;
            }
            if (addressRect != null && MenuKit.inside((int) mx, (int) my, addressRect[0], addressRect[1], addressRect[2], addressRect[3])) {
                addressFocused = true;
                // Start from the CURRENT url so editing it is easy; a start page
                // starts empty instead.
                BrowserScreen.focusAddress(view != null && !StartPage.isStartPage(view.url())
                        ? view.url() : "");
                return true;
            }
            // A blank spot on the bar drags the window.
            if (button == 0 && !fullscreen) {
                drag = 1;
                startDrag(mx, my);
            }
            return true;
        }
        addressFocused = false;
        BrowserScreen.unfocusAddress();
        if (view != null) {
            long now = System.currentTimeMillis();
            // Presses under 350 ms apart count up: presses at 0, 200 and 500 ms give 1, 2, 3, and
            // one 400 ms later resets to 1.
            clicks = now - lastClickAt < 350L ? clicks + 1 : 1;
            lastClickAt = now;
            int[] p = toPage(mx, my, sw, sh);
            view.mouseButton(p[0], p[1], button, true, clicks);
            contentPressed = true;
        }
        return true;
    }

    static boolean mouseReleased(double mx, double my, int button, int sw, int sh) {
        // Any release ends a drag and schedules a save of the new frame, whichever button was
        // released.
        if (drag != 0) {
            drag = 0;
            BrowserModule.saveSoon();
            return true;
        }
        if (contentPressed && view != null) {
            contentPressed = false;
            int[] p = toPage(mx, my, sw, sh);
            view.mouseButton(p[0], p[1], button, false, clicks);
            return true;
        }
        return false;
    }

    static boolean mouseDragged(double mx, double my, int sw, int sh) {
        if (drag == 1) { // move
            // The offset is converted to a screen fraction: on an 800-pixel screen an 80-pixel
            // move from fx = 0.14 gives 0.24, clamped to 0..1 - fw.
            fx = clamp(dragStart[0] + (float) ((mx - dragX) / sw), 0f, 1f - fw);
            fy = clamp(dragStart[1] + (float) ((my - dragY) / sh), 0f, 1f - fh);
            return true;
        }
        if (drag > 1) { // resize
            float dx = (float) ((mx - dragX) / sw);
            float dy = (float) ((my - dragY) / sh);
            // Pixel minimums as fractions, capped at 1 on screens smaller than the minimum.
            float minW = Math.min(1f, (float) MIN_W / sw);
            float minH = Math.min(1f, (float) MIN_H / sh);
            float x = dragStart[0];
            float y = dragStart[1];
            float w = dragStart[2];
            float h = dragStart[3];
            if ((drag & 2) != 0) { // left
                // Moving the left edge keeps the right edge fixed: x may not pass x + w - minW,
                // and the width grows by however far x moved left.
                float nx = clamp(x + dx, 0f, x + w - minW);
                w += x - nx;
                x = nx;
            }
            if ((drag & 4) != 0) { // right
                // The right edge stretches up to the screen's right side and never below minW.
                w = clamp(w + dx, minW, 1f - x);
            }
            if ((drag & 8) != 0) { // top
                float ny = clamp(y + dy, 0f, y + h - minH);
                h += y - ny;
                y = ny;
            }
            if ((drag & 16) != 0) { // bottom
                h = clamp(h + dy, minH, 1f - y);
            }
            // The four fractions are written together from the snapshot, so a corner drag changes
            // both axes in one event.
            fx = x;
            fy = y;
            fw = w;
            fh = h;
            return true;
        }
        if (contentPressed && view != null) {
            // A drag on the page keeps reporting motion, so text selection and
            // scrollbars follow the mouse.
            int[] p = toPage(mx, my, sw, sh);
            view.mouseMove(p[0], p[1]);
            return true;
        }
        return false;
    }

    static void mouseMoved(double mx, double my, int sw, int sh) {
        // Hover motion is forwarded only when no window drag is running and the mouse is over the
        // content.
        if (view == null || drag != 0) {
            return;
        }
        int[] c = content(rect(sw, sh));
        if (MenuKit.inside((int) mx, (int) my, c[0], c[1], c[2], c[3])) {
            int[] p = toPage(mx, my, sw, sh);
            view.mouseMove(p[0], p[1]);
        }
    }

    static boolean mouseScrolled(double mx, double my, double amount, int sw, int sh) {
        int[] c = content(rect(sw, sh));
        if (view != null && MenuKit.inside((int) mx, (int) my, c[0], c[1], c[2], c[3])) {
            int[] p = toPage(mx, my, sw, sh);
            // Wheel steps are multiplied by 3 before they reach the page.
            view.wheel(p[0], p[1], amount * 3);
            return true;
        }
        return false;
    }

    // Window pixels to page pixels.
    private static int[] toPage(double mx, double my, int sw, int sh) {
        int[] c = content(rect(sw, sh));
        // Ratios of page pixels to window pixels, about the GUI scale because the view is sized as
        // content times scale. With content at (100, 60), scale 2 and the mouse at (150, 80), the
        // page point is (100, 40); points outside the content give out-of-range values that are
        // passed on unchanged.
        double kx = (double) view.width() / Math.max(1, c[2]);
        double ky = (double) view.height() / Math.max(1, c[3]);
        return new int[]{(int) Math.round((mx - c[0]) * kx), (int) Math.round((my - c[1]) * ky)};
    }

    private static int edges(double mx, double my, int[] r) {
        if (fullscreen) {
            return 0;
        }
        // Bit 2 left, 4 right, 8 top, 16 bottom; a plain move uses 1, which no edge sets.
        int e = 0;
        if (mx < r[0] + GRIP) {
            e |= 2;
        }
        if (mx >= r[0] + r[2] - GRIP) {
            e |= 4;
        }
        if (my < r[1] + GRIP / 2) {
            e |= 8;
        }
        if (my >= r[1] + r[3] - GRIP) {
            e |= 16;
        }
        // The bottom-right corner is the resize grip: bigger hit area.
        if (mx >= r[0] + r[2] - 10 && my >= r[1] + r[3] - 10) {
            e = 4 | 16; // right + bottom
        }
        return e;
    }

    private static void startDrag(double mx, double my) {
        dragX = mx;
        dragY = my;
        // Snapshot that mouseDragged measures every later event from.
        dragStart = new float[]{fx, fy, fw, fh};
    }

    private static void barButton(int i) {
        if (view == null) {
            return;
        }
        switch (i) {
            case 0 -> view.back();
            case 1 -> view.forward();
            case 2 -> view.reload();
            // Any index past reload loads the start page.
            default -> view.load(home());
        }
    }

    private static void rightButton(int i) {
        switch (i) {
            case 0 -> { // Incognito toggle.
                incognito = !incognito;
                // Switching mode means a fresh page.
                if (view != null) {
                    // The next render opens a fresh page at home() in the new mode.
                    view.dispose();
                    view = null;
                }
                BrowserModule.toast(incognito
                        ? "Incognito: nothing you do here is saved - closing it forgets everything."
                        : "Back to normal browsing - sign-ins and history are kept on this PC only.");
            }
            case 1 -> { // Hide: keeps playing.
                hidden = true;
                // The page is kept alive; only the screen is closed once the animation ends.
                animateClose(() -> class_310.method_1551().method_1507(null));
                BrowserModule.toast("Browser hidden - it keeps playing. " + BrowserModule.keyName() + " shows it again.");
            }
            case 2 -> { // Fullscreen toggle.
                fullscreen = !fullscreen;
                BrowserModule.saveSoon();
            }
            // Close disposes the page after the animation, then leaves the screen.
            default -> animateClose(() -> {
                closePage();
                class_310.method_1551().method_1507(null);
            });
        }
    }

    static void submitAddress(String typed) {
        // When resolve gives null nothing is loaded, but focus is still dropped.
        String target = StartPage.resolve(typed);
        addressFocused = false;
        if (target != null && view != null) {
            view.load(target);
        }
    }

    // ---- lifecycle ----------------------------------------------------

    public static void closePage() {
        if (view != null) {
            view.dispose();
            view = null;
        }
        hidden = false;
    }

    private static float clamp(float v, float min, float max) {
        // When max is below min, max counts as min, so the result is min: clamp(0.5, 0.3, 0.2)
        // gives 0.3.
        return Math.max(min, Math.min(Math.max(min, max), v));
    }

    // ---- persistence --------------------------------------------------

    static String save() {
        // Keys written here are the ones load reads back; picture is left out when it is null.
        JsonObject o = new JsonObject();
        o.addProperty("x", fx);
        o.addProperty("y", fy);
        o.addProperty("w", fw);
        o.addProperty("h", fh);
        o.addProperty("fullscreen", fullscreen);
        o.addProperty("away", away.name());
        o.addProperty("pipOpacity", pipOpacity);
        o.addProperty("background", background);
        if (picture != null) {
            o.addProperty("picture", picture.toString());
        }
        JsonArray list = new JsonArray();
        for (StartPage.Shortcut s : SHORTCUTS) {
            JsonObject e = new JsonObject();
            e.addProperty("name", s.name());
            e.addProperty("url", s.url());
            e.addProperty("color", s.color());
            list.add(e);
        }
        o.add("shortcuts", list);
        return o.toString();
    }

    static void load(String json) {
        try {
            // Missing keys keep the current value, except fullscreen, which becomes false, and
            // picture, which becomes null.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            fx = o.has("x") ? o.get("x").getAsFloat() : fx;
            fy = o.has("y") ? o.get("y").getAsFloat() : fy;
            fw = o.has("w") ? o.get("w").getAsFloat() : fw;
            fh = o.has("h") ? o.get("h").getAsFloat() : fh;
            fullscreen = o.has("fullscreen") && o.get("fullscreen").getAsBoolean();
            // An unknown name makes valueOf throw; the catch below then keeps the fields already
            // assigned and leaves the rest unchanged.
            away = o.has("away") ? Away.valueOf(o.get("away").getAsString()) : away;
            pipOpacity = o.has("pipOpacity") ? o.get("pipOpacity").getAsFloat() : pipOpacity;
            background = o.has("background") ? o.get("background").getAsString() : background;
            picture = o.has("picture") ? Path.of(o.get("picture").getAsString()) : null;
            if (o.has("shortcuts")) {
                // The list is cleared first, so an entry missing a field stops the loop and leaves
                // only the entries read before it.
                SHORTCUTS.clear();
                for (JsonElement e : o.getAsJsonArray("shortcuts")) {
                    JsonObject s = e.getAsJsonObject();
                    SHORTCUTS.add(new StartPage.Shortcut(s.get("name").getAsString(),
                            s.get("url").getAsString(), s.get("color").getAsString()));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
