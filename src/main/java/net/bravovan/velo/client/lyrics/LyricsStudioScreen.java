/*
 * Draws a settings panel down the left side of the screen over a live lyrics preview, and turns
 * clicks, drags, wheel turns and key presses into edits of the shared lyrics style. Each render
 * pass rebuilds the list of clickable areas while it lays out the current tab's rows. The mouse
 * handlers then act only on what the last frame recorded. Row helpers draw one row at a running y
 * position and return the next y, which measures the content height for scrolling as a side
 * effect. Opening and closing set the module's studio flag, the preview shift and the now-playing
 * claim, and closing saves the active profile.
 */
package net.bravovan.velo.client.lyrics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.nowplaying.NowPlaying;
import net.bravovan.velo.client.profile.VeloProfileStore;

/**
 * The lyrics studio. The look, the beat effects, the motion and the placement of the lyrics
 * are edited here, and every change shows up in the preview beside the panel.
 */
@Environment(EnvType.CLIENT)
public final class LyricsStudioScreen extends class_437 {

    /**
     * Panel width in pixels. It is also used by init to compute the preview shift and by the wheel
     * handler to decide whether the wheel scrolls the panel.
     */
    private static final int PANEL_W = 236;
    /**
     * Vertical step for choice, toggle and colour rows. Sliders take ROW + 4.
     */
    private static final int ROW = 20;
    private static final int MARGIN = 8;

    private final class_437 parent;
    /**
     * Static, so the chosen page survives closing and reopening the studio. It starts from the
     * system property "velo.lyricsTab", or 0 if that is absent. Any value other than 0, 1 or 2
     * falls into the Place branch of the render switch.
     */
    private static int tab = Integer.getInteger("velo.lyricsTab", 0);
    /**
     * Rebuilt on every render, and read by the click handler. The order of adding matters because
     * the first matching area wins.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * The end of render sets contentH, and the next frame reads it to clamp scroll. After a tab
     * switch, the first frame therefore clamps against the old page's height. The wheel handler
     * moves scroll without limits, and render pulls it back into 0..maxScroll.
     */
    private int scroll, contentH;
    /**
     * Set by a slider's hit action and cleared on mouse release. It keeps the Slider from the
     * frame of the press, so the whole drag uses that frame's position, width, range and setter.
     */
    private Slider dragging;
    private final List<Slider> sliders = new ArrayList<>();

    /**
     * The parent is the screen that leave() returns to.
     */
    public LyricsStudioScreen(class_437 parent) {
        super(class_2561.method_43470("Lyrics Studio"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Raised for as long as the studio is shown, and lowered again when the screen is removed.
        LyricsModule.studioOpen = true;
        // Keep the projected lyrics out from under the panel.
        LyricsRenderer.previewShift = (PANEL_W + MARGIN * 2) / (float) Math.max(1, this.field_22789);
        // The "lyrics" claim keeps now-playing data coming while the studio is open. The matching
        // release happens on removal, and only if the module is not enabled.
        NowPlaying.acquire("lyrics");
    }

    @Override
    public void method_25432() {
        LyricsModule.studioOpen = false;
        LyricsRenderer.previewShift = 0f;
        LyricsModule m = LyricsModule.get();
        // An enabled module keeps its own claim, so the release is skipped in that case.
        if (m == null || !m.isEnabled()) NowPlaying.release("lyrics");
        // Saving on removal stores every edit made in the studio, including preset picks.
        VeloProfileStore.saveActive();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running behind the panel.
        return false;
    }

    @Override
    public void method_25419() {
        leave();
    }

    private void leave() {
        // Switches back to the parent screen. It is used by close, by the Done button and by key
        // code 256.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Deliberately empty: the panel is an overlay and the preview must stay visible.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Both lists are cleared at the start of every frame, so only areas drawn in this frame
        // react to input.
        hits.clear();
        sliders.clear();
        class_327 textRenderer = this.field_22793;
        // This is the live style object. The setter lambdas below write its fields directly.
        LyricsStyle st = LyricsModule.style;

        // The panel fills the full screen height minus a margin at top and bottom.
        int px = MARGIN, py = MARGIN, ph = this.field_22790 - MARGIN * 2;
        VeloDraw.fillRounded(context, px, py, PANEL_W, ph, 10, 0xE40C0C10);
        VeloDraw.strokeRounded(context, px, py, PANEL_W, ph, 10, 0x22FFFFFF);

        MenuKit.text(context, textRenderer, MenuKit.uiBold("Lyrics Studio"), px + 12, py + 11, 0xFFFFFFFF);
        MenuKit.text(context, textRenderer, MenuKit.ui(statusLine()), px + 12, py + 24, statusColor());

        // The Done button's area is added before any other, so it takes the click wherever it
        // overlaps with something else.
        hits.add(button(context, textRenderer, px + PANEL_W - 52, py + 9, 42, "Done", mouseX, mouseY, this::leave));

        // Tabs: the controls are split into four pages.
        String[] tabs = {"Look", "Beat", "Motion", "Place"};
        int tabW = 50;
        for (int t = 0; t < tabs.length; t++) {
            // Tabs are 50 px wide with a 4 px gap. Tab 3 starts at px + 174 and ends at px + 224,
            // inside the 236 px panel.
            int tx = px + 12 + t * (tabW + 4);
            boolean on = t == tab;
            boolean hov = VeloUi.inside(mouseX, mouseY, tx, py + 38, tabW, 18);
            VeloDraw.fillRounded(context, tx, py + 38, tabW, 18, 9, on ? MenuKit.accent() : (hov ? 0xFF2A2A33 : 0xFF1C1C23));
            class_2561 label = MenuKit.ui(tabs[t]);
            MenuKit.text(context, textRenderer, label, tx + (tabW - MenuKit.width(textRenderer, label)) / 2, py + 43,
                    on ? 0xFF0C0C10 : 0xFFE6E6EC);
            final int index = t;
            // Switching tabs resets scroll, so the new page starts at its top.
            hits.add(new VeloUi.Hit(tx, py + 38, tabW, 18, () -> {
                tab = index;
                scroll = 0;
            }));
        }

        // Rows scroll between top and bottom. The header and tabs above top never move.
        int top = py + 64, bottom = py + ph - 8;
        // This uses contentH from the previous frame, because this frame's content has not been
        // measured yet.
        int maxScroll = Math.max(0, this.contentH - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // The clip region cuts rows off at the viewport edges. The call at the end of the switch
        // releases it.
        context.method_44379(px, top, px + PANEL_W, bottom);

        int x = px + 12, w = PANEL_W - 24;
        // y begins above top by the scroll amount. startY is kept so the total drawn height can be
        // measured after the switch.
        int y = top - scroll;
        int startY = y;

        switch (tab) {
            // ---------------------------------------------------------------- Look
            case 0 -> {
                y = header(context, textRenderer, "Presets", x, y);
                int i = 0;
                // Cards sit two per row with a 6 px gap. With w = 212, each card is 103 px wide.
                int cardW = (w - 6) / 2;
                for (String name : LyricsStyle.PRESETS.keySet()) {
                    LyricsStyle p = LyricsStyle.PRESETS.get(name);
                    // Even i goes in the left column and odd i in the right, with rows 36 px
                    // apart. For example, i = 3 lands in the right column of the second row, at y
                    // + 36.
                    int cx = x + (i % 2) * (cardW + 6), cy = y + (i / 2) * 36;
                    boolean on = name.equals(st.preset);
                    // Hover also requires the pointer to be inside the viewport, so cards clipped
                    // out of view do not light up.
                    boolean hov = VeloUi.inside(mouseX, mouseY, cx, cy, cardW, 32) && mouseY >= top && mouseY < bottom;
                    VeloDraw.fillRounded(context, cx, cy, cardW, 32, 7, hov ? 0xFF22222A : 0xFF18181E);
                    if (on) VeloDraw.strokeRounded(context, cx, cy, cardW, 32, 7, MenuKit.accent());
                    // A little strip of the preset's colours
                    for (int b = 0; b < cardW - 16; b++) {
                        // f runs from 0 up to just under 1 across the strip.
                        float f = b / (float) (cardW - 16);
                        int c = switch (p.colorMode) {
                            // The rainbow strip sweeps the hue from 0 up to 0.8 of the colour
                            // wheel.
                            case "Rainbow" -> 0xFF000000 | Color.HSBtoRGB(f * 0.8f, 0.65f, 1f);
                            case "Solid" -> p.color;
                            // For Per Word, the first colour fills the left half of the strip and
                            // the second colour the right half.
                            case "Per Word" -> f < 0.5f ? p.color : p.color2;
                            // Every other mode blends from color to color2 across the strip.
                            default -> LyricsRenderer.lerpColor(p.color, p.color2, f);
                        };
                        // Each step draws a column 1 px wide and 2 px tall.
                        context.method_25294(cx + 8 + b, cy + 24, cx + 9 + b, cy + 26, c);
                    }
                    MenuKit.text(context, textRenderer, LyricsRenderer.fontComponent(p.font, name), cx + 8, cy + 7, 0xFFFFFFFF);
                    MenuKit.text(context, textRenderer, MenuKit.ui(p.world3d() ? (p.sky() ? "3D sky" : "3D in front") : "2D screen"),
                            cx + 8, cy + 15, 0xFF8A8A95);
                    // A card only becomes clickable when all of it is inside the viewport. A card
                    // that is partly clipped is drawn but ignores clicks.
                    if (cy >= top && cy + 32 <= bottom) {
                        // Picking a preset replaces the whole style through setStyle rather than
                        // editing single fields.
                        hits.add(new VeloUi.Hit(cx, cy, cardW, 32, () -> LyricsModule.setStyle(st.withPreset(name))));
                    }
                    i++;
                }
                // The row count rounds up. For example, 5 presets give 3 rows, so y moves down 108
                // + 6.
                y += ((i + 1) / 2) * 36 + 6;

                y = header(context, textRenderer, "Look", x, y + 4);
                y = choice(context, textRenderer, "Font", LyricsStyle.FONTS, () -> st.font, v -> st.font = v, x, y, w, mouseX, mouseY, top, bottom);
                y = choice(context, textRenderer, "Letters", LyricsStyle.CASES, () -> st.textCase, v -> st.textCase = v, x, y, w, mouseX, mouseY, top, bottom);
                // The setter snaps to steps of 0.1. For example, 1.27 becomes Math.round(12.7) /
                // 10.0 = 1.3.
                y = slider(context, textRenderer, "Letter spacing", 0.0, 4.0, () -> st.spacing, v -> st.spacing = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1f", v), x, y, w, mouseX, mouseY, top, bottom);
                y = choice(context, textRenderer, "Colours", LyricsStyle.SIMPLE_COLOR_MODES, () -> st.colorMode, v -> st.colorMode = v, x, y, w, mouseX, mouseY, top, bottom);
                // Rainbow uses no picked colours, and Solid uses only the first. That is why the
                // colour buttons depend on the mode.
                if (!"Rainbow".equals(st.colorMode)) {
                    y = colorButton(context, textRenderer, "Colour", () -> st.color, v -> st.color = v, x, y, w, mouseX, mouseY, top, bottom);
                }
                if (!"Solid".equals(st.colorMode) && !"Rainbow".equals(st.colorMode)) {
                    y = colorButton(context, textRenderer, "Second colour", () -> st.color2, v -> st.color2 = v, x, y, w, mouseX, mouseY, top, bottom);
                }
                y = toggle(context, textRenderer, "Karaoke fill (in time)", () -> st.karaoke, v -> st.karaoke = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.karaoke) y = colorButton(context, textRenderer, "Fill colour", () -> st.highlight, v -> st.highlight = v, x, y, w, mouseX, mouseY, top, bottom);
                // Opacity snaps to steps of 0.05. For example, 0.73 becomes Math.round(14.6) /
                // 20.0 = 0.75, which is shown as "75%".
                y = slider(context, textRenderer, "Opacity", 0.1, 1.0, () -> st.opacity, v -> st.opacity = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%", x, y, w, mouseX, mouseY, top, bottom);

                y = header(context, textRenderer, "Effects", x, y + 4);
                y = toggle(context, textRenderer, "Glow", () -> st.glow, v -> st.glow = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.glow) {
                    y = colorButton(context, textRenderer, "Glow colour", () -> st.glowColor, v -> st.glowColor = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = slider(context, textRenderer, "Glow size", 0.3, 3.0, () -> st.glowSize, v -> st.glowSize = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1f", v), x, y, w, mouseX, mouseY, top, bottom);
                }
                y = toggle(context, textRenderer, "Outline", () -> st.outline, v -> st.outline = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.outline) {
                    y = colorButton(context, textRenderer, "Outline colour", () -> st.outlineColor, v -> st.outlineColor = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = slider(context, textRenderer, "Outline thickness", 0.4, 3.0, () -> st.outlineSize, v -> st.outlineSize = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1f", v), x, y, w, mouseX, mouseY, top, bottom);
                }
                y = choice(context, textRenderer, "3D depth", LyricsStyle.DEPTHS_3D, () -> st.depth3d, v -> st.depth3d = v, x, y, w, mouseX, mouseY, top, bottom);
                if (!"Off".equals(st.depth3d)) {
                    // 0 means "follow the shading of the main colour".
                    y = colorButton(context, textRenderer, "Depth colour",
                            () -> st.depthColor != 0 ? st.depthColor : LyricsRenderer.shade(st.color, 0.5f),
                            v -> st.depthColor = v, x, y, w, mouseX, mouseY, top, bottom);
                }
                y = toggle(context, textRenderer, "Drop shadow", () -> st.shadow, v -> st.shadow = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.shadow) y = colorButton(context, textRenderer, "Shadow colour", () -> st.shadowColor, v -> st.shadowColor = v, x, y, w, mouseX, mouseY, top, bottom);
            }
            // ---------------------------------------------------------------- Beat
            case 1 -> {
                y = header(context, textRenderer, "Beat effects", x, y);
                y = toggle(context, textRenderer, "Effects on the beat", () -> st.beatSync, v -> st.beatSync = v, x, y, w, mouseX, mouseY, top, bottom);
                // When beat sync is off, beatStatus draws nothing and returns y unchanged.
                y = beatStatus(context, textRenderer, st, x, y, w);
                if (st.beatSync) {
                    y = choice(context, textRenderer, "When", LyricsStyle.TRIGGERS, () -> st.beatTrigger, v -> st.beatTrigger = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = slider(context, textRenderer, "Strength", 0.2, 2.5, () -> st.beatStrength, v -> st.beatStrength = Math.round(v * 10) / 10.0, v -> Math.round(v * 100) + "%", x, y, w, mouseX, mouseY, top, bottom);
                    y = header(context, textRenderer, "What happens", x, y + 4);
                    y = toggle(context, textRenderer, "Colour split", () -> st.fxSplit, v -> st.fxSplit = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Flash", () -> st.fxFlash, v -> st.fxFlash = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Shake", () -> st.fxShake, v -> st.fxShake = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Glitch", () -> st.fxGlitch, v -> st.fxGlitch = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Zoom kick", () -> st.fxZoom, v -> st.fxZoom = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Letters bounce on every beat", () -> st.beatBounce, v -> st.beatBounce = v, x, y, w, mouseX, mouseY, top, bottom);
                }
                // The note is wrapped to the panel's inner width, and each wrapped line takes 11
                // px.
                for (String line : VeloUi.wrap("Velo listens to what your PC plays to find the beat. Nothing is recorded or sent anywhere.", w)) {
                    MenuKit.text(context, textRenderer, MenuKit.ui(line), x, y + 4, 0xFF6E6E78);
                    y += 11;
                }
                y += 8;
            }
            // ---------------------------------------------------------------- Motion
            case 2 -> {
                y = header(context, textRenderer, "Animation", x, y + 4);
                y = choice(context, textRenderer, "Coming in", LyricsStyle.ENTERS, () -> st.enter, v -> st.enter = v, x, y, w, mouseX, mouseY, top, bottom);
                y = choice(context, textRenderer, "Going out", LyricsStyle.EXITS, () -> st.exit, v -> st.exit = v, x, y, w, mouseX, mouseY, top, bottom);
                y = toggle(context, textRenderer, "Letter by letter", () -> st.perLetter, v -> st.perLetter = v, x, y, w, mouseX, mouseY, top, bottom);
                y = slider(context, textRenderer, "Speed", 0.3, 3.0, () -> st.speed, v -> st.speed = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1fx", v), x, y, w, mouseX, mouseY, top, bottom);
                y = choice(context, textRenderer, "While showing", LyricsStyle.IDLES, () -> st.idle, v -> st.idle = v, x, y, w, mouseX, mouseY, top, bottom);
                y = slider(context, textRenderer, "Chaos", 0.0, 1.0, () -> st.chaos, v -> st.chaos = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%", x, y, w, mouseX, mouseY, top, bottom);
                y = header(context, textRenderer, "Lines", x, y + 4);
                y = toggle(context, textRenderer, "Show the next line", () -> st.showNext, v -> st.showNext = v, x, y, w, mouseX, mouseY, top, bottom);
                y = toggle(context, textRenderer, "Show the previous line", () -> st.showPrevious, v -> st.showPrevious = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.showNext || st.showPrevious) {
                    y = slider(context, textRenderer, "Space to other lines", 1.2, 5.0, () -> st.lineGap, v -> st.lineGap = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1f", v), x, y, w, mouseX, mouseY, top, bottom);
                }
                y = toggle(context, textRenderer, "Song title when a song starts", () -> st.songCard, v -> st.songCard = v, x, y, w, mouseX, mouseY, top, bottom);
            }
            // ---------------------------------------------------------------- Place
            default -> {
                y = header(context, textRenderer, "Where", x, y);
                y = choice(context, textRenderer, "Style", LyricsStyle.DISPLAYS, () -> st.display, v -> st.display = v, x, y, w, mouseX, mouseY, top, bottom);
                if (st.world3d()) {
                    // Placement goes through LyricsModule.placement instead of a plain field write
                    // like the other rows.
                    y = choice(context, textRenderer, "Place", LyricsStyle.PLACEMENTS, () -> st.placement, v -> LyricsModule.placement(st, v), x, y, w, mouseX, mouseY, top, bottom);
                    y = choice(context, textRenderer, "Depth", LyricsStyle.DEPTHS, () -> st.depth, v -> st.depth = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = choice(context, textRenderer, "Lines appear", LyricsStyle.SPREADS, () -> st.spread, v -> st.spread = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = toggle(context, textRenderer, "Follow my view", () -> st.followView, v -> st.followView = v, x, y, w, mouseX, mouseY, top, bottom);
                    // Sky placement and in-front placement reuse the distance and height fields
                    // with different ranges. The sky uses 30–240 whole blocks and 0–75 degrees. In
                    // front uses 2–14 blocks and −3 to +5.
                    if (st.sky()) {
                        y = slider(context, textRenderer, "Distance", 30, 240, () -> st.distance, v -> st.distance = Math.round(v), v -> Math.round(v) + " blocks", x, y, w, mouseX, mouseY, top, bottom);
                        y = slider(context, textRenderer, "Height in the sky", 0, 75, () -> st.height, v -> st.height = Math.round(v), v -> Math.round(v) + "°", x, y, w, mouseX, mouseY, top, bottom);
                    } else {
                        // Distance snaps to half blocks. For example, 7.3 becomes Math.round(14.6)
                        // / 2.0 = 7.5.
                        y = slider(context, textRenderer, "Distance", 2.0, 14.0, () -> st.distance, v -> st.distance = Math.round(v * 2) / 2.0, v -> String.format(Locale.ROOT, "%.1f blocks", v), x, y, w, mouseX, mouseY, top, bottom);
                        y = slider(context, textRenderer, "Height", -3.0, 5.0, () -> st.height, v -> st.height = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%+.1f", v), x, y, w, mouseX, mouseY, top, bottom);
                    }
                    y = slider(context, textRenderer, "Size", 0.2, 4.0, () -> st.size, v -> st.size = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1fx", v), x, y, w, mouseX, mouseY, top, bottom);
                    y = slider(context, textRenderer, "Tilt", -30, 30, () -> st.tilt, v -> st.tilt = Math.round(v), v -> Math.round(v) + "°", x, y, w, mouseX, mouseY, top, bottom);
                } else {
                    y = choice(context, textRenderer, "Position", LyricsStyle.SCREEN_SPOTS, () -> st.screenSpot, v -> st.screenSpot = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = choice(context, textRenderer, "Lines appear", LyricsStyle.SPREADS, () -> st.spread, v -> st.spread = v, x, y, w, mouseX, mouseY, top, bottom);
                    y = slider(context, textRenderer, "Size", 0.4, 3.0, () -> st.screenSize, v -> st.screenSize = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1fx", v), x, y, w, mouseX, mouseY, top, bottom);
                }
                y = header(context, textRenderer, "Sync", x, y + 4);
                // Offset snaps to 50 ms. For example, −1234 becomes Math.round(−24.68) × 50 =
                // −1250. The label adds "+" only for positive values, and zero shows as "0 ms".
                y = slider(context, textRenderer, "Offset", -2000, 2000, () -> st.offsetMs, v -> st.offsetMs = (int) (Math.round(v / 50) * 50), v -> (Math.round(v / 50) * 50 > 0 ? "+" : "") + Math.round(v / 50) * 50 + " ms", x, y, w, mouseX, mouseY, top, bottom);
                MenuKit.text(context, textRenderer, MenuKit.ui("Lyrics early? Move it right. Late? Left."), x, y + 2, 0xFF6E6E78);
                y += 16;
                MenuKit.text(context, textRenderer, MenuKit.ui("Synced lyrics from LRCLIB (lrclib.net)."), x, y + 2, 0xFF6E6E78);
                y += 16;
            }
        }

        // The measured height, plus 8 px of padding, is stored for the next frame's scroll clamp.
        this.contentH = (y - startY) + 8;
        context.method_44380();
        if (maxScroll > 0) {
            // The thumb height is proportional to the visible share, with a minimum of 24 px. For
            // example, a 400 px view over 800 px of content gives 400 × 400 / 800 = 200.
            int barH = Math.max(24, (bottom - top) * (bottom - top) / Math.max(1, contentH));
            // The thumb moves through the free track in proportion to scroll / maxScroll.
            int barY = top + (int) ((bottom - top - barH) * (scroll / (double) maxScroll));
            VeloDraw.fillRounded(context, px + PANEL_W - 5, barY, 3, barH, 1, 0x50FFFFFF);
        }

        // One small line at the bottom of the preview says what's on screen.
        int hx = PANEL_W + MARGIN * 3;
        // The hint is drawn only when more than 160 px of screen remain to the right of the panel.
        if (this.field_22789 - hx > 160) {
            String hint = LyricsSync.showingDemo(true) ? "Live preview - play a song on Spotify to see its real lyrics"
                    : "Live preview - " + LyricsSync.title();
            MenuKit.text(context, textRenderer, MenuKit.ui(VeloUi.trim(hint, this.field_22789 - hx - 12)), hx,
                    this.field_22790 - 18, 0xA0FFFFFF);
        }
    }

    private String statusLine() {
        // The switch lists all five statuses and has no default. As a switch expression over an
        // enum it must be exhaustive, so a new status has to be handled here.
        return switch (LyricsSync.status()) {
            case NOTHING_PLAYING -> "Nothing playing - showing demo lines";
            // Long titles are trimmed to fit beside the status prefix.
            case LOADING -> "Finding lyrics for " + VeloUi.trim(LyricsSync.title(), 130);
            case FOUND -> "♪ " + VeloUi.trim(LyricsSync.title(), 150);
            case NOT_FOUND -> "No synced lyrics for this song";
            case OFFLINE -> "Couldn't reach the lyrics service";
        };
    }

    private int statusColor() {
        return switch (LyricsSync.status()) {
            case FOUND -> 0xFF3DDC97;
            case NOT_FOUND, OFFLINE -> 0xFFFF8A8D;
            // The default branch covers NOTHING_PLAYING and LOADING.
            default -> 0xFF8A8A95;
        };
    }

    /**
     * A section header takes 18 px. Callers often pass y + 4 to add a gap above it.
     */
    private int header(class_332 context, class_327 textRenderer, String label, int x, int y) {
        MenuKit.text(context, textRenderer, MenuKit.uiBold(label.toUpperCase(Locale.ROOT)), x, y + 4, 0xFF8A8A95);
        return y + 18;
    }

    /**
     * The button returns its hit area instead of adding it, so the caller decides when it joins
     * the list.
     */
    private VeloUi.Hit button(class_332 context, class_327 textRenderer, int x, int y, int w, String label, int mouseX, int mouseY, Runnable action) {
        boolean hov = VeloUi.inside(mouseX, mouseY, x, y, w, 16);
        VeloDraw.fillRounded(context, x, y, w, 16, 8, hov ? MenuKit.accent() : 0xFF26262E);
        class_2561 t = MenuKit.uiBold(label);
        MenuKit.text(context, textRenderer, t, x + (w - MenuKit.width(textRenderer, t)) / 2, y + 4, 0xFFFFFFFF);
        return new VeloUi.Hit(x, y, w, 16, action);
    }

    /**
     * The whole row must lie inside the viewport. Rows that are partly clipped stay drawn but take
     * no clicks.
     */
    private boolean visible(int y, int h, int top, int bottom) {
        return y >= top && y + h <= bottom;
    }

    private int choice(class_332 context, class_327 textRenderer, String label, List<String> options, Supplier<String> get,
                       Consumer<String> set, int x, int y, int w, int mouseX, int mouseY, int top, int bottom) {
        MenuKit.text(context, textRenderer, MenuKit.ui(label), x, y + 6, 0xFFE6E6EC);
        int bw = 112, bx = x + w - bw;
        boolean hov = VeloUi.inside(mouseX, mouseY, bx, y + 1, bw, 16) && mouseY >= top && mouseY < bottom;
        VeloDraw.fillRounded(context, bx, y + 1, bw, 16, 8, hov ? 0xFF2A2A33 : 0xFF1C1C23);
        class_2561 value = MenuKit.ui(VeloUi.trim(get.get(), bw - 28));
        MenuKit.text(context, textRenderer, value, bx + (bw - MenuKit.width(textRenderer, value)) / 2, y + 5, 0xFFFFFFFF);
        MenuKit.text(context, textRenderer, MenuKit.ui("‹"), bx + 6, y + 5, 0xFF8A8A95);
        MenuKit.text(context, textRenderer, MenuKit.ui("›"), bx + bw - 10, y + 5, 0xFF8A8A95);
        if (visible(y, 18, top, bottom)) {
            // The index is read at draw time. A value that is not in the list counts as index 0,
            // so the left arrow goes to the last option and the right arrow to the second.
            int idx = Math.max(0, options.indexOf(get.get()));
            // The left half steps back and wraps around. For example, with 4 options and idx 0, (0
            // − 1 + 4) % 4 = 3.
            hits.add(new VeloUi.Hit(bx, y + 1, bw / 2, 16, () -> apply(() -> set.accept(options.get((idx - 1 + options.size()) % options.size())))));
            // The right half spans bw − bw / 2 px, so the two halves cover the box without a gap
            // even for odd widths.
            hits.add(new VeloUi.Hit(bx + bw / 2, y + 1, bw - bw / 2, 16, () -> apply(() -> set.accept(options.get((idx + 1) % options.size())))));
        }
        return y + ROW;
    }

    private int toggle(class_332 context, class_327 textRenderer, String label, BooleanSupplier get, Consumer<Boolean> set,
                       int x, int y, int w, int mouseX, int mouseY, int top, int bottom) {
        MenuKit.text(context, textRenderer, MenuKit.ui(label), x, y + 6, 0xFFE6E6EC);
        // The state is read at draw time. A click writes its opposite, !on.
        boolean on = get.getAsBoolean();
        int sx = x + w - 24;
        VeloDraw.fillRounded(context, sx, y + 4, 24, 12, 6, on ? MenuKit.accent() : 0xFF33333C);
        VeloDraw.fillRounded(context, on ? sx + 13 : sx + 1, y + 5, 10, 10, 5, 0xFFFFFFFF);
        if (visible(y, 18, top, bottom)) {
            hits.add(new VeloUi.Hit(x, y, w, 18, () -> apply(() -> set.accept(!on))));
        }
        return y + ROW;
    }

    private int slider(class_332 context, class_327 textRenderer, String label, double min, double max, DoubleSupplier get,
                       DoubleConsumer set, DoubleFunction<String> format, int x, int y, int w, int mouseX, int mouseY, int top, int bottom) {
        // The stored value is clamped only for drawing and the label. The style field itself is
        // not changed here.
        double v = Math.max(min, Math.min(max, get.getAsDouble()));
        MenuKit.text(context, textRenderer, MenuKit.ui(label), x, y + 2, 0xFFE6E6EC);
        class_2561 val = MenuKit.ui(format.apply(v));
        MenuKit.text(context, textRenderer, val, x + w - MenuKit.width(textRenderer, val), y + 2, 0xFF8A8A95);

        int ty = y + 14;
        VeloDraw.fillRounded(context, x, ty, w, 3, 1, 0xFF2A2A33);
        // Fill width in pixels. For example, opacity 0.55 in 0.1..1.0 over 212 px gives (0.45 /
        // 0.9) × 212 = 106.
        int fill = (int) Math.round((v - min) / (max - min) * w);
        VeloDraw.fillRounded(context, x, ty, Math.max(2, fill), 3, 1, MenuKit.accent());
        // The 9 px knob is centred on the end of the fill.
        VeloDraw.fillRounded(context, x + fill - 4, ty - 3, 9, 9, 4, 0xFFFFFFFF);

        // Sliders check visibility against 22 px, because their track sits below the label.
        if (visible(y, 22, top, bottom)) {
            Slider s = new Slider(label, x, w, min, max, set);
            sliders.add(s);
            // The hit area is padded around the thin track. Pressing it only starts a drag; the
            // click handler then moves the value to the press point.
            hits.add(new VeloUi.Hit(x - 4, ty - 6, w + 8, 14, () -> dragging = s));
        }
        return y + ROW + 4;
    }

    private int colorButton(class_332 context, class_327 textRenderer, String label, IntSupplier get, IntConsumer set,
                            int x, int y, int w, int mouseX, int mouseY, int top, int bottom) {
        MenuKit.text(context, textRenderer, MenuKit.ui(label), x, y + 6, 0xFFE6E6EC);
        // Alpha is forced to opaque for the swatch and for the picker's start colour. The hex
        // label shows only the low 24 bits.
        int current = get.getAsInt() | 0xFF000000;
        int bw = 112, bx = x + w - bw;
        boolean hov = VeloUi.inside(mouseX, mouseY, bx, y + 1, bw, 16) && mouseY >= top && mouseY < bottom;
        VeloDraw.fillRounded(context, bx, y + 1, bw, 16, 8, hov ? 0xFF2A2A33 : 0xFF1C1C23);
        VeloDraw.fillRounded(context, bx + 3, y + 4, 20, 10, 5, current);
        MenuKit.text(context, textRenderer, MenuKit.ui(String.format(Locale.ROOT, "#%06X", current & 0xFFFFFF)), bx + 30, y + 5, 0xFFFFFFFF);

        if (visible(y, 18, top, bottom)) {
            // The picker opens with this screen as its parent. Its result goes through apply with
            // alpha forced opaque.
            hits.add(new VeloUi.Hit(bx, y + 1, bw, 16, () -> class_310.method_1551().method_1507(
                    new VeloColorPickerScreen(this, label, current, false, argb -> apply(() -> set.accept(argb | 0xFF000000))))));
        }
        return y + ROW;
    }

    /**
     * Shows the beat tracker's state: a status line, a level bar and a dot that flashes on each beat.
     */
    private int beatStatus(class_332 context, class_327 textRenderer, LyricsStyle st, int x, int y, int w) {
        // Beat sync off means no status block at all.
        if (!st.beatSync) return y;
        int color = 0xFF8A8A95;
        String text;
        // The checks run in order: no audio available, not listening yet, quiet, a known BPM, and
        // finally still searching. Only a known BPM turns the text green.
        if (BeatTracker.unavailable()) {
            text = "Can't hear the PC's sound here - new lines give the hits instead";
        } else if (!BeatTracker.listening()) {
            text = "Starting to listen...";
        } else if (BeatTracker.quiet()) {
            text = "Listening - play some music";
        } else if (BeatTracker.bpm() > 0f) {
            text = "Listening - " + Math.round(BeatTracker.bpm()) + " BPM";
            color = 0xFF7CFFB2;
        } else {
            text = "Listening - finding the beat...";
        }
        MenuKit.text(context, textRenderer, MenuKit.ui(VeloUi.trim(text, w)), x, y + 2, color);

        // Seconds since the last beat.
        float since = (System.nanoTime() - BeatTracker.lastBeatNanos()) / 1_000_000_000f;
        // The flash fades linearly over 0.25 s. For example, 0.1 s after a beat it is 1 − 0.4 =
        // 0.6, and after 0.25 s it is 0.
        float flash = Math.max(0f, 1f - since / 0.25f);
        // The bar uses the larger of the sound level and the flash, so each beat briefly fills it.
        int barW = Math.round((w - 20) * Math.max(BeatTracker.level(), flash));
        VeloDraw.fillRounded(context, x, y + 14, w - 20, 4, 2, 0xFF1C1C23);
        VeloDraw.fillRounded(context, x, y + 14, Math.max(2, barW), 4, 2,
                BeatTracker.big() && flash > 0f ? 0xFFFF5D73 : MenuKit.accent());

        // The dot that flashes on each beat
        VeloDraw.fillCircle(context, x + w - 8, y + 16, 4, flash > 0f
                ? (BeatTracker.big() ? 0xFFFF5D73 : 0xFFFFFFFF) : 0xFF33333C);
        return y + 26;
    }

    private void apply(Runnable change) {
        // Every row edit goes through LyricsModule.edit. The style passed in is ignored because
        // each change already captures st.
        LyricsModule.edit(s -> change.run());
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Areas are tested in the order they were added, and only the first match runs.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                // A press on a slider sets dragging, so the value jumps to the press point at
                // once.
                if (dragging != null) dragTo(click.comp_4798());
                return true;
            }
        }
        return velo$superMouseClicked(click, doubled);
    }

    private void dragTo(double mx) {
        Slider s = dragging;
        // The pointer position is turned into a 0..1 fraction of the track. For example, with x 20
        // and w 212, mx 126 gives 0.5, which is the middle of the range. The row's setter then
        // rounds the value.
        double p = Math.max(0, Math.min(1, (mx - s.x()) / s.w()));
        double value = s.min() + (s.max() - s.min()) * p;
        // The lambda's style argument is unused; the slider's setter writes into the style it
        // captured.
        LyricsModule.edit(st -> s.set().accept(value));
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // While a drag is active, it takes every drag event, even with the pointer outside the
        // panel.
        if (dragging != null) {
            dragTo(click.comp_4798());
            return true;
        }
        return velo$superMouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Releasing the button ends the drag and consumes the event.
        if (dragging != null) {
            dragging = null;
            return true;
        }
        return velo$superMouseReleased(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls the panel only while the pointer is left of PANEL_W + MARGIN, moving
        // 24 px per notch. The next render clamps the result.
        if (mouseX < PANEL_W + MARGIN) {
            scroll -= (int) (vertical * 24);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Key code 256 leaves the studio just as Done does.
        if (input.comp_4795() == 256) {
            leave();
            return true;
        }
        return velo$superKeyPressed(input);
    }

    /**
     * A snapshot of one drawn slider: its label, track x, width, range and setter, as used by
     * dragTo.
     */
    private record Slider(String id, int x, int w, double min, double max, DoubleConsumer set) {
    }

    /**
     * These helpers pass unhandled input on to the superclass handlers.
     */
    private boolean velo$superKeyPressed(class_11908 c) { return super.method_25404(c); }
    private boolean velo$superMouseClicked(class_11909 c, boolean d) { return super.method_25402(c, d); }
    private boolean velo$superMouseDragged(class_11909 c, double dx, double dy) { return super.method_25403(c, dx, dy); }
    private boolean velo$superMouseReleased(class_11909 c) { return super.method_25406(c); }
}
