/*
 * Runs a paged setup walk-through that draws a fixed 640 by 400 card, scaled and centred in the
 * window, with one page per feature group plus welcome and closing pages. Each frame the draw
 * method rebuilds two lists of clickable regions and sliders while it paints, and the mouse
 * handlers test clicks against whatever the last frame left in them. Page content comes from
 * per-page methods that share a Page bundle, a map of animated floats keyed by string, and helpers
 * for toggles, chips, sliders and buttons. Those controls write straight into GuideSettings and a
 * few module setters. finish() saves once, plays a closing fade, then hands control back to the
 * parent screen.
 */
package net.bravovan.velo.preview.guide;

import java.io.InputStream;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.bravovan.velo.client.cosmetics.WaveyCapesCompat;
import net.bravovan.velo.client.crosshair.CrosshairDefinition;
import net.bravovan.velo.client.crosshair.CrosshairManager;
import net.bravovan.velo.client.gui.CrosshairSelectScreen;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.StatusBarIcons;
import net.bravovan.velo.client.modules.cosmetics.CapeCosmeticsModule;
import net.bravovan.velo.client.modules.hud.HudStyleModule;
import net.bravovan.velo.client.modules.performance.FovModule;
import net.bravovan.velo.client.modules.pvp.LowFireModule;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.sound.VeloUiSounds;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.preview.tweaks.RideableOpacityModule;
import org.lwjgl.glfw.GLFW;

/**
 * The first-run setup guide: one page per group of features, each with a live
 * preview next to its controls.
 */
@Environment(EnvType.CLIENT)
public final class GuideScreen extends class_437 {
    /**
     * Textures sampled directly by the previews. FIRE is cut into 16-pixel frames stacked in a 16
     * by 512 sheet, and NEON into 256-row frames of a 160 by 2560 sheet.
     */
    private static final class_2960 FIRE = class_2960.method_60655("minecraft", "textures/block/fire_0.png");
    private static final class_2960 SHIELD = class_2960.method_60655("minecraft", "textures/entity/shield_base_nopattern.png");
    private static final class_2960 NEON = class_2960.method_60655("velo-client", "textures/gui/guide/neon_cape.png");

    // Icon layers for the Velo styles in the HUD preview.
    private static final class_2960 HEART_FILL = class_2960.method_60655("velo-client", "textures/gui/hud/heart_fill.png");
    /**
     * Outline and detail layers go with each fill. statusRow draws the fill tinted, then the
     * detail layer for a full icon or the outline layer for an empty one.
     */
    private static final class_2960 HEART_OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/heart_outline.png");
    private static final class_2960 HEART_DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/heart_detail.png");
    private static final class_2960 FOOD_FILL = class_2960.method_60655("velo-client", "textures/gui/hud/food_fill.png");
    private static final class_2960 FOOD_OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/food_outline.png");
    private static final class_2960 FOOD_DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/food_detail.png");
    private static final class_2960 ARMOR_FILL = class_2960.method_60655("velo-client", "textures/gui/hud/armor_fill.png");
    private static final class_2960 ARMOR_OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/armor_outline.png");
    private static final class_2960 ARMOR_DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/armor_detail.png");

    /**
     * The length of this array sets the page count. The last index (9) is the closing page, and it
     * is checked against that length in go(), the Skip pill, the dots, the button labels and the
     * key handler.
     */
    private static final String[] STEP_NAMES = {
        "Welcome", "Look", "View", "Style", "HUD", "Overlays", "Combat HUD", "Clips",
        "PvP", "Done"
    };

    // The page is laid out on a fixed logical canvas this big and scaled to
    // the window once per frame.
    private static final int DW = 640;
    /**
     * Both sizes feed the scale calculation in the draw method, and every page rectangle is
     * derived from them.
     */
    private static final int DH = 400;

    /**
     * Eight colour swatches shown for each HUD part. Selection compares only the low 24 bits, so a
     * stored colour with a different alpha still highlights its swatch.
     */
    private static final int[] SWATCHES = {
        0xFFE3262B, 0xFFFF7A1A, 0xFFF5C33B, 0xFF39D98A, 0xFF3BA7FF, 0xFF9B6BFF, 0xFFFF5FD2, 0xFFF4F4F6
    };

    /**
     * The screen returned to after the closing fade, unless it is a class_442, in which case a new
     * instance of that type is opened.
     */
    private final class_437 parent;

    /**
     * Index of the page shown now, from 0 to STEP_NAMES.length - 1. Only go() changes it, and it
     * rejects out-of-range and same-page jumps.
     */
    private int step;
    /**
     * The page being slid out. At -1 no transition has happened yet, so the first page is drawn at
     * full alpha with no outgoing copy.
     */
    private int prevStep = -1;
    /**
     * Start of the current slide in nanoTime, reused by the closing page as the clock for its pop
     * and ring animations.
     */
    private long stepChangedAt;
    /**
     * +1 when moving forward and -1 when moving back. It signs the 60-unit horizontal offsets of
     * both pages during the slide.
     */
    private int direction = 1;

    /**
     * Set once in the init override. It drives the opening fade and time(), which every looping
     * preview uses, so animations keep running across page changes instead of restarting.
     */
    private long openedAt;
    /**
     * Previous frame's timestamp, handed to VeloStyle.frameDelta to get dt for all animated
     * values.
     */
    private long lastNanos;
    /**
     * Latched by finish(). After that, clicks are swallowed and the draw method fades the card out
     * over 320 ms before switching screens.
     */
    private boolean closing;
    private long closingAt;

    /**
     * Id of the HUD part whose preview and controls the HUD page shows. It must be one of the six
     * ids listed in hud(), or the switch defaults give the XP bar.
     */
    private String hudPick = "hearts";

    /**
     * Click targets registered during the last draw. They are cleared at the start of every frame,
     * so a control only responds if it was drawn live in that frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Draggable slider tracks from the last frame. Only live pages with enabled sliders add to
     * this list.
     */
    private final List<Slider> sliders = new ArrayList<>();
    /**
     * The slider currently held by the mouse. It is cleared on release and on every page change,
     * so a drag never carries over to another page.
     */
    private Slider dragging;
    /**
     * Animated floats keyed by a prefix and an id (tg_, ch_, sl_en_, hv_, dot, hudsel_, cave).
     * Map.merge stores the target value on first use, so most controls appear already settled
     * rather than animating in.
     */
    private final Map<String, Float> anim = new HashMap<>();
    /**
     * Id of the control under the mouse, remembered only so the hover sound plays once per entry.
     */
    private String hovered;

    /**
     * Screen-space offset and scale of the canvas from the last frame. The mouse handlers reuse
     * them to convert click positions into canvas units.
     */
    private float canvasX;
    private float canvasY;
    private float canvasScale = 1f;

    // Set when the FOV was changed here, so it gets saved on finish.
    private boolean fovChanged;

    /**
     * Only stores the parent. Timers and sounds start in the init override, not here.
     */
    public GuideScreen(class_437 parent) {
        super(class_2561.method_43470("Welcome to Velo Client"));
        this.parent = parent;
    }

    /**
     * The openedAt guard means that if this runs again on the same instance, the open animation,
     * the shared clock and the welcome sound are not reset.
     */
    @Override
    protected void method_25426() {
        if (openedAt == 0L) {
            openedAt = System.nanoTime();
            stepChangedAt = openedAt;
            VeloUiSounds.welcome();
        }
    }

    /**
     * Both overrides return false unconditionally.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * Ignores targets outside 0..9 and the current page, so repeated Next presses on the last page
     * or Back on the first do nothing here. Any change restarts the slide clock and drops an
     * active drag.
     */
    private void go(int next) {
        if (next < 0 || next >= STEP_NAMES.length || next == step) return;
        direction = next > step ? 1 : -1;
        prevStep = step;
        step = next;
        stepChangedAt = System.nanoTime();
        dragging = null;
        if (direction > 0) {
            VeloUiSounds.guideNext();
        } else {
            VeloUiSounds.guideBack();
        }
        // The completion sound plays in addition to the forward sound when the closing page is
        // reached, whether by Next or by a direct jump.
        if (step == STEP_NAMES.length - 1) {
            VeloUiSounds.guideDone();
        }
    }

    /** Jump straight to a page, optionally picking the HUD part to show. */
    public void goForTour(int page, String hud) {
        // hudPick is updated even when page equals the current step. In that case go() returns
        // early, but the HUD page then shows the requested part.
        if (hud != null) hudPick = hud;
        go(page);
    }

    /**
     * The closing flag makes repeat calls (Escape, Skip, the last button and the close request)
     * no-ops. Settings and the flag are saved on the first call, before the fade starts.
     */
    private void finish() {
        if (closing) return;
        closing = true;
        closingAt = System.nanoTime();
        GuideSettings.saveIfChanged();
        // The FOV is saved through the profile store and the options object only when setFov ran,
        // so a guide that never touched the FOV writes nothing there.
        if (fovChanged) {
            VeloProfileStore.saveActive();
            class_310.method_1551().field_1690.method_1640();
        }
        GuideTrigger.finished();
    }

    /**
     * Per frame: compute dt and the open/close progress, paint the scrim, fit the canvas, then
     * draw the card, pages, dots and buttons. Hits and sliders are rebuilt along the way, so
     * drawing order is also hit-test order.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Called every frame with the same argument. What it does with repeated calls is up to
        // VeloUiSounds.
        VeloUiSounds.wantMusic(1500L);
        long now = System.nanoTime();
        float dt = VeloStyle.frameDelta(lastNanos, now);
        lastNanos = now;

        // The open progress eases in over 450 ms. For example, 225 ms in gives t = 0.5 and
        // ease(0.5) = 0.875, so the card is already near full alpha at the halfway point.
        float open = ease(Math.min(1f, (now - openedAt) / 450_000_000f));
        if (closing) {
            // While closing, the open value runs backwards over 320 ms. Once t reaches 1 the
            // screen is replaced and the rest of the frame is skipped.
            float t = Math.min(1f, (now - closingAt) / 320_000_000f);
            open = 1f - ease(t);
            if (t >= 1f) {
                class_310.method_1551().method_1507(parent instanceof class_442 ? new class_442() : parent);
                return;
            }
        }

        // Cleared before anything is drawn so stale targets from the previous page or position can
        // never be clicked.
        hits.clear();
        sliders.clear();

        // Scrim over whatever was behind us, plus a soft accent bloom.
        context.method_25294(0, 0, field_22789, field_22790, VeloUi.withAlpha(0xFF07070A, Math.round(80 * open)));
        // Six concentric circles with radii from 0.55 down to 0.15 of the larger window side, each
        // at alpha 5·open, stack into a soft glow that is brightest at the centre.
        int glowR = Math.max(field_22789, field_22790);
        for (int i = 0; i < 6; i++) {
            float f = i / 6f;
            VeloDraw.fillCircle(context, field_22789 / 2f, field_22790 * 0.42f, glowR * (0.55f - f * 0.08f),
                VeloUi.withAlpha(MenuKit.accent(), Math.round(5 * open)));
        }

        // Fits the 640 by 400 canvas into the window with an 8-unit margin on each side, capped at
        // 1.2. When one canvas unit covers at least one physical pixel, the scale is floored to
        // whole pixels. Example: a 427 by 240 window at gui scale 2 gives min(411/640, 224/400) =
        // 0.56, physical 1.12 floors to 1, so the scale becomes 0.5.
        canvasScale = Math.min(1.2f, Math.min((field_22789 - 16f) / DW, (field_22790 - 16f) / DH));
        int gui = ClientCompat.guiScale();
        float physical = canvasScale * gui;
        if (physical >= 1f) {
            canvasScale = (float) Math.floor(physical) / gui;
        }
        // Centres the scaled canvas. With the numbers above, canvasX = (427 - 320) / 2 = 53.5 and
        // canvasY = (240 - 200) / 2 = 20.
        canvasX = (field_22789 - DW * canvasScale) / 2f;
        canvasY = (field_22790 - DH * canvasScale) / 2f;

        // Canvas coordinates from here on.
        mouseX = Math.round((mouseX - canvasX) / canvasScale);
        // The mouse is mapped into canvas units once so every hover test below works in the same
        // space. With the example scale, screen x 100 becomes (100 - 53.5) / 0.5 = 93.
        mouseY = Math.round((mouseY - canvasY) / canvasScale);

        // Everything from here to the final pop is drawn translated and scaled, which is why all
        // coordinates below are canvas units.
        context.method_51448().pushMatrix();
        context.method_51448().translate(canvasX, canvasY);
        context.method_51448().scale(canvasScale, canvasScale);

        // The card fills the whole canvas, and only cy moves during the open animation, by 18
        // units when open is 0.
        int cw = DW;
        int ch = DH;
        int cx = 0;
        // The card settles upward as it opens.
        int cy = Math.round((1f - open) * 18f);
        // The radius and tint come from GlassPrefs. The tint's own alpha byte is then scaled by
        // open, so the card fades in without losing its preferred translucency.
        float cardR = GlassPrefs.radius(18f);
        int tint = GlassPrefs.tint(0xB4141418);
        VeloDraw.fillRounded(context, cx, cy, cw, ch, cardR, VeloUi.withAlpha(tint,
            Math.round(((tint >>> 24) & 255) * open)));
        VeloDraw.strokeRounded(context, cx, cy, cw, ch, cardR, 1f, VeloUi.withAlpha(0xFFFFFFFF, Math.round(38 * open)));
        // A one-unit highlight along the top edge, inset by the corner radius so it does not poke
        // past the rounded corners.
        context.method_25294(Math.round(cx + cardR), cy, Math.round(cx + cw - cardR), cy + 1,
            VeloUi.withAlpha(0xFFFFFFFF, Math.round(56 * open)));

        // Full-strength alpha for text that follows the open animation.
        int a = Math.round(255 * open);

        // Skip
        if (step < STEP_NAMES.length - 1) {
            // Not drawn on the closing page. The pill is sized to its text plus 22 and anchored 14
            // units from the right edge.
            class_2561 skip = MenuKit.uiBold("Skip setup");
            int sw = field_22793.method_27525(skip) + 22;
            int sx = cx + cw - sw - 14;
            int sy = cy + 12;
            float h = hover("skip", mouseX, mouseY, sx, sy, sw, 20, dt);
            VeloDraw.fillRounded(context, sx, sy, sw, 20, 10, VeloUi.withAlpha(0xFFFFFFFF, Math.round((22 + 24 * h) * open)));
            MenuKit.text(context, field_22793, skip, sx + 11, sy + 6,
                VeloUi.withAlpha(VeloAnim.lerpArgb(0xFFB3A8A9, 0xFFFFFFFF, h), a));
            // Registered before any page content, so where it overlaps a page control the Skip
            // pill wins the click.
            hits.add(new Hit("skip", sx, sy, sw, 20, this::finish));
        }

        // The page content, animated across steps. The body is clipped because
        // the slide shows two pages at once and they must never bleed over the
        // header, the dots or the buttons.
        float t = Math.min(1f, (now - stepChangedAt) / 380_000_000f);
        // The slide lasts 380 ms. Halfway through, e = 0.875, so the incoming page is 60·0.125 =
        // 7.5 units from place and the outgoing page's alpha is (0.125)² ≈ 0.016.
        float e = ease(t);
        int px = cx + 22;
        int py = cy + 40;
        int pw = cw - 44;
        int ph = ch - 40 - 54;

        // Scissors the body band from 34 to 50 units inside the card edges, so both sliding pages
        // are clipped away from the header and footer.
        context.method_44379(cx + 1, cy + 34, cx + cw - 1, cy + ch - 50);
        // The outgoing page is drawn only while the slide runs. It gets mouse -1 and live false,
        // so it shows no hover and registers no toggle, chip or slider.
        if (prevStep >= 0 && t < 1f) {
            context.method_51448().pushMatrix();
            context.method_51448().translate(-direction * 60f * e, 0);
            drawPage(context, prevStep, px, py, pw, ph, -1, -1, (1f - e) * (1f - e) * open, dt, false);
            context.method_51448().popMatrix();
        }
        // The incoming page slides in from the side given by direction. When there was no previous
        // page it gets full alpha immediately.
        context.method_51448().pushMatrix();
        context.method_51448().translate(direction * 60f * (1f - e), 0);
        drawPage(context, step, px, py, pw, ph, mouseX, mouseY, (prevStep < 0 ? 1f : e) * open, dt, true);
        context.method_51448().popMatrix();
        // Ends the scissor pushed above, before the footer, whose controls must stay visible.
        context.method_44380();

        // Progress dots: the current one stretches into a pill.
        int fy = cy + ch - 40;
        // Each dot's width animates between 6 and 20 units through anim ("dot" + index). The start
        // value is 0, so the current dot grows in on first display. Dots up to and including the
        // current page use the accent colour.
        int dots = STEP_NAMES.length;
        int dx = cx + 22;
        for (int i = 0; i < dots; i++) {
            boolean on = i == step;
            float w = anim.merge("dot" + i, 0f, (o, n) -> VeloAnim.step(o, on ? 1f : 0f, dt * 6f));
            int dw = 6 + Math.round(14 * w);
            int col = i <= step ? MenuKit.accent() : 0x40FFFFFF;
            VeloDraw.fillRounded(context, dx, fy + 10, dw, 6, 3, VeloUi.withAlpha(col, a));
            dx += dw + 5;
        }

        // Back appears only on the middle pages: not on the welcome page, where there is nothing
        // to return to, and not on the closing page.
        if (step > 0 && step < STEP_NAMES.length - 1) {
            button(context, "back", "Back", cx + cw - 22 - 104 - 8 - 80, fy, 80, 26, false,
                mouseX, mouseY, dt, open, () -> go(step - 1));
        }
        // Label by position: "Set me up" on page 0, "Finish" on the second-to-last page, "Let's
        // play" on the last, and "Next" elsewhere.
        String nextLabel = step == 0 ? "Set me up" : step == STEP_NAMES.length - 1 ? "Let's play"
            : step == STEP_NAMES.length - 2 ? "Finish" : "Next";
        // The primary button sits 22 units in from the right edge. Its action either advances or,
        // on the last page, calls finish().
        button(context, "next", nextLabel, cx + cw - 22 - 104, fy, 104, 26, true,
            mouseX, mouseY, dt, open, () -> {
                if (step == STEP_NAMES.length - 1) finish(); else go(step + 1);
            });

        // Matches the push that applied the canvas translate and scale.
        context.method_51448().popMatrix();
    }

    // ====================================================================
    // Pages
    // ====================================================================

    private void drawPage(class_332 c, int page, int x, int y, int w, int h,
                          int mouseX, int mouseY, float alpha, float dt, boolean live) {
        // Skips drawing once the alpha is negligible. For the outgoing page, (1 - e)² ≤ 0.01 once
        // e ≥ 0.9, so it disappears shortly before the slide ends.
        if (alpha <= 0.01f) return;
        // Non-live pages get the mouse at -9999, so no hover test inside them can match.
        Page p = new Page(c, x, y, w, h, live ? mouseX : -9999, live ? mouseY : -9999, alpha, dt, live);
        // Dispatches on the page index in the order of STEP_NAMES. Any index past 8 draws the
        // closing page.
        switch (page) {
            case 0 -> welcome(p);
            case 1 -> look(p);
            case 2 -> view(p);
            case 3 -> style(p);
            case 4 -> hud(p);
            case 5 -> overlays(p);
            case 6 -> combatHud(p);
            case 7 -> clips(p);
            case 8 -> pvp(p);
            default -> done(p);
        }
    }

    /** Everything a page needs to draw, handed along as one. */
    private final class Page {
        final class_332 c;
        final int x, y, w, h, mx, my;
        final float alpha, dt;
        final boolean live;

        /**
         * Built fresh for each page draw and never stored, so every frame sees current alpha and
         * mouse values.
         */
        Page(class_332 c, int x, int y, int w, int h, int mx, int my, float alpha, float dt, boolean live) {
            this.c = c; this.x = x; this.y = y; this.w = w; this.h = h;
            this.mx = mx; this.my = my; this.alpha = alpha; this.dt = dt; this.live = live;
        }

        /**
         * Scales a colour's own alpha by the page alpha rather than replacing it. For example,
         * 0x14FFFFFF (alpha 20) at page alpha 0.5 becomes alpha 10.
         */
        int a(int argb) {
            return VeloUi.withAlpha(argb, Math.round(((argb >>> 24) & 255) * alpha));
        }

        /**
         * The subtitle is passed through MenuKit.fit to the page width and sits 20 units under the
         * title. Pages start their own content 42 to 44 units down to clear both lines.
         */
        void title(String title, String sub) {
            MenuKit.text(c, field_22793, MenuKit.displayLg(title), x, y, a(0xFFEDE6E6));
            MenuKit.text(c, field_22793, MenuKit.fit(field_22793, MenuKit.ui(sub), w), x, y + 20, a(0xFFB3A8A9));
        }
    }

    // --------------------------------------------------------------------
    // Welcome
    // --------------------------------------------------------------------

    private void welcome(Page p) {
        // Timed from the screen opening, not from entering the page, so going back to page 0 later
        // shows the intro already finished.
        long now = System.nanoTime();
        float t = (now - openedAt) / 1_000_000_000f;
        int logo = 46;
        // The logo pops in over 0.8 s while sliding up 14 units. The glow radius breathes ±4% at
        // 1.4 rad/s.
        float pop = ease(Math.min(1f, t / 0.8f));
        int lx = p.x + p.w / 2 - logo / 2;
        int ly = p.y + 30 + Math.round((1f - pop) * 14);
        float breathe = 1f + (float) Math.sin(t * 1.4f) * 0.04f;
        // Twelve translucent circles with radii shrinking by 4.5% of the logo size each step stack
        // into a glow behind the logo, at alpha 5·page alpha·pop each.
        for (int i = 0; i < 12; i++) {
            float r = logo * (1.05f - i * 0.045f) * breathe;
            VeloDraw.fillCircle(p.c, lx + logo / 2f, ly + logo / 2f, r,
                VeloUi.withAlpha(0xFFE0262E, Math.round(5 * p.alpha * pop)));
        }
        MenuKit.logo(p.c, lx, ly, logo);

        class_2561 title = MenuKit.hero("Welcome to Velo");
        int tw = field_22793.method_27525(title);
        // Staggered reveals: the title fades in from 0.25 s and each body line from 0.45 s plus
        // 0.12 s per line, each over 0.6 s. The clamp at 0 keeps them hidden before their start.
        float tp = ease(Math.min(1f, Math.max(0f, (t - 0.25f) / 0.6f)));
        MenuKit.text(p.c, field_22793, title, p.x + (p.w - tw) / 2, ly + logo + 22 + Math.round((1f - tp) * 10),
            VeloUi.withAlpha(0xFFEDE6E6, Math.round(255 * p.alpha * tp)));

        String[] lines = {
            "Let's set up the few things people change first -",
            "every setting shows you a live preview. Takes about a minute."
        };
        for (int i = 0; i < lines.length; i++) {
            class_2561 line = MenuKit.ui(lines[i]);
            float lp = ease(Math.min(1f, Math.max(0f, (t - 0.45f - i * 0.12f) / 0.6f)));
            MenuKit.text(p.c, field_22793, line, p.x + (p.w - field_22793.method_27525(line)) / 2, ly + logo + 56 + i * 13,
                VeloUi.withAlpha(0xFFB3A8A9, Math.round(255 * p.alpha * lp)));
        }

        // Anchored to the bottom of the page area rather than following the staggered block above.
        class_2561 hint = MenuKit.small("CHANGE ANY OF IT LATER WITH RIGHT SHIFT");
        MenuKit.text(p.c, field_22793, hint, p.x + (p.w - field_22793.method_27525(hint)) / 2, p.y + p.h - 14, p.a(0xFF8E8384));
    }

    // --------------------------------------------------------------------
    // Look: Low Fire, Item Position, Rideable Opacity
    // --------------------------------------------------------------------

    private void look(Page p) {
        // Three equal columns split the page width with 10-unit gaps. With a page width of 596
        // that is (596 - 20) / 3 = 192 units each.
        p.title("How things look", "Less in your way while you fight, build or ride.");
        int gap = 10;
        int cw = (p.w - gap * 2) / 3;
        int top = p.y + 44;
        int chh = p.h - 44;

        // Low Fire
        int x0 = p.x;
        card(p, x0, top, cw, chh, "Low Fire", null);
        boolean fire = GuideSettings.enabled("low-fire");
        // Each preview reflects the real setting only when its module is enabled. Otherwise it
        // shows the neutral case (no lowering, full opacity).
        previewBox(p, x0 + 8, top + 26, cw - 16, 84);
        double lower = LowFireModule.lowerSetting();
        double opacity = LowFireModule.opacitySetting();
        // Height and opacity are read live from LowFireModule each frame, so slider moves show in
        // the preview immediately.
        drawFirePreview(p, x0 + 8, top + 26, cw - 16, 84, fire ? lower : 0, fire ? opacity : 1);
        int ry = top + 26 + 84 + 10;
        toggle(p, "fire_on", x0 + 10, ry, cw - 20, "Lower the fire", fire,
            v -> GuideSettings.setEnabled("low-fire", v));
        // The height slider spans 0 to 0.6 and shows as a percentage of that range, so 0.3 reads
        // "50%". Sliders are disabled, and so not registered for dragging, while the toggle above
        // is off.
        slider(p, "fire_lower", x0 + 10, ry + 26, cw - 20, "Height", lower, 0, 0.60,
            v -> Math.round(v / 0.60 * 100) + "%", fire, v -> {
                LowFireModule.setLowerSetting(v);
                GuideSettings.markDirty();
            });
        slider(p, "fire_alpha", x0 + 10, ry + 58, cw - 20, "Opacity", opacity, 0.10, 1.0,
            v -> Math.round(v * 100) + "%", fire, v -> {
                LowFireModule.setOpacitySetting(v);
                GuideSettings.markDirty();
            });

        // Item Position
        int x1 = p.x + cw + gap;
        card(p, x1, top, cw, chh, "Shield", null);
        boolean items = GuideSettings.enabled("item-position");
        // The shield offset is stored as the "Lower Shield" slider of item-position and defaults
        // to 0 when unset.
        double shield = GuideSettings.slider("item-position", "Lower Shield", 0);
        previewBox(p, x1 + 8, top + 26, cw - 16, 84);
        drawShieldPreview(p, x1 + 8, top + 26, cw - 16, 84, items ? shield : 0);
        toggle(p, "shield_on", x1 + 10, ry, cw - 20, "Lower the shield", items,
            v -> GuideSettings.setEnabled("item-position", v));
        // The value is rounded to two decimals before storing. dragTo has already rounded, so this
        // only repeats that rounding.
        slider(p, "shield_lower", x1 + 10, ry + 26, cw - 20, "Lower by", shield, 0, 0.60,
            v -> Math.round(v / 0.60 * 100) + "%", items,
            v -> GuideSettings.setSlider("item-position", "Lower Shield", Math.round(v * 100) / 100.0));

        // Rideable Opacity
        int x2 = p.x + (cw + gap) * 2;
        card(p, x2, top, cw, chh, "Mounts", null);
        boolean ride = GuideSettings.enabled("rideable-opacity");
        // Read from RideableOpacityModule each frame so the mount preview follows the slider
        // during a drag.
        double rideAlpha = RideableOpacityModule.previewOpacity();
        previewBox(p, x2 + 8, top + 26, cw - 16, 84);
        // When the module is off the preview shows a fully opaque mount regardless of the slider
        // value.
        drawMountPreview(p, x2 + 8, top + 26, cw - 16, 84, ride ? rideAlpha : 1);
        toggle(p, "ride_on", x2 + 10, ry, cw - 20, "See-through mount", ride,
            v -> GuideSettings.setEnabled("rideable-opacity", v));
        slider(p, "ride_alpha", x2 + 10, ry + 26, cw - 20, "Opacity", rideAlpha, 0.05, 1.0,
            v -> Math.round(v * 100) + "%", ride, v -> {
                RideableOpacityModule.setPreviewOpacity(v);
                GuideSettings.markDirty();
            });
    }

    // --------------------------------------------------------------------
    // View: FOV, Full Bright, Minimap
    // --------------------------------------------------------------------

    private void view(Page p) {
        // Same three-column grid as the Look page, with taller 92-unit previews and controls
        // starting 10 units below them.
        p.title("What you see", "Field of view, light and a map in the corner.");
        int gap = 10;
        int cw = (p.w - gap * 2) / 3;
        int top = p.y + 44;
        int chh = p.h - 44;
        int pvh = 92;
        int ry = top + 26 + pvh + 10;

        // Fov
        int x0 = p.x;
        card(p, x0, top, cw, chh, "Field of view", null);
        previewBox(p, x0 + 8, top + 26, cw - 16, pvh);
        // Read from the game options every frame, so FOV changes made elsewhere also show here.
        int fov = fov();
        drawFovPreview(p, x0 + 8, top + 26, cw - 16, pvh, fov);
        // The slider spans 30 to 110. The label switches to a named maximum at 109.5 or more and
        // adds " (normal)" when the rounded value is 70. Each drag step is rounded to a whole
        // degree by setFov.
        slider(p, "fov", x0 + 10, ry, cw - 20, "FOV", fov, 30, 110,
            v -> v >= 109.5 ? "Quake Pro" : Math.round(v) + (Math.round(v) == 70 ? " (normal)" : ""), true,
            v -> setFov((int) Math.round(v)));
        // A preset chip is highlighted only when the current FOV string matches it exactly, so a
        // value such as 85 highlights none.
        List<String> presets = List.of("70", "90", "100", "110");
        // Chip presses parse the preset back to an int and go through setFov, so they also mark
        // the FOV for saving.
        chips(p, "fovp", x0 + 10, ry + 30, cw - 20, presets, String.valueOf(fov),
            v -> setFov(Integer.parseInt(v)));
        note(p, x0 + 10, ry + 56, cw - 20, "Wider shows more around you. Most PvP players use 90-100.");

        // Full Bright
        int x1 = p.x + cw + gap;
        card(p, x1, top, cw, chh, "Fullbright", null);
        boolean bright = GuideSettings.enabled("full-bright");
        previewBox(p, x1 + 8, top + 26, cw - 16, pvh);
        drawCavePreview(p, x1 + 8, top + 26, cw - 16, pvh, bright);
        toggle(p, "bright_on", x1 + 10, ry, cw - 20, "Always see clearly", bright,
            v -> GuideSettings.setEnabled("full-bright", v));
        note(p, x1 + 10, ry + 28, cw - 20, "Caves and nights look like daylight. No FPS cost.");

        // Minimap
        int x2 = p.x + (cw + gap) * 2;
        card(p, x2, top, cw, chh, "Minimap", null);
        boolean map = GuideSettings.enabled("minimap");
        String shape = GuideSettings.choice("minimap", "Shape", "Square");
        previewBox(p, x2 + 8, top + 26, cw - 16, pvh);
        drawMinimapPreview(p, x2 + 8, top + 26, cw - 16, pvh, map, shape);
        toggle(p, "map_on", x2 + 10, ry, cw - 20, "Show a minimap", map,
            v -> GuideSettings.setEnabled("minimap", v));
        // Picking a shape also turns the minimap on, so the choice is visible in the preview
        // straight away.
        chips(p, "mapshape", x2 + 10, ry + 28, cw - 20, List.of("Square", "Round"), shape, v -> {
            GuideSettings.setEnabled("minimap", true);
            GuideSettings.setChoice("minimap", "Shape", v);
        });
        note(p, x2 + 10, ry + 54, cw - 20, "The big world map is on M.");
    }

    // --------------------------------------------------------------------
    // Style: Custom HUD Font, Cape Styles
    // --------------------------------------------------------------------

    private void style(Page p) {
        // Two columns with a 12-unit gap. The font card shows how the HUD looks; the cloak card
        // shows how capes move.
        p.title("Your style", "One font for your whole HUD - and how cloaks move.");
        int gap = 12;
        int cw = (p.w - gap) / 2;
        int top = p.y + 44;
        int chh = p.h - 44;

        // HUD font
        int x0 = p.x;
        card(p, x0, top, cw, chh, "HUD font", null);
        boolean on = GuideSettings.enabled("hud-style");
        // With hud-style off the preview and chips show "Minecraft" and "None" instead of the
        // stored choices, which stay unchanged.
        String font = on ? GuideSettings.choice("hud-style", "Font", "Inter") : "Minecraft";
        String bg = on ? GuideSettings.choice("hud-style", "Background", "Glass") : "None";
        previewBox(p, x0 + 8, top + 26, cw - 16, 74);
        drawFontPreview(p, x0 + 8, top + 26, cw - 16, 74, font, bg);
        int cy = top + 26 + 74 + 8;
        label(p, x0 + 10, cy, "Font");
        // Picking a font or background also enables hud-style, so the pick takes effect rather
        // than staying hidden behind the off state.
        chips(p, "font", x0 + 10, cy + 11, cw - 20, HudStyleModule.FONTS, font, v -> {
            GuideSettings.setEnabled("hud-style", true);
            GuideSettings.setChoice("hud-style", "Font", v);
        });
        label(p, x0 + 10, cy + 81, "Background");
        chips(p, "bg", x0 + 10, cy + 92, cw - 20, HudStyleModule.BACKGROUNDS, bg, v -> {
            GuideSettings.setEnabled("hud-style", true);
            GuideSettings.setChoice("hud-style", "Background", v);
        });

        // Cape styles, with a cape actually flowing on screen.
        int x1 = p.x + cw + gap;
        card(p, x1, top, cw, chh, "Cloak animation", null);
        // The cape style lives in CapeCosmeticsModule rather than GuideSettings. markDirty is
        // called when it changes so the save in finish() includes it.
        String cape = CapeCosmeticsModule.styleName();
        previewBox(p, x1 + 8, top + 26, cw - 16, 116);
        drawCapePreview(p, x1 + 8, top + 26, cw - 16, 116, cape);
        List<String> options = new ArrayList<>(List.of("Cloth physics", "Classic"));
        // The third style chip is offered only when WaveyCapesCompat.isLoaded() is true. The two
        // built-in styles are always listed.
        if (WaveyCapesCompat.isLoaded()) options.add("Wavey Capes");
        chips(p, "cape", x1 + 10, top + 26 + 116 + 12, cw - 20, options, cape, v -> {
            CapeCosmeticsModule.setStyleName(v);
            GuideSettings.markDirty();
        });
        // The note matches the selected style. Any style other than the two named cases gets the
        // cloth description.
        note(p, x1 + 10, top + 26 + 116 + 40, cw - 20,
            switch (cape) {
                case "Classic" -> "Minecraft's own stiff cape and swing.";
                case "Wavey Capes" -> "Your Wavey Capes mod animates every cloak.";
                default -> "Real cloth that flows as you move. Tiny FPS cost.";
            });
        class_2561 ex = MenuKit.small("EXAMPLE: VELO NEON - FREE WHEN YOU LINK DISCORD");
        MenuKit.text(p.c, field_22793, MenuKit.fit(field_22793, ex, cw - 20), x1 + 10, top + chh - 14, p.a(0xFF8E8384));
    }

    // --------------------------------------------------------------------
    // Overlays
    // --------------------------------------------------------------------

    private void overlays(Page p) {
        // Six overlay tiles in a 3 by 2 grid. Each has a live mini-preview and a toggle bound to
        // the overlay's GuideSettings id.
        p.title("On-screen info", "Turn on what you want to see while you play - in your HUD font.");
        String[][] tiles = {
            {"keystrokes", "Keystrokes"},
            {"mouse-buttons", "Mouse buttons & CPS"},
            {"fps-counter", "FPS counter"},
            {"coordinates", "Coordinates"},
            {"clock", "Clock"},
            {"potion-timers", "Potion timers"}
        };
        int gap = 8;
        int cols = 3;
        // With a 596-wide, 306-tall page this gives tiles (596 - 16) / 3 = 193 wide and (306 - 42
        // - 8) / 2 = 128 tall.
        int tw = (p.w - gap * (cols - 1)) / cols;
        int top = p.y + 42;
        int th = (p.h - 42 - gap) / 2;

        // Integer division and modulo place index i at column i % 3 and row i / 3. Index 4, for
        // example, lands in the middle of the second row.
        for (int i = 0; i < tiles.length; i++) {
            String id = tiles[i][0];
            int tx = p.x + (i % cols) * (tw + gap);
            int ty = top + (i / cols) * (th + gap);
            boolean on = GuideSettings.enabled(id);
            card(p, tx, ty, tw, th, null, null);
            int pvh = th - 34;
            previewBox(p, tx + 6, ty + 6, tw - 12, pvh);
            drawOverlayPreview(p, id, tx + 6, ty + 6, tw - 12, pvh, on);
            toggle(p, "ov_" + id, tx + 9, ty + th - 25, tw - 18, tiles[i][1], on,
                v -> GuideSettings.setEnabled(id, v));
        }
    }

    // --------------------------------------------------------------------
    // HUD
    // --------------------------------------------------------------------

    private void hud(Page p) {
        // A row of six part buttons picks hudPick. Below it, a card shows that part's preview on
        // the left and its controls on the right.
        p.title("Your HUD", "Pick a part, then a style - the preview is the real look.");
        String[][] parts = {
            {"hearts", "Hearts"}, {"hunger", "Hunger"}, {"armor-bar", "Armor"},
            {"hotbar", "Hotbar"}, {"glint-colorizer", "Glint"}, {"xp-bar", "XP bar"}
        };
        int top = p.y + 44;
        // Six buttons with five 6-unit gaps fill the row. For a 596-unit page each button is (596
        // - 30) / 6 = 94 wide.
        int bw = (p.w - 30) / 6;
        for (int i = 0; i < parts.length; i++) {
            String id = parts[i][0];
            int bx = p.x + i * (bw + 6);
            boolean on = id.equals(hudPick);
            // Hover is computed only on the live page. On the outgoing page it is 0 so the fading
            // buttons stay flat.
            float h = p.live ? hover("hud_" + id, p.mx, p.my, bx, top, bw, 46, p.dt) : 0f;
            // The selection highlight animates per part under "hudsel_" + id. The hover tint is
            // scaled by (1 - sel), so hovering an already-selected button changes nothing.
            float sel = anim.merge("hudsel_" + id, 0f, (o, n) -> VeloAnim.step(o, on ? 1f : 0f, p.dt * 7f));
            int bg = VeloAnim.lerpArgb(0x0CFFFFFF, VeloUi.withAlpha(MenuKit.accent(), 42), sel);
            VeloDraw.fillRounded(p.c, bx, top, bw, 46, 9, p.a(VeloAnim.lerpArgb(bg, 0x1AFFFFFF, h * (1f - sel))));
            VeloDraw.strokeRounded(p.c, bx, top, bw, 46, 9, p.a(VeloAnim.lerpArgb(0x18FFFFFF, VeloUi.withAlpha(MenuKit.accent(), 160), sel)));
            drawHudIcon(p, id, bx + bw / 2 - 9, top + 7);
            class_2561 label = MenuKit.uiBold(parts[i][1]);
            MenuKit.text(p.c, field_22793, label, bx + (bw - field_22793.method_27525(label)) / 2, top + 31,
                p.a(on ? 0xFFFFFFFF : 0xFFB3A8A9));
            // A green dot marks parts that are currently enabled, independent of which part is
            // selected.
            boolean active = GuideSettings.enabled(id);
            if (active) {
                VeloDraw.fillCircle(p.c, bx + bw - 7f, top + 7f, 2.5f, p.a(0xFF39D98A));
            }
            // Buttons register clicks only on the live page. The tab sound plays only when the
            // pick actually changes.
            if (p.live) {
                hits.add(new Hit("hud_" + id, bx, top, bw, 46, () -> {
                    if (!id.equals(hudPick)) VeloUiSounds.tab();
                    hudPick = id;
                }));
            }
        }

        // The detail card fills the space under the buttons. Its preview is capped at 300 units or
        // half the page width.
        int dy = top + 56;
        int dh = p.h - 56 - 44;
        card(p, p.x, dy, p.w, dh, null, null);
        int pvw = Math.min(300, p.w / 2);
        previewBox(p, p.x + 8, dy + 8, pvw, dh - 16);
        drawHudPreview(p, hudPick, p.x + 8, dy + 8, pvw, dh - 16);

        int cx = p.x + pvw + 22;
        int cw = p.w - pvw - 32;
        // Controls take the width left after the preview plus 32 units of padding and spacing.
        hudControls(p, hudPick, cx, dy + 12, cw);
    }

    /** The on switch, style chips and colour swatches for one HUD part. */
    private void hudControls(Page p, String id, int x, int y, int w) {
        // Read once per draw. Swatch and chip clicks turn the part on directly, so they do not
        // depend on this value.
        boolean on = GuideSettings.enabled(id);
        String name = switch (id) {
            case "hearts" -> "Restyle my hearts";
            case "hunger" -> "Restyle my hunger bar";
            case "armor-bar" -> "Restyle my armor bar";
            case "hotbar" -> "Color my hotbar";
            case "glint-colorizer" -> "Color the enchant glint";
            default -> "Color my XP bar";
        };
        toggle(p, "hudon_" + id, x, y, w, name, on, v -> GuideSettings.setEnabled(id, v));

        // Which group carries the icon style, and which carries the bar colour.
        String styleLabel = switch (id) {
            case "hearts", "armor-bar" -> "Style";
            case "hunger" -> "Food Icon Style";
            case "glint-colorizer" -> "Mode";
            default -> null;
        };
        String colorTitle = switch (id) {
            case "hearts" -> "Heart Color";
            case "hunger" -> "Food Color (Recolored)";
            case "armor-bar" -> "Armor Color";
            case "hotbar" -> "Slot Color";
            case "glint-colorizer" -> "Glint Color";
            default -> "XP Bar Fill";
        };

        int cy = y + 30;
        if (styleLabel != null) {
            // Style options come from GuideSettings, and any starting with "Custom" are filtered
            // out. If none are left, the fallback choice is "".
            List<String> styles = GuideSettings.choices(id, styleLabel).stream()
                .filter(option -> !option.startsWith("Custom"))
                .toList();
            // Defaults to the first shown style when nothing is stored, so one chip is highlighted
            // even before the user picks.
            String cur = GuideSettings.choice(id, styleLabel, styles.isEmpty() ? "" : styles.get(0));
            label(p, x, cy, "Style");
            chips(p, "style_" + id, x, cy + 12, w, styles, cur, v -> {
                GuideSettings.setEnabled(id, true);
                GuideSettings.setChoice(id, styleLabel, v);
            });
            cy += 42;
        }

        // The hotbar has no style group (styleLabel is null). Its colour only shows when the
        // separate "Color The Slots" toggle is on.
        if (id.equals("hotbar")) {
            // Slot colouring is its own switch; turn it on beside the colour
            // so the pick visibly does something.
            if (!GuideSettings.toggle("hotbar", "Color The Slots") && on) {
                // This is a write made during drawing. It runs on every frame where the hotbar is
                // on but slot colouring is off, including frames of the outgoing page.
                GuideSettings.setToggle("hotbar", "Color The Slots", true);
            }
        }

        label(p, x, cy, "Color");
        // Falls back to the first swatch colour when the part has no stored colour, so that swatch
        // appears selected.
        int cur = GuideSettings.color(id, colorTitle, 0xFFE3262B);
        int sw = 18;
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = x + i * (sw + 6);
            int col = SWATCHES[i];
            // Ignores alpha, so an opaque swatch still matches the hotbar's translucent stored
            // colour.
            boolean sel = (cur & 0x00FFFFFF) == (col & 0x00FFFFFF);
            float h = p.live ? hover("sw_" + id + i, p.mx, p.my, sx, cy + 12, sw, sw, p.dt) : 0f;
            if (sel) VeloDraw.strokeRounded(p.c, sx - 2, cy + 10, sw + 4, sw + 4, 7, p.a(0xFFFFFFFF));
            VeloDraw.fillRounded(p.c, sx, cy + 12 - Math.round(h * 2), sw, sw, 6, p.a(col));
            if (p.live) {
                // Captures the colour from this frame so the click can reuse its alpha when
                // building the hotbar colour.
                int keep = cur;
                hits.add(new Hit("sw_" + id + i, sx, cy + 12, sw, sw, () -> {
                    GuideSettings.setEnabled(id, true);
                    // The hotbar keeps the slot colour's alpha (or a default);
                    // every other part gets an opaque colour.
                    int alpha = id.equals("hotbar") ? ((keep & 0xFF000000) == 0 ? 0x90000000 : (keep & 0xFF000000))
                        : 0xFF000000;
                    // Example: with a stored hotbar colour of 0x903BA7FF, picking swatch
                    // 0xFF39D98A stores 0x9039D98A. Any other part stores 0xFF39D98A. A zero alpha
                    // on the hotbar is replaced by 0x90.
                    GuideSettings.setColor(id, colorTitle, (col & 0x00FFFFFF) | alpha);
                    if (id.equals("hotbar")) GuideSettings.setToggle("hotbar", "Color The Slots", true);
                    VeloUiSounds.click(1.15f);
                }));
            }
        }

        int i = cy + 40;
        String noteTarget = switch (id) {
            case "hearts" -> "Hearts";
            case "hunger" -> "Hunger";
            case "armor-bar" -> "Armor & Durability";
            case "hotbar" -> "Hotbar Colors";
            case "glint-colorizer" -> "Glint Colorizer";
            default -> "XP & Locator Bar";
        };
        // The named target is the settings section where the full options for this part live.
        note(p, x, i, w, "More colors and your own drawings: Right Shift > " + noteTarget + ".");
    }

    // --------------------------------------------------------------------
    // Combat HUD
    // --------------------------------------------------------------------

    private void combatHud(Page p) {
        // Same 3 by 2 tile layout as the overlays page, but each widget is drawn at double size
        // onto a small sky scene.
        p.title("Combat HUD", "The counters PvP players check all the time - exactly as they show in game.");
        String[][] tiles = {
            {"totem-counter", "Totem counter"}, {"totem-pops", "Totem pops"},
            {"arrow-counter", "Arrow counter"}, {"pot-counter", "Potion counter"},
            {"cooldowns", "Cooldowns"}, {"armor-durability", "Armor durability"}
        };
        int gap = 8;
        int cols = 3;
        int tw = (p.w - gap * (cols - 1)) / cols;
        int top = p.y + 42;
        int th = (p.h - 42 - gap) / 2;

        for (int i = 0; i < tiles.length; i++) {
            String id = tiles[i][0];
            int tx = p.x + (i % cols) * (tw + gap);
            int ty = top + (i / cols) * (th + gap);
            boolean on = GuideSettings.enabled(id);
            card(p, tx, ty, tw, th, null, null);

            // A little piece of world for the widget to sit on.
            int pvh = th - 34;
            previewBox(p, tx + 6, ty + 6, tw - 12, pvh);
            // Each tile gets its own scissor inside the preview box, because the doubled widgets
            // can reach past it.
            p.c.method_44379(tx + 7, ty + 7, tx + tw - 7, ty + 6 + pvh - 1);
            sky(p, tx + 6, ty + 6, tw - 12, pvh);
            p.c.method_51448().pushMatrix();
            // The origin moves to the preview centre before scaling by 2, so drawCombatWidget can
            // lay everything out around (0, 0).
            p.c.method_51448().translate(tx + 6 + (tw - 12) / 2, ty + 6 + pvh / 2);
            p.c.method_51448().scale(2f, 2f);
            drawCombatWidget(p, id, on);
            p.c.method_51448().popMatrix();
            // Drawn before the tile's scissor is released, so the "OFF" label is clipped along
            // with the widget.
            if (!on) {
                MenuKit.text(p.c, field_22793, MenuKit.small("OFF"), tx + 12, ty + 11, p.a(0xFF8E8384));
            }
            p.c.method_44380();

            toggle(p, "cb_" + id, tx + 9, ty + th - 25, tw - 18, tiles[i][1], on,
                v -> GuideSettings.setEnabled(id, v));
        }
    }

    /** One combat widget, centred on the origin, dimmed when it is off. */
    private void drawCombatWidget(Page p, String id, boolean on) {
        // Shared clock in seconds since open. The counts below are pure functions of it, so they
        // loop on their own.
        float t = time();
        int a = on ? 0xFF : 120;
        float am = a / 255f * p.alpha;
        switch (id) {
            case "totem-counter", "arrow-counter", "pot-counter" -> {
                int count = switch (id) {
                    // The % binds before the minus, so the totem count cycles 3, 2, 1 every 1.6 s,
                    // the arrows count 64 down to 25 at three per second, and potions run 12 down
                    // to 1 every 1.2 s.
                    case "totem-counter" -> 3 - (int) (t / 1.6f) % 3;
                    case "arrow-counter" -> 64 - (int) (t * 3) % 40;
                    default -> 12 - (int) (t / 1.2f) % 12;
                };
                String label = String.valueOf(count);
                int w = 44;
                VeloDraw.fillRounded(p.c, -w / 2, -11, w, 22, 6, VeloUi.withAlpha(0xFF101014,
                    Math.round(0x90 * am)));
                int col = VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am));
                if (id.equals("pot-counter")) {
                    // In a world the potion comes from item(). On the menu it is built from two
                    // textures: a red-tinted overlay under the bottle.
                    if (inWorld()) {
                        item(p.c, "minecraft:splash_potion", "item/splash_potion", -w / 2 + 4, -8, col);
                    } else {
                        tex(p.c, "item/potion_overlay", -w / 2 + 4, -8, 16,
                            VeloUi.withAlpha(0xFFF82423, Math.round(255 * am)));
                        tex(p.c, "item/splash_potion", -w / 2 + 4, -8, 16, col);
                    }
                } else {
                    tex(p.c, id.equals("totem-counter") ? "item/totem_of_undying" : "item/arrow",
                        -w / 2 + 4, -8, 16, col);
                }
                // Only the totem count changes colour: red at 0, amber at 1, green otherwise. The
                // arrow and potion counts stay white.
                int color = id.equals("totem-counter")
                    ? (count == 0 ? 0xFFFF5555 : count == 1 ? 0xFFFFC53D : 0xFF6FE39A) : 0xFFFFFFFF;
                int tw = HudLook.measure(label);
                // The number is centred in the space right of the 16-pixel icon, that is within w
                // - 28 = 16 units starting 24 units from the left edge.
                HudLook.draw(p.c, label, -w / 2 + 24 + (w - 28 - tw) / 2, -4,
                    VeloUi.withAlpha(color, Math.round(255 * am)));
            }
            case "totem-pops" -> {
                // Pops cycle 1 to 4 every 1.3 s each. The box width is measured from the name and
                // count, so it grows as the text gets wider.
                int pops = 1 + (int) (t / 1.3f) % 4;
                String name = "Steve";
                String n = "×" + pops;
                int w = 24 + HudLook.measure(name) + 10 + HudLook.measure(n) + 8;
                VeloDraw.fillRounded(p.c, -w / 2, -11, w, 22, 6, VeloUi.withAlpha(0xFF101014, Math.round(0x90 * am)));
                tex(p.c, "item/totem_of_undying", -w / 2 + 4, -8, 16, VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
                HudLook.draw(p.c, name, -w / 2 + 24, -4, VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
                HudLook.draw(p.c, n, w / 2 - 8 - HudLook.measure(n), -4, VeloUi.withAlpha(0xFFFFC53D, Math.round(255 * am)));
            }
            case "cooldowns" -> {
                int cell = 22;
                // Progress falls from 1 to 0 over each 3 s. At 1.5 s it is 0.5, and the label
                // reads "1.5s".
                float progress = 1f - (t % 3f) / 3f;
                float ccx = 0;
                float ccy = -4;
                VeloDraw.fillCircle(p.c, ccx, ccy, cell / 2f, VeloUi.withAlpha(0xFF101014, Math.round(0x99 * am)));
                item(p.c, "minecraft:ender_pearl", "item/ender_pearl", -8, Math.round(ccy) - 8, VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
                // The colour moves from green toward red as progress rises. At progress 0.5, r =
                // 0x6F + 0x90·0.5 = 183 and g = 0xE3 - 0x8E·0.5 = 156.
                int r = (int) (0x6F + (0xFF - 0x6F) * progress);
                int g = (int) (0xE3 + (0x55 - 0xE3) * progress);
                int accent = 0xFF000000 | (r << 16) | (g << 8) | 0x55;
                // A faint full ring first, then the remaining part drawn over it, starting at
                // 360·(1 - progress) and spanning 360·progress.
                VeloDraw.strokeArc(p.c, ccx, ccy, cell / 2f - 1.5f, 2f, 0, 360, VeloUi.withAlpha(0xFFFFFFFF, Math.round(0x40 * am)));
                VeloDraw.strokeArc(p.c, ccx, ccy, cell / 2f - 1.5f, 2f, 360f * (1f - progress), 360f * progress,
                    VeloUi.withAlpha(accent, Math.round(255 * am)));
                // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
                String label = String.format(Locale.ROOT, "%.1fs", progress * 3f);
                HudLook.draw(p.c, label, -HudLook.measure(label) / 2, Math.round(ccy) + cell / 2 + 1,
                    VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
            }
            default -> {
                String[] armor = {"item/diamond_helmet", "item/diamond_chestplate",
                                  "item/diamond_leggings", "item/diamond_boots"};
                // Durability is out of 528. The chestplate cycles from 528 down to 409 at nine
                // points per second; the other pieces stay fixed.
                int[] dur = {363, 528 - (int) (t * 9) % 120, 495, 429};
                for (int i = 0; i < 4; i++) {
                    int ry = -17 + i * 9;
                    p.c.method_51448().pushMatrix();
                    p.c.method_51448().translate(-16, ry);
                    p.c.method_51448().scale(0.5f, 0.5f);
                    tex(p.c, armor[i], 0, 0, 16, VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
                    p.c.method_51448().popMatrix();
                    // Thresholds: above 60% of 528 is green, above 30% is amber, otherwise red.
                    // For example, 363 / 528 ≈ 0.69 is green.
                    float frac = dur[i] / 528f;
                    int col = frac > 0.6f ? 0xFF6FE39A : frac > 0.3f ? 0xFFFFC53D : 0xFFFF5555;
                    p.c.method_51448().pushMatrix();
                    p.c.method_51448().translate(-6, ry + 1);
                    p.c.method_51448().scale(0.6f, 0.6f);
                    HudLook.draw(p.c, String.valueOf(dur[i]), 0, 0, VeloUi.withAlpha(col, Math.round(255 * am)));
                    p.c.method_51448().popMatrix();
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Clips
    // --------------------------------------------------------------------

    private void clips(Page p) {
        // A wide preview on the left with a toggle, a cost badge, notes and the save key on the
        // right.
        p.title("Clip your best moments", "Like Medal, built in and free: press a key and the last seconds are saved.");
        int top = p.y + 44;
        int chh = p.h - 44;
        // With a 596-unit page the preview is min(330, 357) = 330 wide, leaving 596 - 330 - 32 =
        // 234 for the text column.
        int pvw = Math.min(330, p.w * 3 / 5);

        card(p, p.x, top, p.w, chh, null, null);
        previewBox(p, p.x + 8, top + 8, pvw, chh - 16);
        drawClipPreview(p, p.x + 8, top + 8, pvw, chh - 16);

        int x = p.x + pvw + 22;
        int w = p.w - pvw - 32;
        boolean on = GuideSettings.enabled("clips");
        toggle(p, "clips_on", x, top + 14, w, "Record clips", on,
            v -> GuideSettings.setEnabled("clips", v));
        perfBadge(p, x, top + 44, "Small FPS cost while it records");
        // note() wraps at the column width, 11 units per line, so this text needs the 38 units
        // reserved before the next note at +104.
        note(p, x, top + 66, w, "Velo keeps the last moments in memory and saves them when you press F8 - no recording running all the time on disk.");
        note(p, x, top + 104, w, "Watch, trim and share them in Right Shift > Clips & Screenshots.");

        // The save key, shown like a key cap.
        keycap(p, x, top + chh - 40, "F8", on);
        // Placed next to the keycap that keycap() draws 40 units from the card bottom, with the
        // text 8 units lower so it lines up with the cap's label.
        MenuKit.text(p.c, field_22793, MenuKit.ui("Save a clip"), x + 34, top + chh - 32, p.a(0xFFB3A8A9));
    }

    // --------------------------------------------------------------------
    // PvP
    // --------------------------------------------------------------------

    private void pvp(Page p) {
        // Three columns: crosshair choice, attack indicator style, and the old-animation and
        // sprint toggles.
        p.title("PvP", "The basics most players set up first.");
        int gap = 10;
        int cw = (p.w - gap * 2) / 3;
        int top = p.y + 44;
        int chh = p.h - 44;

        // Crosshair: draw one now, or equip one you already made.
        int x0 = p.x;
        card(p, x0, top, cw, chh, "Crosshair", null);
        previewBox(p, x0 + 8, top + 26, cw - 16, 84);
        drawCrosshairPreview(p, x0 + 8, top + 26, cw - 16, 84);
        // Keys are copied into a list so the first four can be taken with subList. Their order
        // follows the library map's iteration order.
        List<String> library = new ArrayList<>(CrosshairManager.library().keySet());
        // An empty string stands for no equipped crosshair, which the cur calculation below treats
        // as Vanilla.
        String equipped = CrosshairManager.equipped().map(d -> d.id()).orElse("");
        boolean custom = GuideSettings.enabled("custom-crosshair");
        int ry = top + 26 + 84 + 10;
        // With no saved crosshairs the card offers a toggle and a button that opens
        // CrosshairSelectScreen with this screen as its parent.
        if (library.isEmpty()) {
            toggle(p, "xh_on", x0 + 10, ry, cw - 20, "Custom crosshair", custom,
                v -> GuideSettings.setEnabled("custom-crosshair", v));
            button(p.c, "xh_edit", "Draw one", x0 + 10, ry + 28, cw - 20, 22, false,
                p.mx, p.my, p.dt, p.alpha, () -> class_310.method_1551().method_1507(new CrosshairSelectScreen(this)));
        } else {
            List<String> names = new ArrayList<>(List.of("Vanilla"));
            // At most four saved crosshairs appear as chips, shown by display name after the fixed
            // "Vanilla" chip.
            for (String id : library.subList(0, Math.min(4, library.size()))) {
                names.add(CrosshairManager.library().get(id).name());
            }
            // "Vanilla" is highlighted unless the custom crosshair is on and the equipped id is
            // still in the library. A stale equipped id also falls back to Vanilla.
            String cur = custom && !equipped.isEmpty()
                ? CrosshairManager.library().getOrDefault(equipped, null) == null ? "Vanilla"
                    : CrosshairManager.library().get(equipped).name() : "Vanilla";
            // Chips identify crosshairs by display name, so if two share a name the first match in
            // the library's iteration order is the one equipped.
            chips(p, "xh", x0 + 10, ry, cw - 20, names, cur, v -> {
                if (v.equals("Vanilla")) {
                    GuideSettings.setEnabled("custom-crosshair", false);
                    return;
                }
                for (Map.Entry<String, CrosshairDefinition> e : CrosshairManager.library().entrySet()) {
                    if (e.getValue().name().equals(v)) {
                        CrosshairManager.equip(e.getKey());
                        GuideSettings.setEnabled("custom-crosshair", true);
                        return;
                    }
                }
            });
        }

        // Attack Indicator
        int x1 = p.x + cw + gap;
        card(p, x1, top, cw, chh, "Attack indicator", null);
        previewBox(p, x1 + 8, top + 26, cw - 16, 84);
        boolean ind = GuideSettings.enabled("attack-indicator");
        String style = GuideSettings.choice("attack-indicator", "Style", "Bar");
        // When the indicator is off the preview shows the "Vanilla" case, which draws the game's
        // own charge sprites.
        drawAttackPreview(p, x1 + 8, top + 26, cw - 16, 84, ind ? style : "Vanilla");
        toggle(p, "ai_on", x1 + 10, ry, cw - 20, "Velo indicator", ind,
            v -> GuideSettings.setEnabled("attack-indicator", v));
        chips(p, "ai", x1 + 10, ry + 28, cw - 20, GuideSettings.choices("attack-indicator", "Style"), style, v -> {
            GuideSettings.setEnabled("attack-indicator", true);
            GuideSettings.setChoice("attack-indicator", "Style", v);
        });

        // Old Animations
        int x2 = p.x + (cw + gap) * 2;
        card(p, x2, top, cw, chh, "1.8 feel", null);
        previewBox(p, x2 + 8, top + 26, cw - 16, 84);
        boolean old = GuideSettings.enabled("old-animations");
        drawSwingPreview(p, x2 + 8, top + 26, cw - 16, 84, old);
        toggle(p, "old_on", x2 + 10, ry, cw - 20, "1.8 animations", old,
            v -> GuideSettings.setEnabled("old-animations", v));
        toggle(p, "sprint_on", x2 + 10, ry + 26, cw - 20, "Toggle sprint", GuideSettings.enabled("toggle-sprint"),
            v -> GuideSettings.setEnabled("toggle-sprint", v));
    }

    // --------------------------------------------------------------------
    // Done
    // --------------------------------------------------------------------

    private void done(Page p) {
        // Timed from entering the page, so the check pop replays each time the closing page is
        // reached.
        long now = System.nanoTime();
        float t = (now - stepChangedAt) / 1_000_000_000f;
        // The check and its circles scale from 0 to full over 0.6 s with the same cubic ease-out
        // as the rest of the screen.
        float pop = ease(Math.min(1f, t / 0.6f));
        int r = 26;
        class_327 tr = field_22793;
        class_2561 title = MenuKit.hero("You're all set");
        String[] lines = {
            "Right Shift opens everything you just set up - and a lot more.",
            "Your Locker has cloaks, wings, pets and emotes to try on."
        };
        // Total height of the stacked block: 2r + 26 + 22 + 12 + 2·13 + 22 + 24 = 184. On a
        // 306-tall page, top = p.y + max(10, 61 - 12) = p.y + 49.
        int blockH = r * 2 + 26 + 22 + 12 + lines.length * 13 + 22 + 24;
        int top = p.y + Math.max(10, (p.h - blockH) / 2 - 12);
        int cx = p.x + p.w / 2;
        int cy = top + r;

        int accent = MenuKit.accent();
        VeloDraw.fillCircle(p.c, cx, cy, (r + 16) * pop, p.a(VeloUi.withAlpha(accent, 16)));
        VeloDraw.fillCircle(p.c, cx, cy, (r + 8) * pop, p.a(VeloUi.withAlpha(accent, 28)));
        // A ring repeats every 1/0.45 ≈ 2.2 s. It expands from r + 4 to r + 34 while its alpha
        // falls to 0.
        float ring = (t * 0.45f) % 1f;
        float rr = r + 4 + ring * 30f;
        VeloDraw.strokeRounded(p.c, cx - rr, cy - rr, rr * 2, rr * 2, rr, 1.2f,
            VeloUi.withAlpha(accent, Math.round(64 * (1f - ring) * p.alpha * pop)));
        VeloDraw.fillCircle(p.c, cx, cy, r * pop, p.a(accent));
        // The check is drawn at the origin and scaled by pop around the circle centre, so it grows
        // from the middle.
        p.c.method_51448().pushMatrix();
        p.c.method_51448().translate(cx, cy);
        p.c.method_51448().scale(pop, pop);
        drawCheck(p.c, 0, 0, 16, p.a(MenuKit.onAccent()));
        p.c.method_51448().popMatrix();

        int y = cy + r + 26;
        MenuKit.text(p.c, tr, title, cx - tr.method_27525(title) / 2, y, p.a(0xFFEDE6E6));
        y += 34;
        for (String l : lines) {
            class_2561 line = MenuKit.ui(l);
            MenuKit.text(p.c, tr, line, cx - tr.method_27525(line) / 2, y, p.a(0xFFB3A8A9));
            y += 13;
        }
        class_2561 key = MenuKit.uiBold("R-Shift");
        // Uses the same width formula as keycap(), which lets the cap be centred by its left edge.
        int kw = Math.max(26, tr.method_27525(key) + 14);
        keycap(p, cx - kw / 2, y + 22, "R-Shift", true);
    }

    // --------------------------------------------------------------------
    // Controls
    // --------------------------------------------------------------------

    private int previewBox(Page p, int x, int y, int w, int h) {
        VeloDraw.fillRounded(p.c, x, y, w, h, 2, p.a(0xFF0A0A0E));
        VeloDraw.strokeRounded(p.c, x, y, w, h, 2, p.a(0x14FFFFFF));
        return h;
    }

    /**
     * Seconds since the screen opened. It is the shared clock for every looping preview, whichever
     * page is shown.
     */
    private float time() {
        return (System.nanoTime() - openedAt) / 1_000_000_000f;
    }

    /** The fire overlay on both sides, lowered and faded by the settings. */
    private void drawFirePreview(Page p, int x, int y, int w, int h, double lower, double opacity) {
        // Each preview scissors one unit inside its box so drawn scenes never cover the frame.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // 32 frames at 16 per second loop every 2 s. Each frame is 16 rows of the 512-row sheet.
        int frame = (int) (time() * 16) % 32;
        int fw = w * 6 / 10;
        int fh = h + 6;
        // The lowering is 1.1 times its share of the box height. For example, lower 0.3 in an
        // 84-unit box gives round(27.72) = 28 units down.
        int drop = (int) Math.round(lower * h * 1.1);
        // The flame alpha is 0xE5 scaled by the opacity setting and the page alpha. At opacity 0.1
        // and full page alpha that is round(22.9) = 23.
        int col = VeloUi.withAlpha(0xFFFFFFFF, (int) Math.round(0xE5 * opacity * p.alpha));
        for (int side = 0; side < 2; side++) {
            // Two flames, each 60% of the box width, pushed a sixth of their width past the left
            // and right edges, as in a first-person view.
            int fx = side == 0 ? x - fw / 6 : x + w - fw + fw / 6;
            p.c.method_25293(class_10799.field_56883, FIRE, fx, y + h - fh + drop + 12,
                0, frame * 16f, fw, fh, 16, 16, 16, 512, col);
        }
        crosshair(p, x + w / 2, y + h / 2);
        p.c.method_44380();
    }

    /** The shield texture, pushed down by the lower setting. */
    private void drawShieldPreview(Page p, int x, int y, int w, int h, double lower) {
        // The shield is drawn at 3.4 times size from 18% in and 42% down.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        crosshair(p, x + w / 2, y + h / 2);
        float scale = 3.4f;
        float sx = x + w * 0.18f;
        // The drop is 1.2 times the box height per unit of the setting. A value of 0.6 pushes the
        // shield 72% of the box lower, mostly below the clip.
        float sy = y + h * 0.42f + (float) (lower * h * 1.2);
        p.c.method_51448().pushMatrix();
        p.c.method_51448().translate(sx, sy);
        p.c.method_51448().scale(scale, scale);
        p.c.method_25293(class_10799.field_56883, SHIELD, 0, 0, 1f, 1f, 12, 22, 12, 22, 64, 64, p.a(0xFFFFFFFF));
        p.c.method_51448().popMatrix();
        p.c.method_44380();
    }

    /** A stylised mount that fades with the opacity setting. */
    private void drawMountPreview(Page p, int x, int y, int w, int h, double opacity) {
        // A simple animal made of rounded rectangles whose alpha follows the opacity setting,
        // above widening grass rows.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // Grass the mount stands on.
        for (int i = 0; i < 6; i++) {
            int pw = 8 + i * 10;
            int py = y + h / 2 + 4 + i * 7;
            VeloDraw.fillRounded(p.c, x + w / 2 - pw / 2, py, pw, 6, 1, p.a(0xFF8B6B3E));
        }
        // The shapes share one alpha. At opacity 0.05 and full page alpha that is round(12.75) =
        // 13, nearly invisible.
        int a = (int) Math.round(255 * opacity * p.alpha);
        int coat = VeloUi.withAlpha(0xFF6B4423, a);
        int dark = VeloUi.withAlpha(0xFF4A2E16, a);
        int mane = VeloUi.withAlpha(0xFF2A1A0E, a);
        // A ±1.5-unit bob at 5 rad/s. The body and mane are h tall and reach past the box, which
        // the clip trims.
        float bob = (float) Math.sin(time() * 5) * 1.5f;
        int nx = x + w / 2 - 22;
        int ny = (int) (y + h * 0.38f + bob);
        // Body, mane and ears.
        VeloDraw.fillRounded(p.c, nx, ny + 10, 44, h, 6, coat);
        VeloDraw.fillRounded(p.c, nx + 16, ny + 6, 12, h, 3, mane);
        VeloDraw.fillRounded(p.c, nx + 2, ny - 8, 9, 22, 3, dark);
        VeloDraw.fillRounded(p.c, nx + 33, ny - 8, 9, 22, 3, dark);

        crosshair(p, x + w / 2, y + h / 2 - 6);
        p.c.method_44380();
    }

    /** Ore blocks under a dark veil that Full Bright lifts. */
    private void drawCavePreview(Page p, int x, int y, int w, int h, boolean bright) {
        // Tiles larger than the box in a fixed pattern of ore textures, then lays a dark veil over
        // them that fades away when bright is on.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        String[] blocks = {"block/stone", "block/coal_ore", "block/stone", "block/iron_ore",
                           "block/deepslate", "block/diamond_ore", "block/stone", "block/gold_ore"};
        int size = 26;
        // Two extra columns and rows make sure the grid covers the box. The overflow is clipped.
        int cols = w / size + 2;
        int rows = h / size + 2;
        float s = size / 16f;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // The block index (3r + 5c) mod 8 gives a fixed, scattered pattern. Row 1, column
                // 1 gives 8 mod 8 = 0, a stone tile.
                tex(p.c, blocks[(r * 3 + c * 5) % blocks.length], x + c * size, y + r * size, size, p.a(0xFFFFFFFF));
            }
        }
        // Darkness. Full Bright lifts it; we model that by fading the veil.
        float lit = anim.merge("cave", bright ? 1f : 0f, (o, n) -> VeloAnim.step(o, bright ? 1f : 0f, p.dt * 3f));
        // The veil runs from alpha 218 when dark to 0 when the animated value reaches 1. The merge
        // start value equals the target, so opening the page shows no fade.
        int dark = Math.round(218 * (1f - lit) * p.alpha);
        p.c.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, VeloUi.withAlpha(0xFF02030A, dark));
        p.c.method_44380();
    }

    /**
     * Draws a row of simple trees whose positions and sizes scale with the FOV's projection
     * factor, plus the crosshair and a corner label.
     */
    private void drawFovPreview(Page p, int x, int y, int w, int h, int fov) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // Pillars at several depths, spread and sized by the FOV's projection
        // factor relative to 70.
        double k = Math.tan(Math.toRadians(35)) / Math.tan(Math.toRadians(Math.max(30, fov) / 2.0));
        // Example factors: FOV 70 gives k = 1. FOV 90 gives tan 35° / tan 45° ≈ 0.70, so trees
        // shrink and bunch toward the centre. FOV 110 gives ≈ 0.49.
        int cx = x + w / 2;
        int horizon = y + h / 2;
        double[] spots = {-1.6, -1.05, -0.55, 0.0, 0.6, 1.1, 1.7};
        for (int i = 0; i < spots.length; i++) {
            // Depth cycles 1, 1.5, 2 by index. Dividing both position and size by it makes the
            // further trees smaller and closer to the centre.
            double depth = 1.0 + (i % 3) * 0.5;
            // Horizontal spread is 45% of the box width per spot unit. The tree at spot 0 always
            // stands on the crosshair.
            int px = cx + (int) Math.round((spots[i] / depth) * (w * 0.45) * k);
            int ph = (int) Math.round((h * 0.42) * k / depth);
            int pw = Math.max(3, (int) Math.round(w * 0.06 * k / depth));
            int col = (i % 2 == 0) ? 0xFF6B4A2B : 0xFF4E7A35;
            VeloDraw.fillRounded(p.c, px - pw / 2, horizon - ph, pw, ph + 2, 1, p.a(col));
            VeloDraw.fillRounded(p.c, px - pw, horizon - ph - pw, pw * 2, pw * 2, 2, p.a(0xFF3C6B2A));
        }
        crosshair(p, cx, horizon);
        class_2561 t = MenuKit.small(fov >= 110 ? "QUAKE PRO" : "FOV " + fov);
        MenuKit.text(p.c, field_22793, t, x + 7, y + 7, p.a(fov == 70 ? 0xFF8E8384 : MenuKit.accentText()));
        p.c.method_44380();
    }

    /**
     * Draws a scrolling square or round map of invented terrain in the top-right of the box, with
     * a marker and a coordinate line in the HUD font.
     */
    private void drawMinimapPreview(Page p, int x, int y, int w, int h, boolean on, String shape) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // When the minimap is off, only the label is drawn; the scissor is released before the
        // early return.
        if (!on) {
            MenuKit.text(p.c, field_22793, MenuKit.small("MINIMAP OFF"), x + 7, y + 7, p.a(0xFF8E8384));
            p.c.method_44380();
            return;
        }
        // In a 92-unit box the map is min(80, 70) = 70 units wide, and r = 35.
        int size = Math.min(h - 12, 70);
        int mx = x + w - size - 8;
        int my = y + 6;
        // Any shape other than "Round" is drawn square.
        boolean round = shape.equals("Round");
        // Scrolling made-up terrain, one coloured cell per block.
        int cell = 5;
        // Scroll offsets move 6 and 3 units per second. Integer division by the cell size turns
        // them into world cell indices, so terrain steps by whole cells.
        float t = time();
        int offX = (int) (t * 6), offY = (int) (t * 3);
        int r = size / 2;
        for (int gy = 0; gy < size; gy += cell) {
            for (int gx = 0; gx < size; gx += cell) {
                // Round maps skip cells whose centre falls outside the circle. The corner cell at
                // (0, 0) has its centre 33 units off in both axes, and 33² + 33² = 2178 > 35² =
                // 1225, so it is skipped.
                if (round) {
                    int dx = gx + cell / 2 - r;
                    int dy = gy + cell / 2 - r;
                    if (dx * dx + dy * dy > r * r) continue;
                }
                int wx = (gx + offX) / cell;
                int wy = (gy + offY) / cell;
                // The hash adds a small per-cell jitter of up to 7·0.08 = 0.56 to the smooth sine
                // and cosine field, so band edges look uneven.
                int hsh = (wx * 73856093) ^ (wy * 19349663);
                double n = Math.sin(wx * 0.35) + Math.cos(wy * 0.3) + ((hsh >>> 8) & 7) * 0.08;
                // Height bands from the noise value: below -0.9, below -0.6, above 1.2, and
                // everything else each get their own colour.
                int col = n < -0.9 ? 0xFF2F6FB8 : n < -0.6 ? 0xFFD8C78A : n > 1.2 ? 0xFF2E5E22 : 0xFF4F8F3A;
                p.c.method_25294(mx + gx, my + gy, mx + gx + cell, my + gy + cell, p.a(col));
            }
        }
        // Border and the marker arrow.
        if (round) VeloDraw.strokeRounded(p.c, mx, my, size, size, r, 1.5f, p.a(0xFFFFFFFF));
        else VeloDraw.strokeRounded(p.c, mx, my, size, size, 3, p.a(0xFFFFFFFF));
        // The marker's two lines meet at the map centre, which is r in from the top-left corner in
        // both shapes.
        float ax = mx + r;
        float ay = my + r;
        VeloDraw.line(p.c, ax, ay - 4, ax - 3, ay + 3, 1.6f, p.a(0xFFFF3B44));
        VeloDraw.line(p.c, ax, ay - 4, ax + 3, ay + 3, 1.6f, p.a(0xFFFF3B44));

        // Coordinates in the HUD font, like every other readout.
        MenuKit.text(p.c, field_22793, HudLook.preview(hudFont(), "128, 64, -42"), mx, my + size + 3, p.a(0xFFFFFFFF));
        // Ends the scissor opened at the top of this method.
        p.c.method_44380();
    }

    /**
     * Shows three HUD readouts in the chosen font and background, plus the font name in the
     * corner, inside the box.
     */
    private void drawFontPreview(Page p, int x, int y, int w, int h, String font, String bg) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // The FPS value wobbles between 1174 and 1186 so the digits visibly change.
        int fps = 1180 + (int) (Math.sin(time() * 3) * 6);
        hudPill(p, x + 10, y + 10, String.valueOf(fps), "FPS", font, bg);
        hudPill(p, x + 10, y + 32, "18", "ms", font, bg);
        // The clock uses the real local time in 24-hour hh:mm form.
        LocalTime now = LocalTime.now();
        hudPill(p, x + w - 66, y + 10, String.format("%02d:%02d", now.getHour(), now.getMinute()), "", font, bg);
        class_2561 name = MenuKit.small(font.toUpperCase());
        MenuKit.text(p.c, field_22793, name, x + w - field_22793.method_27525(name) - 8, y + h - 12, p.a(0xFF8E8384));
        p.c.method_44380();
    }

    /**
     * Same fallbacks as the style page: with hud-style off, previews show the "Minecraft" font and
     * no background, whatever is stored.
     */
    private String hudFont() {
        return GuideSettings.enabled("hud-style") ? GuideSettings.choice("hud-style", "Font", "Inter") : "Minecraft";
    }

    /**
     * See hudFont: returns "None" when hud-style is off.
     */
    private String hudBackground() {
        return GuideSettings.enabled("hud-style") ? GuideSettings.choice("hud-style", "Background", "Glass") : "None";
    }

    /** One boxed readout in the given font and background. */
    private int hudPill(Page p, int x, int y, String value, String unit, String font, String bg) {
        // The unit is optional. An empty unit gets no text and no 3-unit gap.
        class_2561 v = HudLook.preview(font, value);
        class_2561 u = unit.isEmpty() ? null : HudLook.preview(font, unit);
        int vw = field_22793.method_27525(v);
        int uw = u == null ? 0 : field_22793.method_27525(u) + 3;
        // Width is the value, the optional unit with its gap, and 6 units of padding on each side.
        // The height is fixed at 16.
        int w = vw + uw + 12;
        // "None" draws text only. "Solid" uses an almost opaque fill; any other background name
        // gets the lighter translucent fill.
        if (!bg.equals("None")) {
            VeloDraw.fillRounded(p.c, x, y, w, 16, 5, p.a(bg.equals("Solid") ? 0xF0141418 : 0xA00C0C10));
        }
        MenuKit.text(p.c, field_22793, v, x + 6, y + 4, p.a(0xFFFFFFFF));
        if (u != null) {
            MenuKit.text(p.c, field_22793, u, x + 6 + vw + 3, y + 4, p.a(0xFFB4B4BE));
        }
        return w;
    }

    /** A small, self-contained animated scene for each on-screen counter, so
     *  every toggle shows its own readout doing something in the tile. */
    private void drawOverlayPreview(Page p, String id, int x, int y, int w, int h, boolean on) {
        // Each overlay id has its own tiny animated scene. Off tiles dim to 110/255 and show "OFF"
        // in the corner.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        String font = hudFont();
        String bg = hudBackground();
        // Passed to key() and used directly in the CPS text. pillCentered derives the same 255 or
        // 110 from its own on argument.
        int alphaMul = on ? 255 : 110;
        float t = time();
        int cx = x + w / 2;
        int cy = y + h / 2;
        switch (id) {
            case "keystrokes" -> {
                int k = 14;
                int g = 2;
                String[] keys = {"W", "A", "S", "D"};
                int[][] pos = {{0, -1}, {-1, 0}, {0, 0}, {1, 0}};
                // Eight phases at four per second loop every 2 s. W is held for phases 0 to 4, A
                // for 2 to 3, S for 6, and D for 5 to 6, so keys overlap the way strafing does.
                int phase = (int) (t * 4) % 8;
                boolean[] down = {phase < 5, phase == 2 || phase == 3, phase == 6, phase == 5 || phase == 6};
                for (int i = 0; i < 4; i++) {
                    int kx = cx - k / 2 + pos[i][0] * (k + g);
                    int ky = cy - k + pos[i][1] * (k + g) + 4;
                    key(p, kx, ky, k, k, keys[i], down[i] && on, font, alphaMul);
                }
                // A wide bar under the keys, three keys plus two gaps across, lit every third
                // half-second.
                key(p, cx - k / 2 - (k + g), cy + 7, k * 3 + g * 2, 7, "", (int) (t * 2) % 3 == 0 && on, font, alphaMul);
            }
            case "mouse-buttons" -> {
                // The left button is down for 35% of each 1/7 s and the right for 25% of each
                // 1/3.3 s. Both stay up while the tile is off.
                boolean l = on && (t * 7) % 1 < 0.35;
                boolean r = on && (t * 3.3) % 1 < 0.25;
                key(p, cx - 26, cy - 10, 25, 16, "LMB", l, font, alphaMul);
                key(p, cx + 1, cy - 10, 25, 16, "RMB", r, font, alphaMul);
                // CPS reads 0 | 0 when off. When on, the left figure moves between 7 and 11 with
                // sin(t).
                class_2561 cps = HudLook.preview(font, (on ? 9 + (int) (Math.sin(t) * 2) : 0) + " | " + (on ? 3 : 0) + " CPS");
                MenuKit.text(p.c, field_22793, cps, cx - field_22793.method_27525(cps) / 2, cy + 10,
                    VeloUi.withAlpha(0xFFFFFFFF, Math.round(alphaMul * p.alpha)));
            }
            case "fps-counter" -> pillCentered(p, cx, cy, String.valueOf(1180 + (int) (Math.sin(t * 3) * 6)), "FPS", font, bg, on);
            case "coordinates" -> {
                // Z runs from -42 down to -101, four blocks per second, then wraps back.
                int z = -42 - (int) (t * 4) % 60;
                pillCentered(p, cx, cy - 9, "XYZ", "128 64 " + z, font, bg, on);
                pillCentered(p, cx, cy + 9, "Facing", "north", font, bg, on);
            }
            case "clock" -> {
                LocalTime now = LocalTime.now();
                pillCentered(p, cx, cy, String.format("%02d:%02d", now.getHour(), now.getMinute()),
                    now.getSecond() % 2 == 0 ? "" : "", font, bg, on);
            }
            default -> {
                // The timer counts down from 84 s and loops. At 84 it reads "1:24".
                int left = 84 - (int) (t % 84);
                VeloDraw.fillCircle(p.c, cx - 34, cy, 5f, VeloUi.withAlpha(0xFF7CAFC6, Math.round(alphaMul * p.alpha)));
                pillCentered(p, cx + 6, cy, "Speed II", String.format("%d:%02d", left / 60, left % 60), font, bg, on);
            }
        }
        if (!on) MenuKit.text(p.c, field_22793, MenuKit.small("OFF"), x + 6, y + 5, p.a(0xFF8E8384));
        p.c.method_44380();
    }

    /**
     * Centres a readout on (cx, cy) using the same width formula as hudPill. Its background alpha
     * is 240 for Solid or 160 otherwise, reduced to 110/255 of that when off.
     */
    private void pillCentered(Page p, int cx, int cy, String value, String unit, String font, String bg, boolean on) {
        class_2561 v = HudLook.preview(font, value);
        class_2561 u = unit.isEmpty() ? null : HudLook.preview(font, unit);
        int w = field_22793.method_27525(v) + (u == null ? 0 : field_22793.method_27525(u) + 3) + 12;
        // Brightness mirrors drawOverlayPreview's alphaMul, so the pills dim with the rest of the
        // tile.
        int a = on ? 255 : 110;
        int x = cx - w / 2;
        int y = cy - 8;
        // Only "None" draws no background, as in hudPill.
        if (!bg.equals("None")) {
            VeloDraw.fillRounded(p.c, x, y, w, 16, 5,
                VeloUi.withAlpha(bg.equals("Solid") ? 0xFF141418 : 0xFF0C0C10,
                    Math.round((bg.equals("Solid") ? 240 : 160) * a / 255f * p.alpha)));
        }
        MenuKit.text(p.c, field_22793, v, x + 6, y + 4, VeloUi.withAlpha(0xFFFFFFFF, Math.round(a * p.alpha)));
        if (u != null) {
            MenuKit.text(p.c, field_22793, u, x + 6 + field_22793.method_27525(v) + 3, y + 4, VeloUi.withAlpha(0xFFB4B4BE, Math.round(a * p.alpha)));
        }
    }

    /**
     * A pressed key uses the accent fill at 224 alpha and drops 1 unit, with its label. Released
     * keys use a dark fill at 160.
     */
    private void key(Page p, int x, int y, int w, int h, String label, boolean down, String font, int alphaMul) {
        // The caller's dimming and the page alpha are combined into one multiplier so every part
        // of the key fades together.
        float am = alphaMul / 255f * p.alpha;
        int bg = down ? MenuKit.accent() : 0xFF0C0C10;
        VeloDraw.fillRounded(p.c, x, y + (down ? 1 : 0), w, h, 3,
            VeloUi.withAlpha(bg, Math.round((down ? 224 : 160) * am)));
        if (!label.isEmpty()) {
            class_2561 t = HudLook.preview(font, label);
            MenuKit.text(p.c, field_22793, t, x + (w - field_22793.method_27525(t)) / 2, y + (h - 8) / 2 + 1 + (down ? 1 : 0),
                VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * am)));
        }
    }

    /**
     * Reads the FOV from the game options object on each call.
     */
    private static int fov() {
        return class_310.method_1551().field_1690.method_41808().method_41753();
    }

    /**
     * All FOV changes on the view page pass through here, which sets the flag that makes finish()
     * save the profile and options.
     */
    private void setFov(int value) {
        FovModule.setFieldOfView(value);
        fovChanged = true;
    }

    // --------------------------------------------------------------------
    // Little scenes drawn into the previews
    // --------------------------------------------------------------------

    private void drawCapePreview(Page p, int x, int y, int w, int h, String style) {
        // A blocky figure walking in place with a cape below its shoulders. The cape is drawn as
        // horizontal texture slices whose tilt and sideways sway depend on the selected style.
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        float t = time();
        // A blocky little player walking in place.
        int unit = Math.max(2, (h - 14) / 34);
        int bodyW = unit * 8;
        int bodyH = unit * 12;
        int headS = unit * 8;
        int cx = x + w / 2;
        // A bounce of up to 0.6 unit at 4.4 rad/s. The legs alternate length with the same
        // frequency, in step with the bounce.
        float bob = (float) Math.abs(Math.sin(t * 4.4)) * unit * 0.6f;
        int top = y + 6 + headS + Math.round(bob);
        // Legs.
        int legH = unit * 12;
        // Signed leg offset. One leg gets longer by it while the other gets shorter.
        int step = Math.round((float) Math.sin(t * 4.4) * unit);
        p.c.method_25294(cx - bodyW / 2, top + bodyH, cx, top + bodyH + legH + step, p.a(0xFF15151C));
        p.c.method_25294(cx, top + bodyH, cx + bodyW / 2, top + bodyH + legH - step, p.a(0xFF191922));
        // Arms, drawn behind the body.
        p.c.method_25294(cx - bodyW / 2 - unit * 4, top, cx - bodyW / 2, top + bodyH, p.a(0xFF1B1B24));
        p.c.method_25294(cx + bodyW / 2, top, cx + bodyW / 2 + unit * 4, top + bodyH, p.a(0xFF1B1B24));
        // Body.
        p.c.method_25294(cx - bodyW / 2, top, cx + bodyW / 2, top + bodyH, p.a(0xFF20202A));
        // Head.
        p.c.method_25294(cx - headS / 2, top - headS, cx + headS / 2, top, p.a(0xFF262630));
        p.c.method_25294(cx - headS / 2, top - headS, cx + headS / 2, top - headS + 1, p.a(0x50FFFFFF));

        // The cloak hangs from between the shoulders, as on the player.
        int capeW = unit * 10;
        float capeLen = unit * 16;
        // Ten texture frames at 10 per second. Each frame starts 256 rows further down the
        // 2560-row sheet.
        int frame = (int) (t * 10) % 10;
        // The cape is cut into 32 strips so the tilt can vary along its length.
        int slices = 32;
        float walk = (float) (0.5 + 0.5 * Math.sin(t * 2.2));
        float stepSwing = (float) Math.abs(Math.sin(t * 4.4));
        float py = top + unit * 0.5f;
        // f is the strip's centre fraction down the cape, from 1/64 to 63/64. The cape angle, sway
        // and widening grow with it.
        for (int i = 0; i < slices; i++) {
            float f = (i + 0.5f) / slices;
            double angle;
            float side;
            // Each style gives an angle in radians and a sideways offset. "Classic" uses one rigid
            // angle for all strips. Both other styles scale the angle with f and add a ripple
            // travelling down the cape, the default with a stronger falloff and sway.
            switch (style) {
                case "Classic" -> {
                    // A stiff rod: sways, never flows.
                    angle = Math.toRadians(8 + 26 * walk + 7 * stepSwing);
                    side = (float) Math.sin(t * 1.1) * unit * 0.8f * f;
                }
                case "Wavey Capes" -> {
                    // A travelling ripple standing in for Wavey's motion.
                    angle = Math.toRadians((10 + 24 * walk) * f) + 0.32 * Math.sin(t * 5 - f * 9) * f;
                    side = (float) Math.sin(t * 3 - f * 5) * unit * 0.6f * f;
                }
                default -> {
                    // Velo's cloth: bottom half streams behind with the move.
                    angle = Math.toRadians((6 + 34 * walk + 6 * stepSwing) * (0.3 + 0.7 * Math.pow(f, 1.4)))
                        + 0.20 * Math.sin(t * 3.4 - f * 5.5) * f;
                    side = (float) (Math.sin(t * 4.2 - f * 4) * unit * 1.3 * f * f);
                }
            }
            // Strip height shrinks with the cosine of its angle. With capeLen 48, each strip is
            // 1.5 units tall, or 1.3 at 30°.
            float len = (capeLen / slices) * (float) Math.cos(angle);
            // Strips that tilt further are widened by up to 14% and drawn lighter.
            float grow = 1f + 0.14f * (float) Math.sin(angle) * f;
            int sw = Math.round(capeW * grow);
            int sx = Math.round(cx - sw / 2f + side);
            int syTop = Math.round(py);
            // Each strip advances the running y by at least 0.6, so the cape never folds to zero
            // height.
            py += Math.max(0.6f, len);
            int sh = Math.max(1, Math.round(py) - syTop);
            // The light factor ranges from 0.48 to 1.08 and is capped at 255 per channel, so
            // strips near flat stay at full brightness.
            float light = 0.78f + 0.30f * (float) Math.sin(angle);
            int c = Math.min(255, Math.round(255 * light));
            int col = p.a(0xFF000000 | (c << 16) | (c << 8) | c);
            // The texture row is offset into the current frame by f·256, so each strip samples its
            // own part of the cape image.
            p.c.method_25293(class_10799.field_56883, NEON, sx, syTop, 0,
                frame * 256f + f * 256f - 128f / slices, sw, sh, 160,
                Math.max(1, Math.round(256f / slices)), 160, 2560, col);
        }
        p.c.method_44380();
    }

    /**
     * Draws the selected HUD part at double size, centred in the preview, and tags it "VELO" or
     * "VANILLA" by whether the part is enabled.
     */
    private void drawHudPreview(Page p, String id, int x, int y, int w, int h) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        boolean on = GuideSettings.enabled(id);
        float scale = 2f;
        // The status rows are 81 units wide (ten icons 8 apart plus one), so 162 after scaling,
        // centred horizontally.
        int rowW = Math.round(81 * scale);
        int ox = x + (w - rowW) / 2;
        int oy = y + h / 2 - 9;
        p.c.method_51448().pushMatrix();
        p.c.method_51448().translate(ox, oy);
        p.c.method_51448().scale(scale, scale);
        // The last argument of each status row is how many icons are full: 8 hearts, 7 food, 6
        // armour.
        switch (id) {
            case "hearts" -> statusRow(p, "hearts", on, "Style", "Heart Color", HEART_FILL, HEART_OUTLINE,
                HEART_DETAIL, "hud/heart/full", "hud/heart/container", 8);
            case "hunger" -> statusRow(p, "hunger", on, "Food Icon Style", "Food Color (Recolored)",
                FOOD_FILL, FOOD_OUTLINE, FOOD_DETAIL, "hud/food_full", "hud/food_empty", 7);
            case "armor-bar" -> statusRow(p, "armor-bar", on, "Style", "Armor Color",
                ARMOR_FILL, ARMOR_OUTLINE, ARMOR_DETAIL, "hud/armor_full", "hud/armor_empty", 6);
            case "hotbar" -> hotbar(p, on);
            case "glint-colorizer" -> {
                String[] glinty = {"item/enchanted_book", "item/diamond_sword", "item/diamond_chestplate", "item/bow"};
                // When the part is off the default glint colour is used instead of the stored one.
                int glint = on ? GuideSettings.color("glint-colorizer", "Glint Color", 0xFF49C6FF) : 0xFF8A4FFF;
                for (int i = 0; i < 4; i++) {
                    // The glinted icon from GuideGlint, or the plain icon if none.
                    class_2960 t = GuideGlint.texture(glinty[i], glint, time());
                    // Falls back to the plain item texture when GuideGlint.texture returns null.
                    if (t != null) {
                        p.c.method_25293(class_10799.field_56883, t, i * 21, -4, 0, 0, 16, 16, 16, 16, 16, 16, p.a(0xFFFFFFFF));
                    } else {
                        tex(p.c, glinty[i], i * 21, -4, 16, p.a(0xFFFFFFFF));
                    }
                }
            }
            default -> xpBar(p, on);
        }
        p.c.method_51448().popMatrix();

        class_2561 tag = MenuKit.small(on ? "VELO" : "VANILLA");
        MenuKit.text(p.c, field_22793, tag, x + 8, y + 8, p.a(on ? MenuKit.accentText() : 0xFF8E8384));
        p.c.method_44380();
    }

    /**
     * Draws ten 9-pixel icons 8 apart, so neighbours overlap by one pixel. The first filled icons
     * are full and the rest empty, styled by the part's chosen style.
     */
    private void statusRow(Page p, String id, boolean on, String styleLabel, String colorLabel,
                           class_2960 fill, class_2960 outline, class_2960 detail, String vanillaFull,
                           String vanillaEmpty, int filled) {
        // A disabled part always shows plain vanilla icons, whatever style is stored.
        String style = on ? GuideSettings.choice(id, styleLabel, "Vanilla") : "Vanilla";
        int color = GuideSettings.color(id, colorLabel, 0xFFE3262B);
        for (int i = 0; i < 10; i++) {
            // The colour defaults to the first swatch colour, matching the default in hudControls.
            int ix = i * 8;
            boolean full = i < filled;
            // Styles starting with "Velo" tint the fill layer with the part colour for full icons.
            // Empty icons use a fixed dark fill.
            if (style.startsWith("Velo")) {
                p.c.method_25293(class_10799.field_56883, fill, ix, 0, 0, 0, 9, 9, 9, 9, 9, 9,
                    p.a(full ? color : 0xFF2B2323));
                p.c.method_25293(class_10799.field_56883, full ? detail : outline, ix, 0, 0, 0, 9, 9, 9, 9, 9, 9,
                    p.a(full ? 0xFFFFFFFF : 0xFF000000));
            } else if (style.startsWith("Vanilla") && !style.equals("Vanilla")) {
                // Styles that start with "Vanilla" but are not exactly "Vanilla" draw the empty
                // sprite, then a recoloured full sprite from StatusBarIcons. If that returns null,
                // the plain full sprite is used.
                p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", vanillaEmpty), ix, 0, 9, 9);
                if (full) {
                    class_2960 recolored = StatusBarIcons.recoloredSprite(vanillaFull, color);
                    if (recolored != null) StatusBarIcons.drawSquare(p.c, recolored,
                        StatusBarIcons.recoloredSize(vanillaFull, color), ix, 0, false, 0xFFFFFFFF);
                    else p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", vanillaFull), ix, 0, 9, 9);
                }
            } else {
                // Exactly "Vanilla", or any other name, draws the stock empty and full sprites.
                p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", vanillaEmpty), ix, 0, 9, 9);
                if (full) p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", vanillaFull), ix, 0, 9, 9);
            }
        }
    }

    /**
     * Draws the hotbar sprite at 0.45 inside the preview's 2× scale, about 0.9 overall, with
     * optional slot tints, five item icons and a moving selection frame.
     */
    private void hotbar(Page p, boolean on) {
        p.c.method_51448().pushMatrix();
        // Coordinates below are in hotbar sprite pixels: slots start 3 pixels in and sit 20 apart.
        p.c.method_51448().scale(0.45f, 0.45f);
        p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/hotbar"), 0, 0, 182, 22);
        // The slot colour keeps its own alpha. The default 0x90 alpha is scaled by 0.55, giving
        // 144·0.55 ≈ 79 at full page alpha.
        int color = GuideSettings.color("hotbar", "Slot Color", 0x903BA7FF);
        // Slot tints appear only when the hotbar is enabled and its "Color The Slots" toggle is
        // also on.
        if (on && GuideSettings.toggle("hotbar", "Color The Slots")) {
            for (int i = 0; i < 9; i++) {
                p.c.method_25294(3 + i * 20, 3, 3 + i * 20 + 16, 19,
                    VeloUi.withAlpha(color, Math.round(((color >>> 24) & 255) * 0.55f * p.alpha)));
            }
        }
        String[] items = {"item/diamond_sword", "item/bow", "item/golden_apple", "block/cobblestone", "item/ender_pearl"};
        for (int i = 0; i < items.length; i++) tex(p.c, items[i], 3 + i * 20, 3, 16, p.a(0xFFFFFFFF));
        // The selection frame steps across the five filled slots at 1.2 per second, so slots 6 to
        // 9 are never selected.
        int sel = (int) (time() * 1.2f) % 5;
        p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/hotbar_selection"),
            -1 + sel * 20, -1, 24, 23);
        p.c.method_51448().popMatrix();
    }

    /**
     * Draws a thin XP bar with a pulsing fill and the level number above it in the fill colour.
     * Colours fall back to the defaults when the part is off.
     */
    private void xpBar(Page p, boolean on) {
        int fill = on ? GuideSettings.color("xp-bar", "XP Bar Fill", 0xFF80FF20) : 0xFF80FF20;
        int bg = on ? GuideSettings.color("xp-bar", "XP Bar Background", 0xFF1A1A1A) : 0xFF1A1A1A;
        // Fill fraction swings between 0.35 and 0.85 with a period of about 7.9 s.
        float prog = 0.35f + 0.5f * (float) ((Math.sin(time() * 0.8) + 1) / 2);
        // Stored colours are forced opaque with OR, so a translucent stored colour still shows
        // solid here.
        VeloDraw.fillRounded(p.c, 0, 4, 81, 3, 1, p.a(0xFF000000 | bg));
        VeloDraw.fillRounded(p.c, 0, 4, Math.round(81 * prog), 3, 1, p.a(0xFF000000 | fill));
        class_2561 lvl = class_2561.method_43470("30");
        p.c.method_27535(field_22793, lvl, 40 - field_22793.method_27525(lvl) / 2, -6, p.a(0xFF000000 | fill));
    }

    /**
     * Icon for each part button, placed in an 18-wide slot. Vanilla HUD sprites are 9 pixels and
     * inset by 4; item textures are 16 and inset by 1.
     */
    private void drawHudIcon(Page p, String id, int x, int y) {
        switch (id) {
            case "hearts" -> p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/heart/full"), x + 4, y + 4, 9, 9);
            case "hunger" -> p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/food_full"), x + 4, y + 4, 9, 9);
            case "armor-bar" -> p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/armor_full"), x + 4, y + 4, 9, 9);
            case "hotbar" -> tex(p.c, "item/diamond_sword", x + 1, y, 16, p.a(0xFFFFFFFF));
            case "glint-colorizer" -> tex(p.c, "item/enchanted_book", x + 1, y, 16, p.a(0xFFFFFFFF));
            default -> tex(p.c, "item/experience_bottle", x + 1, y, 16, p.a(0xFFFFFFFF));
        }
    }

    /**
     * Draws a skyline with a recording dot and a slide-in "Clip saved" toast on a 4 s loop when
     * clips are on, or a single off label otherwise.
     */
    private void drawClipPreview(Page p, int x, int y, int w, int h) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // A row of block towers on the horizon.
        for (int i = 0; i < 5; i++) {
            int bx = x + 20 + i * 46;
            // Tower heights are 30 plus (37i mod 40): 30, 67, 64, 61, 58, giving a fixed uneven
            // skyline.
            int bh = 30 + (i * 37) % 40;
            VeloDraw.fillRounded(p.c, bx, y + h - 26 - bh, 30, bh, 2, p.a(0xFF2E3B2A));
        }
        crosshair(p, x + w / 2, y + h / 2);

        boolean on = GuideSettings.enabled("clips");
        // Position within the repeating 4 s toast cycle.
        float cycle = time() % 4f;
        if (on) {
            float pulse = (float) (0.6 + 0.4 * Math.sin(time() * 4));
            VeloDraw.fillCircle(p.c, x + 12f, y + 12f, 3.5f, VeloUi.withAlpha(0xFFE5484D, Math.round(255 * pulse * p.alpha)));
            MenuKit.text(p.c, field_22793, MenuKit.small("REC · LAST 30 S"), x + 20, y + 9, p.a(0xFFB3A8A9));
            // Clip saved toast comes and goes on its own.
            float in = cycle < 1.2f ? ease(Math.min(1f, cycle / 0.35f)) * (cycle > 0.9f ? (1f - (cycle - 0.9f) / 0.3f) : 1f) : 0f;
            // The toast shows for the first 1.2 s of each cycle. It eases in over 0.35 s and fades
            // linearly from 0.9 s. At 1.05 s, in = 0.5, then ease(0.5) = 0.875 slides it 140 of
            // its 160 units.
            if (in > 0) {
                int tw = 150;
                // Slides in from the right edge. The 10 extra units leave a gap between the toast
                // and the box edge.
                int tx = x + w - Math.round((tw + 10) * ease(in));
                int ty = y + h - 40;
                VeloDraw.fillRounded(p.c, tx, ty, tw, 30, 7, p.a(0xF0151519));
                VeloDraw.fillRounded(p.c, tx, ty, 3, 30, 2, p.a(MenuKit.accent()));
                MenuKit.text(p.c, field_22793, MenuKit.uiBold("Clip saved"), tx + 10, ty + 6, p.a(MenuKit.accentText()));
                MenuKit.text(p.c, field_22793, MenuKit.ui("30 seconds · Right Shift > Clips"), tx + 10, ty + 17, p.a(0xFFB3A8A9));
            }
        } else {
            MenuKit.text(p.c, field_22793, MenuKit.small("CLIPS OFF"), x + 10, y + 9, p.a(0xFF8E8384));
        }
        p.c.method_44380();
    }

    /**
     * Shows the equipped custom texture at 32 pixels when custom crosshairs are on and one is
     * equipped. Otherwise it shows the game's crosshair sprite at double size.
     */
    private void drawCrosshairPreview(Page p, int x, int y, int w, int h) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        Optional<CrosshairDefinition> equipped = CrosshairManager.equipped();
        // Both conditions are needed: an equipped crosshair alone is ignored while the
        // custom-crosshair module is off.
        boolean custom = GuideSettings.enabled("custom-crosshair") && equipped.isPresent();
        if (custom) {
            class_2960 tex = CrosshairManager.textureIdentifier(equipped.get().id(), false);
            int s = 32;
            // If CrosshairManager has no texture for the id, nothing is drawn, not even the
            // vanilla sprite.
            if (tex != null) p.c.method_25293(class_10799.field_56883, tex, x + w / 2 - s / 2, y + h / 2 - s / 2,
                0, 0, s, s, s, s, s, s, p.a(0xFFFFFFFF));
        } else {
            // The actual vanilla sprite, scaled up.
            p.c.method_51448().pushMatrix();
            p.c.method_51448().translate(x + w / 2, y + h / 2);
            p.c.method_51448().scale(2f, 2f);
            vanillaCrosshair(p, 0, 0);
            p.c.method_51448().popMatrix();
        }
        p.c.method_44380();
    }

    /**
     * Draws the crosshair at double size with a charge indicator under it in the given style,
     * looping a fill and reset.
     */
    private void drawAttackPreview(Page p, int x, int y, int w, int h, String style) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        // The indicator refilling and firing, looped.
        float charge = Math.min(1f, (time() % 1.4f) / 1.1f);
        // Charge fills over 1.1 s, stays full for 0.3 s, then resets. The fill uses the stored
        // charge colour or the accent colour, forced opaque below.
        int fill = GuideSettings.color("attack-indicator", "Charge Color", MenuKit.accent());
        p.c.method_51448().pushMatrix();
        p.c.method_51448().translate(x + w / 2, y + h / 2 - 8);
        p.c.method_51448().scale(2f, 2f);
        vanillaCrosshair(p, 0, 0);
        // Every style draws its own idea of charge under the crosshair.
        switch (style) {
            case "Bar" -> {
                VeloDraw.fillRounded(p.c, -10, 9, 20, 3, 1, p.a(0x90000000));
                VeloDraw.fillRounded(p.c, -10, 9, Math.max(1, Math.round(20 * charge)), 3, 1, p.a(0xFF000000 | fill));
            }
            case "Thin Line" -> {
                p.c.method_25294(-11, 10, 11, 11, p.a(0x70000000));
                p.c.method_25294(-11, 10, -11 + Math.round(22 * charge), 11, p.a(0xFF000000 | fill));
            }
            default -> {
                // Vanilla's own charging indicator under the dot.
                p.c.method_52706(class_10799.field_56883,
                    class_2960.method_60655("minecraft", "hud/crosshair_attack_indicator_background"), -8, 9, 16, 4);
                // The vanilla progress width is round(charge·17) capped at 16. At charge 0.5 that
                // is round(8.5) = 9, and nothing is drawn at 0.
                int l = Math.round(charge * 17);
                if (l > 0) {
                    p.c.method_70846(class_10799.field_56883,
                        class_2960.method_60655("minecraft", "hud/crosshair_attack_indicator_progress"),
                        16, 4, 0, 0, -8, 9, Math.min(16, l), 4);
                }
            }
        }
        p.c.method_51448().popMatrix();
        p.c.method_44380();
    }

    /**
     * The game's 15-pixel crosshair sprite centred on the given point.
     */
    private void vanillaCrosshair(Page p, int cx, int cy) {
        p.c.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/crosshair"), cx - 7, cy - 7, 15, 15);
    }

    /**
     * Loops a sword swing: a single quick arc when old is true, or a slower arc with a dip
     * followed by a rest otherwise.
     */
    private void drawSwingPreview(Page p, int x, int y, int w, int h, boolean old) {
        p.c.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        sky(p, x, y, w, h);
        crosshair(p, x + w / 2, y + h / 2);
        // 1.8 swings in one quick swipe; modern adds a dip and a rest.
        float period = old ? 0.35f : 0.9f;
        // ph is the 0..1 position in the period, 0.35 s for the old swing and 0.9 s for the modern
        // one.
        float ph = (time() % period) / period;
        // The modern swing completes its sine arc by ph = 1/1.8 ≈ 0.56 and then stays at rest. The
        // old one uses the whole period.
        float swing = (float) Math.sin(Math.min(1f, ph * (old ? 1f : 1.8f)) * Math.PI);
        // The modern dip drops up to 10 units during the first 55% of the period. The old swing
        // never dips.
        float drop = old ? 0 : (ph > 0.55f ? 0 : (float) Math.sin(ph / 0.55f * Math.PI) * 10f);
        p.c.method_51448().pushMatrix();
        p.c.method_51448().translate(x + w * 0.66f, y + h * 0.62f + drop);
        p.c.method_51448().rotate((float) Math.toRadians(-35f - swing * 55f));
        p.c.method_51448().scale(3f, 3f);
        tex(p.c, "item/diamond_sword", -8, -8, 16, p.a(0xFFFFFFFF));
        p.c.method_51448().popMatrix();
        MenuKit.text(p.c, field_22793, MenuKit.small(old ? "1.8 SWING" : "MODERN SWING"), x + 8, y + 8,
            p.a(old ? MenuKit.accentText() : 0xFF8E8384));
        p.c.method_44380();
    }

    /**
     * Paints the top half of the box as eight gradient bands and the bottom half as grass with a
     * lighter top edge. Most previews build on this.
     */
    private void sky(Page p, int x, int y, int w, int h) {
        int bands = 8;
        for (int i = 0; i < bands; i++) {
            int c = VeloAnim.lerpArgb(0xFF2B4A72, 0xFF7FA9D8, i / (float) bands);
            // Band edges are halved because the sky fills only the top half. For h = 84, band 1
            // starts at (84/8)/2 = 5 units down.
            p.c.method_25294(x, y + (i * h / bands) / 2, x + w, y + ((i + 1) * h / bands) / 2, p.a(c));
        }
        // Grass.
        p.c.method_25294(x, y + h / 2, x + w, y + h, p.a(0xFF3F6B2E));
        p.c.method_25294(x, y + h / 2, x + w, y + h / 2 + 2, p.a(0xFF5C8F43));
    }

    /**
     * A 9-unit plus centred on the point, one unit thick.
     */
    private void crosshair(Page p, int cx, int cy) {
        p.c.method_25294(cx - 4, cy, cx + 5, cy + 1, p.a(0xC0FFFFFF));
        p.c.method_25294(cx, cy - 4, cx + 1, cy + 5, p.a(0xC0FFFFFF));
    }

    // --------------------------------------------------------------------
    // Shared controls
    // --------------------------------------------------------------------

    private void card(Page p, int x, int y, int w, int h, String title, String note) {
        // Every card uses the same faint fill and border. The title is optional, and the note
        // argument is not drawn.
        VeloDraw.fillRounded(p.c, x, y, w, h, 10, p.a(0x0AFFFFFF));
        VeloDraw.strokeRounded(p.c, x, y, w, h, 10, p.a(0x14FFFFFF));
        if (title != null) {
            MenuKit.text(p.c, field_22793, MenuKit.uiBold(title), x + 10, y + 9, p.a(0xFFEDE6E6));
        }
    }

    /**
     * Small uppercase heading in the muted colour.
     */
    private void label(Page p, int x, int y, String text) {
        MenuKit.text(p.c, field_22793, MenuKit.small(text.toUpperCase()), x, y, p.a(0xFF8E8384));
    }

    /**
     * Greedy word wrap at width w with 11-unit lines. A single word wider than w still gets its
     * own line because the overflow check needs a non-empty line. Empty text draws nothing.
     */
    private void note(Page p, int x, int y, int w, String text) {
        StringBuilder cur = new StringBuilder();
        int line = 0;
        for (String word : text.split(" ")) {
            String next = cur.isEmpty() ? word : cur + " " + word;
            // Measures the candidate line with the word added. If it overflows, the current line
            // is drawn and the word starts the next line.
            if (field_22793.method_27525(MenuKit.ui(next)) > w && !cur.isEmpty()) {
                MenuKit.text(p.c, field_22793, MenuKit.ui(cur.toString()), x, y + line * 11, p.a(0xFF8E8384));
                line++;
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(next);
            }
        }
        if (!cur.isEmpty()) {
            MenuKit.text(p.c, field_22793, MenuKit.ui(cur.toString()), x, y + line * 11, p.a(0xFF8E8384));
        }
    }

    /**
     * A small amber pill with a bolt icon and uppercase text, sized to the text plus 20.
     */
    private void perfBadge(Page p, int x, int y, String text) {
        class_2561 t = MenuKit.small(text.toUpperCase());
        int w = field_22793.method_27525(t) + 20;
        VeloDraw.fillRounded(p.c, x, y, w, 14, 5, p.a(0x26F5C33B));
        VeloDraw.strokeRounded(p.c, x, y, w, 14, 5, p.a(0x66F5C33B));
        drawBolt(p.c, x + 7, y + 7, p.a(0xFFF5C33B));
        MenuKit.text(p.c, field_22793, t, x + 14, y + 4, p.a(0xFFF5D27A));
    }

    /**
     * Key cap at least 26 units wide, with a dark lip 3 units lower for depth. Lit caps use the
     * accent fill and onAccent text.
     */
    private void keycap(Page p, int x, int y, String key, boolean lit) {
        class_2561 t = MenuKit.uiBold(key);
        // The same width formula is used by the closing page to centre its cap.
        int w = Math.max(26, field_22793.method_27525(t) + 14);
        VeloDraw.fillRounded(p.c, x, y + 3, w, 22, 6, p.a(0xFF0A0A0D));
        VeloDraw.fillRounded(p.c, x, y, w, 22, 6, p.a(lit ? VeloUi.withAlpha(MenuKit.accent(), 255) : 0xFF26262E));
        VeloDraw.strokeRounded(p.c, x, y, w, 22, 6, p.a(0x30FFFFFF));
        MenuKit.text(p.c, field_22793, t, x + (w - field_22793.method_27525(t)) / 2, y + 7, p.a(lit ? MenuKit.onAccent() : 0xFFFFFFFF));
    }

    /**
     * A labelled switch across the row width. The knob slides 16 units as the animated value goes
     * from 0 to 1. The label is fitted to w - 40 so it never runs under the switch.
     */
    private void toggle(Page p, String id, int x, int y, int w, String text, boolean on, Consumer<Boolean> set) {
        // Starts at the current state, so toggles are not animated when first shown, only after a
        // change.
        float v = anim.merge("tg_" + id, on ? 1f : 0f, (o, n) -> VeloAnim.step(o, on ? 1f : 0f, p.dt * 9f));
        float h = p.live ? hover("tg_" + id, p.mx, p.my, x, y, w, 20, p.dt) : 0f;
        MenuKit.text(p.c, field_22793, MenuKit.fit(field_22793, MenuKit.ui(text), w - 40), x, y + 6,
            p.a(VeloAnim.lerpArgb(0xFFB3A8A9, 0xFFEDE6E6, Math.max(v, h))));
        int sx = x + w - 30;
        VeloDraw.fillRounded(p.c, sx, y + 3, 30, 14, 7, p.a(VeloAnim.lerpArgb(0xFF2A2A33, MenuKit.accent(), v)));
        VeloDraw.fillCircle(p.c, sx + 7f + 16f * v, y + 10f, 5f, p.a(VeloAnim.lerpArgb(0xFFFFFFFF, MenuKit.onAccent(), v)));
        if (p.live) {
            // The click passes the opposite of the on value from this frame. It relies on the hit
            // list being rebuilt each frame, so the value is never stale by more than a frame.
            hits.add(new Hit("tg_" + id, x, y, w, 20, () -> {
                set.accept(!on);
                VeloUiSounds.toggle(!on);
            }));
        }
    }

    /**
     * Lays out pill buttons left to right, wrapping rows 22 units apart. The option equal to
     * current is highlighted, and a click calls pick only for a different option.
     */
    private void chips(Page p, String id, int x, int y, int w, List<String> options, String current, Consumer<String> pick) {
        int cx = x, cy = y;
        for (String option : options) {
            class_2561 t = MenuKit.uiBold(option);
            int cw = field_22793.method_27525(t) + 16;
            // Wraps when a chip would pass the right edge, unless it is already first on its row.
            // A chip wider than w therefore stays on its own row and overflows.
            if (cx + cw > x + w && cx > x) { cx = x; cy += 22; }
            boolean sel = option.equals(current);
            // Animation keys combine the group id and the option text, so identical option names
            // in two groups animate separately.
            float selected = anim.merge("ch_" + id + option, sel ? 1f : 0f, (o, n) -> VeloAnim.step(o, sel ? 1f : 0f, p.dt * 9f));
            float h = p.live ? hover("ch_" + id + option, p.mx, p.my, cx, cy, cw, 18, p.dt) : 0f;
            VeloDraw.fillRounded(p.c, cx, cy, cw, 18, 7, p.a(VeloAnim.lerpArgb(
                VeloAnim.lerpArgb(0x0EFFFFFF, 0x1CFFFFFF, h), VeloUi.withAlpha(MenuKit.accent(), 224), selected)));
            MenuKit.text(p.c, field_22793, t, cx + 8, cy + 5, p.a(VeloAnim.lerpArgb(
                VeloAnim.lerpArgb(0xFFB3A8A9, 0xFFFFFFFF, h), MenuKit.onAccent(), selected)));
            if (p.live) {
                hits.add(new Hit("ch_" + id + option, cx, cy, cw, 18, () -> {
                    // Clicking the selected chip does nothing and makes no sound.
                    if (!option.equals(current)) {
                        pick.accept(option);
                        VeloUiSounds.click(1.1f);
                    }
                }));
            }
            cx += cw + 5;
        }
    }

    /**
     * Draws a label, the formatted value, a 4-unit track filled to the value's position, and a
     * knob. Enabled sliders on the live page are registered for dragging.
     */
    private void slider(Page p, String id, int x, int y, int w, String text, double value,
                        double min, double max, DoubleFunction<String> format, boolean enabled, DoubleConsumer set) {
        // The enabled state animates the text and fill colours, so a disabled slider greys out
        // smoothly.
        float en = anim.merge("sl_en_" + id, enabled ? 1f : 0f, (o, n) -> VeloAnim.step(o, enabled ? 1f : 0f, p.dt * 7f));
        int textCol = VeloAnim.lerpArgb(0xFF8E8384, 0xFFB3A8A9, en);
        MenuKit.text(p.c, field_22793, MenuKit.ui(text), x, y, p.a(textCol));
        class_2561 val = MenuKit.uiBold(format.apply(value));
        MenuKit.text(p.c, field_22793, val, x + w - field_22793.method_27525(val), y,
            p.a(VeloAnim.lerpArgb(0xFF8E8384, 0xFFEDE6E6, en)));
        int ty = y + 14;
        // Position from 0 to 1 within min..max. Values outside the range are not clamped, so the
        // fill and knob would extend past the track.
        float f = (float) ((value - min) / (max - min));
        VeloDraw.fillRounded(p.c, x, ty, w, 4, 2, p.a(0xFF26262E));
        // The fill is at least 4 units wide so even the minimum value shows a rounded stub.
        VeloDraw.fillRounded(p.c, x, ty, Math.max(4, Math.round(w * f)), 4, 2,
            p.a(VeloAnim.lerpArgb(0xFF4A4A55, MenuKit.accent(), en)));
        boolean drag = dragging != null && dragging.id().equals(id);
        float h = p.live ? hover("sl_" + id, p.mx, p.my, x - 4, ty - 6, w + 8, 16, p.dt) : 0f;
        // The knob grows by 1.5 while held, and otherwise by the hover amount, up to 1.
        VeloDraw.fillCircle(p.c, x + w * f, ty + 2f, 5f + (drag ? 1.5f : h), p.a(0xFFFFFFFF));
        // The Slider record keeps the track rectangle and range that mouse handling uses. Its
        // callback wraps set so each drag step also plays the slider sound.
        if (p.live && enabled) {
            sliders.add(new Slider(id, x, ty, w, min, max, v -> {
                set.accept(v);
                VeloUiSounds.slider();
            }));
        }
    }

    /**
     * A pill button. The primary style uses the accent fill, darkened up to 8% toward black on
     * hover. The other style is a translucent white fill that brightens on hover.
     */
    private void button(class_332 context, String id, String text, int x, int y, int w, int h,
                        boolean primary, int mouseX, int mouseY, float dt, float alpha, Runnable action) {
        // Unlike the page helpers, hover and the hit are not gated by a live flag. The mouse
        // values passed in decide what is hovered.
        float hv = hover("bt_" + id, mouseX, mouseY, x, y, w, h, dt);
        int a = Math.round(255 * alpha);
        if (primary) {
            VeloDraw.fillRounded(context, x, y, w, h, h / 2f,
                VeloUi.withAlpha(VeloAnim.lerpArgb(MenuKit.accent(), 0xFF000000, 0.08f * hv), a));
        } else {
            VeloDraw.fillRounded(context, x, y, w, h, h / 2f,
                VeloUi.withAlpha(0xFFFFFFFF, Math.round((22 + 24 * hv) * alpha)));
        }
        class_2561 t = MenuKit.uiBold(text);
        MenuKit.text(context, field_22793, t, x + (w - field_22793.method_27525(t)) / 2, y + (h - 8) / 2 + 1,
            VeloUi.withAlpha(primary ? MenuKit.onAccent() : 0xFFFFFFFF, a));
        // Always registers a click target, whatever the alpha.
        hits.add(new Hit("bt_" + id, x, y, w, h, action));
    }

    /**
     * Returns an animated 0..1 hover amount for the rectangle, stored under "hv_" + id. It also
     * plays the hover sound once on entering, but only for HUD part buttons and footer buttons.
     */
    private float hover(String id, int mouseX, int mouseY, int x, int y, int w, int h, float dt) {
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Other controls also update the stored amount, but they never change hovered or make a
        // sound.
        if (over && !id.equals(hovered) && (id.startsWith("hud_") || id.startsWith("bt_"))) {
            hovered = id;
            VeloUiSounds.hover();
        } else if (!over && id.equals(hovered)) {
            hovered = null;
        }
        // Map.merge starts a new id at its target value. The rate uses at least 1/120 s so hover
        // keeps animating when dt reports 0.
        return anim.merge("hv_" + id, over ? 1f : 0f, (o, n) -> VeloAnim.step(o, over ? 1f : 0f, Math.max(dt, 1f / 120f) * 10f));
    }

    /**
     * Two thick strokes make a check mark of the given size, centred on (cx, cy).
     */
    private static void drawCheck(class_332 c, float cx, float cy, float size, int color) {
        float h = size / 2f;
        VeloDraw.line(c, cx - h, cy, cx - h * 0.25f, cy + h * 0.7f, 2.4f, color);
        VeloDraw.line(c, cx - h * 0.25f, cy + h * 0.7f, cx + h, cy - h * 0.6f, 2.4f, color);
    }

    /**
     * Three short strokes form a zig-zag bolt about 8 units tall, centred on (cx, cy).
     */
    private static void drawBolt(class_332 c, int cx, int cy, int color) {
        VeloDraw.line(c, cx + 1, cy - 4, cx - 2, cy + 1, 1.4f, color);
        VeloDraw.line(c, cx - 2, cy + 1, cx + 2, cy - 1, 1.4f, color);
        VeloDraw.line(c, cx + 2, cy - 1, cx - 1, cy + 4, 1.4f, color);
    }

    /**
     * Draws a vanilla texture at a square size, passing the png's real dimensions, read once per
     * path and cached, into the blit call.
     */
    private static void tex(class_332 context, String path, int x, int y, int size, int color) {
        // computeIfAbsent reads each path's header at most once while the map holds it. Later
        // draws of the same texture do no resource lookup.
        int[] wh = TEX_SIZE.computeIfAbsent(path, GuideScreen::textureSize);
        int w = wh[0];
        int h = wh[1];
        context.method_25293(class_10799.field_56883,
            class_2960.method_60655("minecraft", "textures/" + path + ".png"),
            x, y, 0f, 0f, size, size, w, w, w, h, color);
    }

    /**
     * Cache of texture sizes keyed by path. The concurrent map allows lookups from any thread.
     */
    private static final Map<String, int[]> TEX_SIZE = new ConcurrentHashMap<>();

    /**
     * Returns {width, height} from the png header. Missing resources, read errors and implausible
     * sizes all give {16, 16}.
     */
    private static int[] textureSize(String path) {
        // blit's source size is only valid when it matches the png on disk,
        // so read it rather than assuming a square.
        try {
            Optional<class_3298> resource = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655("minecraft", "textures/" + path + ".png"));
            if (resource.isEmpty()) return new int[] {16, 16};
            try (InputStream in = resource.get().method_14482()) {
                // PNG: an 8-byte signature, then the IHDR chunk whose first 8
                // bytes are the width and height. Nothing else is needed, so
                // never decode the image.
                byte[] head = in.readNBytes(24);
                // PNG stores the IHDR width and height big-endian at byte offsets 16 to 23. Bytes
                // 00 00 00 10, for example, give 16. A file shorter than 24 bytes throws index
                // errors, which the catch turns into the default.
                int w = ((head[16] & 0xff) << 24) | ((head[17] & 0xff) << 16) | ((head[18] & 0xff) << 8) | (head[19] & 0xff);
                int h = ((head[20] & 0xff) << 24) | ((head[21] & 0xff) << 16) | ((head[22] & 0xff) << 8) | (head[23] & 0xff);
                // Accepts widths up to 4096 and heights up to 65536, which allows tall texture
                // strips.
                return w > 0 && h > 0 && w <= 4096 && h <= 65536 ? new int[] {w, h} : new int[] {16, 16};
            }
        } catch (Exception e) {
            // Any exception, including from the resource manager, gives the default size.
            return new int[] {16, 16};
        }
    }

    /** A real item where the world exists; the flat texture stands in on the
     *  menu backdrop, which has no level to render against. */
    private static void item(class_332 context, String id, String texPath, int x, int y, int color) {
        // Only draws a real item when a level is loaded. Otherwise, or if anything below throws a
        // RuntimeException, the flat texture is drawn with the given tint.
        if (inWorld()) {
            try {
                class_1799 stack = null;
                // For the splash potion, the first splash potion found in the inventory is used so
                // the icon matches what the player carries. Otherwise a new stack is built from
                // the id.
                if (id.equals("minecraft:splash_potion")) {
                    // Prefer one the player actually carries.
                    for (class_1799 candidate : ClientCompat.inventoryStacks()) {
                        if (PvpCompat.isSplashPotion(candidate)) {
                            stack = candidate;
                            break;
                        }
                    }
                }
                if (stack == null) {
                    stack = PvpCompat.itemStack(id);
                }
                context.method_51445(stack, x, y);
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // The fallback ignores id and uses only the texture path and tint.
        tex(context, texPath, x, y, 16, color);
    }

    /**
     * True when the client has a level loaded, meaning the field checked here is non-null.
     */
    private static boolean inWorld() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null;
    }

    /**
     * Cubic ease-out with its input clamped to 0..1: fast at first, slowing into 1. ease(0.5) = 1
     * - 0.5³ = 0.875.
     */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (float) Math.pow(1f - t, 3);
    }

    // --------------------------------------------------------------------
    // Input
    // --------------------------------------------------------------------

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // While closing, clicks are consumed so nothing under the fading card reacts.
        if (closing) return true;
        // Converts the click into canvas units with the last frame's offset and scale, matching
        // what the draw method did to the mouse.
        double mx = (click.comp_4798() - canvasX) / canvasScale;
        double my = (click.comp_4799() - canvasY) / canvasScale;
        // Sliders are checked first, over a slightly larger area than the track: 4 units either
        // side and 7 above to 10 below. A click starts a drag and jumps the value to the click
        // point.
        for (Slider s : List.copyOf(sliders)) {
            // Hits are checked in registration order and the first match wins. That puts Skip
            // before page controls and page controls before the footer buttons.
            if (mx >= s.x() - 4 && mx <= s.x() + s.w() + 4 && my >= s.y() - 7 && my <= s.y() + 10) {
                dragging = s;
                dragTo(click.comp_4798());
                return true;
            }
        }
        // Iterates a snapshot of the last frame's targets, so whatever the action does cannot
        // disturb this loop.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(mx, my)) {
                // Footer buttons and Skip get the click sound here. Chips, toggles and swatches
                // play their own sounds in their actions.
                if (hit.id().startsWith("bt_") || hit.id().equals("skip")) {
                    VeloUiSounds.click(1.0f);
                }
                hit.action().run();
                return true;
            }
        }
        // Clicks that miss every target go to the superclass.
        return super.method_25402(click, doubled);
    }

    /**
     * While a slider is held, every drag event sets its value from the pointer's x alone. Vertical
     * movement does not matter.
     */
    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // Mouse drags are consumed only while a slider is held.
        if (dragging != null) {
            dragTo(click.comp_4798());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    /**
     * Releasing ends any drag. The release is passed on only when no slider was held.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        // Only the held slider is cleared; other state is left unchanged.
        if (dragging != null) {
            dragging = null;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Maps a screen x to the slider's value: converted to canvas units, clamped to the track, then
     * interpolated. Example: min 0, max 0.6, track at x 110 and width 180; canvas x 200 gives f =
     * 0.5 and sets 0.3.
     */
    private void dragTo(double screenX) {
        Slider s = dragging;
        double mouseX = (screenX - canvasX) / canvasScale;
        // Clamping lets the user drag past either end of the track and still get exactly min or
        // max.
        double f = Math.max(0, Math.min(1, (mouseX - s.x()) / s.w()));
        double v = s.min() + (s.max() - s.min()) * f;
        // Values are rounded to two decimals before reaching the setter. For the FOV slider,
        // 70.004 becomes 70.0, and setFov then rounds to 70.
        s.set().accept(Math.round(v * 100) / 100.0);
    }

    /**
     * Keyboard navigation mirrors the buttons: Escape finishes, Enter or Right advances (finishing
     * on the last page), Left goes back when not on the first page.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // Escape goes through finish(), so it saves and fades instead of closing at once.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            finish();
            return true;
        }
        // Works even on page 0, where it acts like the "Set me up" button.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_RIGHT) {
            if (step == STEP_NAMES.length - 1) finish(); else go(step + 1);
            return true;
        }
        // On page 0, Left falls through to the superclass.
        if (key == GLFW.GLFW_KEY_LEFT && step > 0) {
            go(step - 1);
            return true;
        }
        // Unhandled keys go to the superclass.
        return super.method_25404(input);
    }

    /**
     * Routes the screen's close request through finish() so settings are saved and the closing
     * fade runs.
     */
    @Override
    public void method_25419() {
        finish();
    }

    /**
     * A rectangular click target in canvas units with its action. The id also decides whether the
     * click sound plays.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(String id, int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // Half-open bounds: the left and top edges are inside, the right and bottom edges
            // outside, so touching targets never both claim a point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A draggable track: x, y and w are the track position in canvas units, min and max the value
     * range, and set receives the rounded value.
     */
    @Environment(EnvType.CLIENT)
    private record Slider(String id, int x, int y, int w, double min, double max, DoubleConsumer set) {}
}
