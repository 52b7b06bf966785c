/*
 * Draws a now-playing HUD card or slim pill from NowPlaying's shared state, with a slide-in, a
 * text wipe, a cover pop and a progress bar. Each frame, render measures the frame time and
 * compares NowPlaying's track and play-state serials with the last ones it acted on to decide when
 * to pop the card. It then latches title and artist into the shown fields, steps the visible and
 * energy animations, and hands off to drawCard or drawPill inside a sideways slide. The static
 * get, controlsInMenu and tint let the menu read this module's settings through ModuleRegistry.
 * onEnable and onDisable acquire and release NowPlaying under this module's ID.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.nowplaying.CoverArt;
import net.bravovan.velo.client.nowplaying.MediaGlyphs;
import net.bravovan.velo.client.nowplaying.MediaState;
import net.bravovan.velo.client.nowplaying.NowPlaying;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;

/**
 * Now Playing - see {@link net.bravovan.velo.client.nowplaying.NowPlaying}.
 * When the song changes a card slides in at the edge of the screen with the
 * cover: text wipes up to the new song, the artwork springs in with an
 * overshoot, and a progress bar runs along the bottom.
 * Cover-less players get a music-note fallback.
 * Styles: Popup (pops on change, fades after a few seconds), Widget (always
 * there), Pill (a skinny permanent line).
 */
@Environment(EnvType.CLIENT)
public final class MediaPlayerModule extends AbstractModule implements HudModule, Configurable {

    /**
     * Used both as the registry key that get looks up and as the key passed to NowPlaying.acquire
     * and release.
     */
    public static final String ID = "media-player";
    private static final List<String> STYLES = List.of("Popup", "Widget", "Pill");
    private static final int CARD_W = 176;
    private static final int CARD_H = 60;
    private static final int PILL_W = 136;
    private static final int PILL_H = 18;
    /**
     * Base panel colour; every draw runs it through VeloUi.withAlpha with an alpha scaled by the
     * current fade.
     */
    private static final int PANEL = 0xE80D0D11;

    private final HudPosition position = new HudPosition(0.99F, 0.30F);
    private String style = "Popup";
    /**
     * Seconds a Popup stays wanted after shownAt; the slider limits it to 2–12 and stores the
     * value unrounded, only its label rounds.
     */
    private double popupSeconds = 5.0;
    private boolean onPause = true;
    private boolean coverColor = true;
    private boolean inMenu = true;

    /**
     * Last track and play-state serials that render has acted on; a serial that differs from these
     * is what triggers a pop.
     */
    private int seenTrack = -1;
    private int seenPlayState = -1;
    private long shownAt = Long.MIN_VALUE;
    /**
     * Fade progress from 0 to 1; energy moves toward 1 while playing and feeds the pill's
     * equalizer.
     */
    private float visible;
    private float energy;
    /**
     * Zero means no previous frame, so the first frame gets dt 0 instead of a huge step.
     */
    private long lastFrame;

    // The card keeps showing what it was asked to show even after the player
    // forgets, so vanishing shows the old song leaving rather than a blank
    // husk. The previous song's text fades out underneath the new one's.
    private String shownTitle = "";
    private String shownArtist = "";
    private String oldTitle = "";
    private String oldArtist = "";
    private long textSwapAt; // nanos the text last changed

    public MediaPlayerModule() {
        super(ID, "Media Player",
                "Shows what's playing (Spotify, YouTube, any player) with its cover when "
                        + "the song changes, and puts play, skip and volume controls in the Velo "
                        + "menu. Uses your system's media controls, so nothing to log into.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, true);
    }

    /**
     * Returns null when nothing is registered under ID or the entry is another class; the static
     * helpers below check for that.
     */
    public static MediaPlayerModule get() {
        return ModuleRegistry.get(ID).filter(m -> m instanceof MediaPlayerModule)
                .map(m -> (MediaPlayerModule) m).orElse(null);
    }

    /** Whether the Velo menu should draw its media row. */
    public static boolean controlsInMenu() {
        MediaPlayerModule m = get();
        return m != null && m.isEnabled() && m.inMenu;
    }

    /** The menu's tint: the cover's colour, or the theme accent. */
    public static int tint() {
        MediaPlayerModule m = get();
        int accent = MenuKit.accent();
        // With no module registered the cover branch is taken; only an existing module with
        // coverColor off forces the plain accent.
        return m != null && !m.coverColor ? accent : CoverArt.color(accent);
    }

    @Override
    public void onEnable() {
        // Registers interest under ID; onDisable releases the same ID so the two calls pair up.
        NowPlaying.acquire(ID);
    }

    @Override
    public void onDisable() {
        NowPlaying.release(ID);
        // Free the cover texture on the render thread.
        class_310.method_1551().execute(NowPlaying::releaseCover);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public int width() {
        // Any style other than Pill uses the card size, so Popup and Widget share dimensions.
        return style.equals("Pill") ? PILL_W : CARD_W;
    }

    @Override
    public int height() {
        return style.equals("Pill") ? PILL_H : CARD_H;
    }

    @Override
    public List<ConfigField> configFields() {
        // A style string not in STYLES falls back to Popup, so width, height and render only ever
        // see a known style.
        return List.of(
                new ConfigField.ChoiceField("Style", STYLES, () -> style,
                        v -> style = STYLES.contains(v) ? v : "Popup"),
                new ConfigField.SliderField("Popup time", 2, 12, () -> popupSeconds,
                        v -> popupSeconds = v, v -> Math.round(v) + " s"),
                new ConfigField.ToggleField("Pop up on pause / resume", () -> onPause,
                        v -> onPause = v),
                new ConfigField.ToggleField("Colors from the cover", () -> coverColor,
                        v -> coverColor = v),
                new ConfigField.ToggleField("Controls in the Velo menu", () -> inMenu,
                        v -> inMenu = v));
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a long stall cannot jump the animations; a 16.7
        // ms frame gives dt 0.0167.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // Pick up any newly decoded cover before drawing.
        NowPlaying.syncCover();

        MediaState s = NowPlaying.state();
        // While HudSample is active the card shows placeholder text and stays visible even with
        // nothing playing.
        boolean editing = HudSample.active();

        // A new song always pops the card; pause/resume only when enabled.
        if (NowPlaying.trackSerial() != seenTrack) {
            seenTrack = NowPlaying.trackSerial();
            // Resyncing the play-state serial on a new track keeps a play-state change that
            // arrives with the song from popping a second time.
            seenPlayState = NowPlaying.playStateSerial();
            if (s != null) shownAt = now; // a new song always earns a pop
        } else if (NowPlaying.playStateSerial() != seenPlayState) {
            seenPlayState = NowPlaying.playStateSerial();
            if (onPause && s != null) shownAt = now; // pause/resume pops it
        }

        String title = s != null ? s.title() : editing ? "Nothing playing" : shownTitle;
        // nz turns a null artist into an empty string; textPair and drawPill then leave out the
        // artist line.
        String artist = s != null ? nz(s.artist()) : editing
                ? "Play something in Spotify or a browser" : shownArtist;
        // The wipe is keyed on the title only; a new artist under the same title is updated in
        // place without a wipe.
        if (!title.equals(shownTitle)) {
            // Start the wipe: the old line becomes the leaving line.
            oldTitle = shownTitle;
            oldArtist = shownArtist;
            shownTitle = title;
            shownArtist = artist;
            textSwapAt = now;
        } else {
            shownArtist = artist;
        }

        // Editing always wants the card; otherwise there must be a state, and Popup also needs
        // shownAt within popupSeconds, e.g. 5 s is 5e9 ns.
        boolean want = editing || (s != null
                && (!style.equals("Popup") || now - shownAt < (long) (popupSeconds * 1e9)));
        // Fades in over 0.45 s and out over 0.35 s; at 60 fps that is about 0.037 added per frame
        // going in.
        visible = want ? Math.min(1f, visible + dt / 0.45f) : Math.max(0f, visible - dt / 0.35f);
        energy = VeloAnim.step(energy, (s != null && s.playing()) ? 1f : 0f, dt * 0.35f);
        // Nothing is drawn below 0.01, but the serials, text and animations above are still
        // updated.
        if (visible < 0.01f) return;

        // backOut overshoots while arriving, e.g. backOut(0.5) = 1 - 0.3 + 0.35 = 1.05; leaving
        // uses visible squared, so it speeds up as it goes.
        float ease = want ? backOut(visible) : visible * visible;
        // The side is chosen by the card's centre against half the context width, and the slide
        // pushes outward by up to 60% of the width, e.g. 105.6 px for the 176 px card.
        boolean rightSide = x + width() / 2 > context.method_51421() / 2;
        float slide = (1f - ease) * (width() * 0.6f) * (rightSide ? 1 : -1);

        context.method_51448().pushMatrix();
        context.method_51448().translate(slide, 0f);
        // The finally pops the slide translation even if a draw throws, so the matrix is not left
        // shifted for later drawing.
        try {
            if (style.equals("Pill")) {
                // Content alpha reaches 1 once visible passes about 0.71, so it is opaque before
                // the slide settles.
                drawPill(context, x, y, s, Math.min(1f, visible * 1.4f), now);
            } else {
                drawCard(context, x, y, s, Math.min(1f, visible * 1.4f), now);
            }
        } finally {
            context.method_51448().popMatrix();
        }
    }

    private void drawCard(class_332 c, int x, int y, MediaState s, float alpha, long now) {
        int tint = tint();
        int w = CARD_W;
        int h = CARD_H;
        int cover = 36;

        VeloDraw.shadow(c, x, y, w, h, 7, 8, 2, VeloUi.withAlpha(0xFF000000, Math.round(80 * alpha)));
        VeloDraw.fillRounded(c, x, y, w, h, 7, VeloUi.withAlpha(PANEL, Math.round(200 * alpha)));

        // The cover springs in with an overshoot when the song behind it is new.
        int cx = x + 6;
        int cy = y + 6;
        // Keyed to textSwapAt, so the cover springs on a title change but not on pause or resume.
        float pop = pop(now - textSwapAt);
        c.method_51448().pushMatrix();
        // Translate to the cover centre, scale, then translate back, so the scale grows about the
        // centre rather than the corner.
        c.method_51448().translate(cx + cover / 2f, cy + cover / 2f);
        c.method_51448().scale(pop, pop);
        c.method_51448().translate(-(cx + cover / 2f), -(cy + cover / 2f));
        if (CoverArt.has()) {
            CoverArt.draw(c, cx, cy, cover, alpha);
        } else {
            VeloDraw.fillRounded(c, cx, cy, cover, cover, 4,
                    VeloUi.withAlpha(0xFF1E1E26, Math.round(255 * alpha)));
            MediaGlyphs.note(c, cx + cover / 2f, cy + cover / 2f, 16f,
                    VeloUi.withAlpha(tint, Math.round(208 * alpha)));
        }
        c.method_51448().popMatrix();

        // Text: the old song wipes up and away, the new one wipes up in.
        int tx = x + 6 + cover + 6;
        int tw = w - 6 - cover - 6 - 8;
        // swap runs 0 to 1 over 380 ms and e is an ease-out cubic of it; at swap 0.5, e = 1 -
        // 0.125 = 0.875.
        float swap = Math.min(1f, (now - textSwapAt) / 380e6f);
        float e = 1f - (1f - swap) * (1f - swap) * (1f - swap);
        // Bounds a rectangle around the text band until method_44380, since both lines move up to
        // 10 px during the wipe.
        c.method_44379(tx, y + 4, tx + tw, y + 27);
        // The old pair draws only mid-swap and when a previous title exists; it rises 10 px while
        // fading out.
        if (swap < 1f && !oldTitle.isEmpty()) {
            int oy = Math.round(-e * 10f);
            textPair(c, tx, y + 6 + oy, tw, oldTitle, oldArtist, alpha * (1f - e), now);
        }
        // The new pair starts 10 px low and rises into place; with no old title it draws at full
        // alpha instead of fading in.
        textPair(c, tx, y + 6 + Math.round((1f - e) * 10f), tw, shownTitle, shownArtist,
                alpha * (oldTitle.isEmpty() ? 1f : e), now);
        c.method_44380();

        // Playback row: previous, play/pause, next, in vector glyphs.
        float mid = tx + tw / 2f;
        float row = y + 35;
        int soft = VeloUi.withAlpha(0xFFFFFFFF, Math.round(112 * alpha));
        MediaGlyphs.skip(c, mid - 19, row, 7f, -1, soft);
        MediaGlyphs.skip(c, mid + 19, row, 7f, 1, soft);
        VeloDraw.fillCircle(c, mid, row, 7.5f, VeloUi.withAlpha(tint, Math.round(255 * alpha)));
        int glyph = VeloUi.withAlpha(0xFF101014, Math.round(255 * alpha));
        if (s != null && s.playing()) MediaGlyphs.pause(c, mid, row, 7f, glyph);
        else MediaGlyphs.play(c, mid, row, 7f, glyph);

        // Progress bar with elapsed / total time.
        int by = y + h - 9;
        long length = s == null ? 0 : s.lengthMs();
        // Position is clamped to 0..length, so a missing state or zero length leaves only the
        // empty track drawn.
        long position = s == null ? 0 : Math.max(0, Math.min(length, s.positionNow()));
        class_2561 from = HudLook.label(clock(position));
        class_2561 to = HudLook.label(clock(length));
        int timeColor = VeloUi.withAlpha(0xFFA9A9B3, Math.round(255 * alpha));
        int fromW = HudLook.width(from);
        int toW = HudLook.width(to);
        HudLook.text(c, from, x + 6, by - 3, timeColor);
        HudLook.text(c, to, x + w - 6 - toW, by - 3, timeColor);
        int bx = x + 6 + fromW + 5;
        // The bar fills the space between the two time labels, leaving 5 px gaps on each side.
        int bw = w - 12 - fromW - toW - 10;
        VeloDraw.fillRounded(c, bx, by, bw, 2, 1, VeloUi.withAlpha(0xFFFFFFFF, Math.round(38 * alpha)));
        if (length > 0) {
            // At least 2 px wide; with bw 100 and 30 s of 120 s the fill is 25 px and the knob
            // sits at bx + 25.
            int pw = Math.max(2, Math.round(bw * ((float) position / length)));
            VeloDraw.fillRounded(c, bx, by, pw, 2, 1, VeloUi.withAlpha(tint, Math.round(255 * alpha)));
            VeloDraw.fillCircle(c, bx + pw, by + 1, 2f, VeloUi.withAlpha(tint, Math.round(255 * alpha)));
        }
    }

    /**
     * Whole seconds as m:ss, or h:mm:ss from one hour on; 65000 ms gives "1:05" and 3725000 ms
     * gives "1:02:05".
     */
    private static String clock(long ms) {
        long total = ms / 1000;
        long h = total / 3600;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, (total / 60) % 60, total % 60)
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    private void textPair(class_332 c, int x, int y, int w, String title, String artist,
                          float alpha, long now) {
        // Skips drawing near-invisible text, such as the old pair at the very end of a wipe.
        if (alpha < 0.03f) return;
        marquee(c, HudLook.value(title), x, y, w,
                VeloUi.withAlpha(0xFFEDE6E6, Math.round(255 * alpha)), now);
        if (!artist.isEmpty()) {
            marquee(c, HudLook.label(artist), x, y + 11, w,
                    VeloUi.withAlpha(0xFFA9A9B3, Math.round(255 * alpha)), now);
        }
    }

    /** A line that fits draws straight; one that doesn't slides, holds, slides back. */
    private static void marquee(class_332 c, class_2561 text, int x, int y, int w, int color, long now) {
        int tw = HudLook.width(text);
        int over = tw - w;
        // Text that fits is drawn plainly, with no clipping and no motion.
        if (over <= 0) {
            HudLook.text(c, text, x, y, color);
            return;
        }
        // The slide time grows with the overflow; 44 px over gives 4.4 s each way and an 11.8 s
        // cycle with 1.5 s holds at both ends.
        double period = 2.4 + over / 22.0;
        // Phase comes from absolute time, so every overflowing line shares one clock rather than
        // restarting per song.
        double t = (now / 1e9) % (period * 2 + 3.0);
        double shift;
        if (t < 1.5) shift = 0;
        else if (t < 1.5 + period) shift = smooth((t - 1.5) / period) * over;
        else if (t < 3.0 + period) shift = over;
        else shift = (1 - smooth((t - 3.0 - period) / period)) * over;
        c.method_44379(x, y - 2, x + w, y + 10);
        HudLook.text(c, text, x - (int) Math.round(shift), y, color);
        c.method_44380();
    }

    private void drawPill(class_332 c, int x, int y, MediaState s, float alpha, long now) {
        int tint = tint();
        int w = PILL_W;
        int h = PILL_H;
        // Radius h/2 gives the pill fully round ends.
        VeloDraw.shadow(c, x, y, w, h, h / 2, 8, 2, VeloUi.withAlpha(0xFF000000, Math.round(112 * alpha)));
        VeloDraw.fillRounded(c, x, y, w, h, h / 2, VeloUi.withAlpha(PANEL, Math.round(224 * alpha)));
        int cover = 12;
        if (CoverArt.has()) CoverArt.draw(c, x + 3, y + 3, cover, alpha);
        else MediaGlyphs.note(c, x + 3 + cover / 2f, y + h / 2f, 9f,
                VeloUi.withAlpha(tint, Math.round(224 * alpha)));
        // equalizer returns the width it drew, which is then taken off the space for the text.
        float eqW = MediaGlyphs.equalizer(c, x + w - 13, y + 12, 6f, energy,
                VeloUi.withAlpha(tint, Math.round(255 * alpha)));
        int tx = x + 3 + cover + 4;
        int tw = w - 3 - cover - 4 - (int) eqW - 10;
        // Reads the latched shown text rather than s, so the pill keeps the old song while fading
        // out.
        String line = shownArtist.isEmpty() ? shownTitle : shownTitle + "  ·  " + shownArtist;
        marquee(c, HudLook.value(line), tx, y + 5, tw,
                VeloUi.withAlpha(0xFFEDE6E6, Math.round(255 * alpha)), now);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static double smooth(double t) {
        // Clamps t to 0..1 before the smoothstep curve, so marquee phases outside the range settle
        // at 0 or the full shift.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static float backOut(float t) {
        float c = 1.4f;
        float u = t - 1;
        // Overshoot of 1.4: gives 0 at t 0 and 1 at t 1, rising above 1 in between.
        return 1 + (c + 1) * u * u * u + c * u * u;
    }

    /** The cover's spring-in from 92% to full size over 450 ms. */
    private static float pop(long sinceNanos) {
        float t = sinceNanos / 450e6f;
        if (t >= 1f) return 1f;
        // At t 0 this gives 0.92 because backOut(0) = 1 - 2.4 + 1.4 = 0; from 450 ms on it is
        // exactly 1.
        return 0.92f + 0.08f * backOut(t);
    }
}
