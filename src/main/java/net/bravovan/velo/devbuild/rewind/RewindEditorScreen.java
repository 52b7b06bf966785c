/*
 * Draws a replay editor over a running replay and turns mouse and key input into edits of the
 * current clip. It shows a top menu bar, a timeline of keyframed property tracks, a five-tab side
 * panel, and popups for menus, text prompts, help and video export. Each frame the draw methods
 * rebuild the hits list of click rectangles, and the input handlers search it first, so what was
 * drawn last frame is what can be clicked. Popups move their rectangles to the front to beat what
 * lies beneath. Static fields such as the selection, tab, selected track, view range and export
 * settings outlive any one screen. Static hooks (worldTick, viewportSelect, the HUD bar) run while
 * the editor is hidden, and edits go into RewindPlayer.current()'s clip and are stored through
 * saveEdits.
 */
package net.bravovan.velo.devbuild.rewind;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_7923;
import net.minecraft.class_8685;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.util.Keys;

import org.joml.Vector3fc;
import org.slf4j.LoggerFactory;

/**
 * The editor overlay: a top bar, a timeline and a side panel drawn over
 * the live replay, which keeps playing behind it. Esc hides the overlay.
 */
@Environment(EnvType.CLIENT)
public final class RewindEditorScreen extends class_437 {
    /**
     * Layout sizes in GUI pixels. BAR_H is the top bar's height and PANEL_W the side panel's
     * width. ROW_H and ROW_GAP are a timeline row's height and the space below it, so rows repeat
     * every 19 pixels. NAME_W is the column of track names left of the keys.
     */
    private static final int BAR_H = 18;
    private static final int MARGIN = 10;
    private static final int PANEL_W = 156;
    private static final int ROW_H = 14;
    private static final int ROW_GAP = 5;
    private static final int NAME_W = 70;

    /** Track rows shown while the timeline is not maximized. */
    private static final int TRACK_ROWS = 4;

    /**
     * A clickable rectangle and its action. in() counts the left and top edges as inside and the
     * right and bottom edges as outside, so two rectangles that touch never both claim a point:
     * with x 10 and w 20, point 30 is already out.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * One dropdown entry: its label, an optional shortcut hint drawn at the right (null or empty
     * for none), and the action run when it is clicked.
     */
    @Environment(EnvType.CLIENT)
    private record Item(String label, String key, Runnable action) {}

    /**
     * Rebuilt by the draw methods every frame and searched in list order by the click handler,
     * where the first match wins. Popups insert at the front so they take precedence over panels
     * drawn earlier.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set only through the package-private constructor; when true, drawExport opens the export
     * dialog on the first frame.
     */
    private final boolean showExport;
    /**
     * Index into MENUS of the open top-bar menu, or -1 when none is open.
     */
    private int openMenu = -1;
    /**
     * Whether the clip switcher dropdown is open above the clip button.
     */
    private boolean clipMenu;

    /**
     * The public entry point, which opens the editor without the export dialog.
     */
    public RewindEditorScreen() {
        this(false);
    }

    RewindEditorScreen(boolean showExport) {
        super(class_2561.method_43470("Velo Rewind"));
        this.showExport = showExport;
    }

    // ---- hotkeys ------------------------------------------------------
    // Polled each world tick while no screen is open.

    private static final boolean[] wasDown = new boolean[5];

    /** The play/pause bind set in Controls. */
    static int playKey() {
        // Looks up the key currently bound to RewindModule.PLAY_KEY each time, so a rebind in
        // Controls takes effect here and in the key caps at once.
        return KeyBindingHelper.getBoundKeyOf(RewindModule.PLAY_KEY)
                .method_1444();
    }

    /** Short name for the on-screen key caps. */
    static String playKeyName() {
        String n = RewindModule.PLAY_KEY.method_16007().getString();
        // Long bind names are cut to their first eight characters so the cap stays narrow; a name
        // of eight characters or fewer stays whole.
        return n.length() > 8 ? n.substring(0, 8) : n;
    }

    /**
     * LMB on the world while the editor is hidden selects the entity under
     * the crosshair and says so in the action bar.
     */
    static void viewportSelect() {
        class_310 mc = class_310.method_1551();
        // Nothing is picked without a current replay and a local player, while any screen is open,
        // or while an export runs.
        if (RewindPlayer.current() == null || mc.field_1724 == null || mc.field_1755 != null
                || RewindExport.busy()) {
            return;
        }
        // Loops while the attack bind reports another press, so every click queued since the last
        // tick is consumed and the last one's result is the one kept.
        while (mc.field_1690.field_1886.method_1436()) {
            class_4184 cam = mc.field_1773.method_19418();
            class_243 from = cam.method_71156();
            class_243 dir = new class_243(cam.method_19335());
            // The segment runs 96 units from the camera along its look direction, and its squared
            // length is the distance limit passed to the entity search.
            double reach = 96.0;
            // The filter leaves out the local player itself and any entity for which method_7325
            // is true.
            class_3966 hit = class_1675.method_18075(mc.field_1724, from,
                    from.method_1019(dir.method_1021(reach)), new class_238(from,
                            from.method_1019(dir.method_1021(reach))).method_1014(1.0),
                    e -> e != mc.field_1724 && !e.method_7325(), reach * reach);
            // A miss clears the selection. Either way tab 2 (Selected) is chosen, so the panel
            // shows the result when the editor opens.
            selection = hit == null ? null : new Selection(hit.method_17782(), null, null);
            tab = 2;
            // Only a hit is reported to the player, with the entity's display name.
            if (hit != null) {
                mc.field_1724.method_7353(class_2561.method_43470("Selected "
                        + hit.method_17782().method_5477().getString()
                        + " - Esc for its options"), true);
            }
        }
    }

    /** Playback hotkeys while the editor is hidden. */
    static void worldTick() {
        RewindPlayer p = RewindPlayer.current();
        class_310 mc = class_310.method_1551();
        // Without a replay or world, the slide-in value drops to 0, so the panels slide in again
        // the next time the editor opens.
        if (p == null || mc.field_1687 == null) {
            shown = 0;
            return;
        }
        // The pause menu opens the editor instead.
        if (mc.field_1755 instanceof class_433 && !RewindExport.busy()) {
            // Replaces the open screen with a new editor. While an export runs this is skipped,
            // and the next check returns instead.
            mc.method_1507(new RewindEditorScreen());
            return;
        }
        // Any other screen, or a running export, owns the keys.
        if (mc.field_1755 != null || RewindExport.busy()) {
            return;
        }
        // Slot 0 is the play bind. Slots 1 and 2 seek 100 ticks (5 s at 20 ticks per second) back
        // and forward, and slots 3 and 4 step the speed down and up. The order must match the
        // switch below and the five slots of wasDown.
        int[] keys = { playKey(), 263, 262, 91, 93 };
        for (int i = 0; i < keys.length; i++) {
            boolean down = Keys.isKeyDown(keys[i]);
            // Acts only on the tick a key goes from up to down. Holding a key repeats nothing,
            // because wasDown keeps the previous tick's state for each slot.
            if (down && !wasDown[i]) {
                switch (i) {
                    case 0 -> p.togglePause();
                    case 1 -> p.seekClip(p.clipPosition() - 100);
                    case 2 -> p.seekClip(p.clipPosition() + 100);
                    case 3 -> p.setSpeed(step(p.speed(), -1));
                    default -> p.setSpeed(step(p.speed(), +1));
                }
            }
            // Stored for every key, pressed or not, so a release re-arms it.
            wasDown[i] = down;
        }
    }

    /**
     * Finds the SPEEDS entry the current speed matches within 0.01 and moves one step, clamped to
     * the ends. A speed not in the list counts as index 2 (1x), so from 3x a step up gives 2x, not
     * 4x. From 4x up stays 4x, and from 0.25x down stays 0.25x.
     */
    private static float step(float speed, int dir) {
        int best = 2;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - speed) < 0.01f) {
                best = i;
            }
        }
        return SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1, best + dir))];
    }

    // ---- persistent hint: playback bar and key caps -------------------

    /** 0..1, how strongly the hint appears; drives slide + fade. */
    private static float barShown;

    /**
     * The playback bar and key caps, shown while a replay is current and
     * no screen is open.
     */
    public static void registerHud() {
        HudElementRegistry.addLast(
                class_2960.method_60655("velo-client", "rewind_bar"),
                (g, delta) -> drawBar(g));
    }

    /**
     * Frame counter for the debug log. It advances only while the velo.rewindBarDebug system
     * property is true, and a line is logged on every 60th such frame.
     */
    private static int barLogs;

    private static void drawBar(class_332 g) {
        RewindPlayer p = RewindPlayer.current();
        class_310 mc = class_310.method_1551();
        if (Boolean.getBoolean("velo.rewindBarDebug") && barLogs++ % 60 == 0) {
            LoggerFactory.getLogger("Velo Rewind").info(
                    "bar: player {} screen {} shown {}",
                    p != null, mc.field_1755, barShown);
        }
        // The bar is wanted only with a replay, no screen open and no export running. barShown
        // eases toward that target every frame, so hiding fades the bar out instead of cutting it.
        boolean want = p != null && mc.field_1755 == null && !RewindExport.busy();
        barShown = VeloAnim.step(barShown, want ? 1f : 0f, 0.050000004f);
        // Below 0.02 nothing is drawn, which also covers the first frames of the fade-in.
        if (p == null || barShown < 0.02f) {
            return;
        }
        class_327 font = mc.field_1772;
        int w = 260;
        int h = 26;
        int x = (g.method_51421() - w) / 2;
        // Rises from below the screen edge.
        int y = g.method_51443() - 8 - Math.round(h * barShown) - 30;
        // Alpha scales with barShown: at 0.5, text draws at alpha 128 and the background at 98 of
        // its full 196.
        int alpha = Math.round(255 * barShown);
        VeloDraw.fillRounded(g, x, y, w, h, 9, (Math.round(196 * barShown) << 24) | 0x101015);
        VeloDraw.strokeRounded(g, x, y, w, h, 9, (Math.round(36 * barShown) << 24) | 0xFFFFFF);
        MenuKit.icon(g, p.paused() ? "play" : "pause", x + 10, y + 9, 8,
                (alpha << 24) | 0xF4F4F6);
        RewindEdits.Clip c = p.edits.clip();
        class_2561 t = MenuKit.mono(time(p.clipPosition()) + " / " + time(c.length));
        MenuKit.text(g, font, t, x + 24, y + 10, (alpha << 24) | 0xA9A9B3);
        // The progress track starts 10 px after the time text and ends 12 px before the bar's
        // right edge, so it narrows as the time text grows.
        int bx = x + 26 + MenuKit.width(font, t) + 10;
        int bw = x + w - 12 - bx;
        g.method_25294(bx, y + 12, bx + bw, y + 14, (Math.round(48 * barShown) << 24) | 0xFFFFFF);
        // Fill width is track width times position over clip length, computed in long so a long
        // clip cannot overflow an int. A length of 0 leaves it empty. With bw 100, position 300
        // and length 1200, 25 px are filled.
        int done = c.length == 0 ? 0 : (int) ((long) bw * p.clipPosition() / c.length);
        g.method_25294(bx, y + 12, bx + done, y + 14, (alpha << 24) | (MenuKit.accent() & 0xFFFFFF));

        // The key caps use the same barShown, so both hints fade together.
        drawKeys(g, font, p, barShown);
    }

    /**
     * The hint in the corner of the screen: a small column of key caps
     * for the replay controls.
     */
    private static void drawKeys(class_332 g, class_327 font, RewindPlayer p, float shown) {
        // Each row is a key cap and its label. The first label follows the pause state and the
        // last shows the current speed.
        String[][] rows = {
                { playKeyName(), p.paused() ? "Play" : "Pause" },
                { "Esc", "Editor" },
                { "\u2190 \u2192", "5 s back / on" },
                { "[ ]", "Speed " + speedLabel(p.speed()) },
        };
        int a = Math.round(255 * shown);
        int capW = 16;
        int labelW = 0;
        // The cap column is as wide as the widest key text plus 8, never under 16, and the label
        // column as wide as the widest label, so all caps line up.
        for (String[] r : rows) {
            capW = Math.max(capW, MenuKit.width(font, MenuKit.mono(r[0])) + 8);
            labelW = Math.max(labelW, MenuKit.width(font, MenuKit.ui(r[1])));
        }
        // Width is 8 px padding, caps, an 8 px gap, labels and 10 px padding. Height is 10 plus 15
        // per row plus 4, so four rows give 74 px.
        int w = 8 + capW + 8 + labelW + 10;
        int rowH = 15;
        int h = 10 + rowH * rows.length + 4;
        int x = g.method_51421() - w - MARGIN;
        int y = MARGIN;
        VeloDraw.fillRounded(g, x, y, w, h, 8, (Math.round(184 * shown) << 24) | 0x101015);
        VeloDraw.strokeRounded(g, x, y, w, h, 8, (Math.round(36 * shown) << 24) | 0xFFFFFF);

        for (int i = 0; i < rows.length; i++) {
            int ry = y + 7 + i * rowH;
            class_2561 key = MenuKit.mono(rows[i][0]);
            int kw = capW;
            // The first row, the play bind, gets an accent-filled cap and a bold, brighter label;
            // the others get a faint white cap.
            boolean main = i == 0;
            int cap = main
                    ? (a << 24) | (MenuKit.accent() & 0xFFFFFF)
                    : (Math.round(48 * shown) << 24) | 0xFFFFFF;
            VeloDraw.fillRounded(g, x + 8, ry, kw, 12, 3, cap);
            MenuKit.text(g, font, key,
                    x + 8 + (kw - MenuKit.width(font, key)) / 2, ry + 2, (a << 24) | 0xFFFFFF);
            class_2561 label = main ? MenuKit.uiBold(rows[i][1]) : MenuKit.ui(rows[i][1]);
            MenuKit.text(g, font, label, x + 8 + capW + 8, ry + 2,
                    (Math.round((main ? 244 : 169) * shown) << 24)
                            | (main ? 0xF4F4F6 : 0xA9A9B3));
        }
    }

    private static String speedLabel(float s) {
        // Whole speeds print without decimals: 2 gives 2x, 0.25 gives 0.25x, and 0.5 gives 0.5x.
        return (Math.abs(s - Math.round(s)) < 0.01f
                ? String.valueOf(Math.round(s))
                : String.valueOf(s)) + "x";
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** No background: the replay stays visible. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}

    /**
     * Creates both text fields on each call and registers them as children. Both start hidden; the
     * draw code shows and positions them only on frames that need them.
     */
    @Override
    protected void method_25426() {
        RewindPlayer.current();
        // Skin field on the player panel: a player name or a PNG path.
        int px = this.field_22789 - MARGIN - PANEL_W;
        skinBox = new class_342(this.field_22793, px + 12, 0, 132, ROW_H,
                class_2561.method_43470("Skin"));
        // Up to 260 characters, room for a file path.
        skinBox.method_1880(260);
        skinBox.method_47404(class_2561.method_43470("Player name or PNG path"));
        skinBox.field_22764 = false;
        this.method_37063(skinBox);

        // Search sits in the players popup, created once so it never
        // resets while panels open and close.
        playerSearch = new class_342(this.field_22793, 0, 0, 180, ROW_H,
                class_2561.method_43470("Search"));
        playerSearch.method_47404(class_2561.method_43470("Search players"));
        // Search text is capped at 32 characters.
        playerSearch.method_1880(32);
        playerSearch.field_22764 = false;
        this.method_37063(playerSearch);

        // An open prompt's field is registered again, so it keeps working if this method runs
        // again while the prompt is up.
        if (input != null) {
            this.method_37063(input);
        }
    }

    /**
     * Sets the scrub preview to -1, the value this code treats as no preview, and saves the clip's
     * edits when a replay is current.
     */
    @Override
    public void method_25432() {
        RewindApply.previewTick = -1;
        // Closing the editor saves the edits.
        RewindPlayer p = RewindPlayer.current();
        if (p != null) {
            p.saveEdits();
        }
    }

    // ---- small helpers ------------------------------------------------

    static String time(int ticks) {
        // Converts ticks to m:ss at 20 ticks per second, showing negatives as 0:00. For example,
        // 1234 ticks is 61 s and reads 1:01. Minutes never roll into hours, so 72000 ticks reads
        // 60:00.
        int s = Math.max(0, ticks) / 20;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private static String trim(double f) {
        // Whole numbers print without a decimal point; others get two decimals in the root locale,
        // so the separator is always a dot. 1.0 gives 1, 0.25 gives 0.25, and one third gives
        // 0.33.
        return f == Math.rint(f) ? Long.toString(Math.round(f))
                : String.format(Locale.ROOT, "%.2f", f);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        RewindPlayer p = RewindPlayer.current();
        // Both click lists are cleared here and rebuilt by the draw calls below, so a click always
        // sees the most recent frame's layout.
        hits.clear();
        sliders.clear();
        // shown eases toward 1 by an amount scaled with delta. It is static and is set back to 0
        // only by worldTick when no replay is loaded.
        shown = VeloAnim.step(shown, 1f, delta / 20f * 4f);
        // Without a replay, only the base widgets are drawn.
        if (p == null) {
            super.method_25394(g, mouseX, mouseY, delta);
            return;
        }

        // The frame guide first: it dims only the margins, never the UI.
        drawFrameGuide(g);

        // Each panel rises from its own edge.
        int slide = Math.round((1f - easeOut(shown)) * 140);
        g.method_51448().pushMatrix();
        g.method_51448().translate(0, slide);
        // The mouse is passed with the opposite offset so hover tests line up with the shifted
        // drawing.
        drawTimeline(g, this.field_22793, p, mouseX, mouseY - slide);
        g.method_51448().popMatrix();
        // The side panel slides in from the right.
        g.method_51448().pushMatrix();
        g.method_51448().translate(slide * 1.6f, 0);
        drawPanel(g, this.field_22793, p, mouseX - Math.round(slide * 1.6f), mouseY);
        g.method_51448().popMatrix();
        // The top bar is drawn after both panels with no offset, so its dropdowns lie over the
        // timeline and the side panel.
        drawMenuBar(g, this.field_22793, p, mouseX, mouseY);

        // The base call draws the registered widgets, such as the text fields, above the panels.
        super.method_25394(g, mouseX, mouseY, delta);

        // Any tooltip a widget set this frame is drawn here over everything so far, then cleared,
        // so it shows only while its hover keeps setting it.
        if (tabTip != null) {
            class_2561 tip = MenuKit.ui(tabTip);
            int tw = MenuKit.width(field_22793, tip) + 10;
            VeloDraw.fillRounded(g, tabTipX - tw / 2, tabTipY, tw, 12, 4, 0xE0101015);
            MenuKit.text(g, field_22793, tip,
                    tabTipX - tw / 2 + 5, tabTipY + 2, 0xFFEDE6E6);
            tabTip = null;
        }

        // Popups draw after the panels in a fixed order, each on top of the one before: clip menu,
        // context menu, text prompt, help, export dialog.
        if (clipMenu) {
            drawClipMenu(g, field_22793, p, mouseX, mouseY);
        }
        if (context != null) {
            drawContext(g, field_22793, mouseX, mouseY);
        }
        if (inputTitle != null) {
            drawInput(g, field_22793);
        }
        if (showHelp) {
            drawHelp(g, field_22793);
        }
        // The export dialog also draws whenever the export is in any state but IDLE, even after it
        // was closed.
        if (exportOpen || showExport || RewindExport.state != RewindExport.State.IDLE) {
            drawExport(g, field_22793, mouseX, mouseY);
        }
    }

    /**
     * Aspect ratio of the chosen export format, or of the window when the
     * format is the window size.
     */
    static double frameAspect() {
        // Uses the format's own aspect when positive. Zero or less stands for the window size,
        // taken as the ratio of the two window dimensions read below, with the divisor kept at
        // least 1. A 1920 by 1080 window gives about 1.78.
        RewindExport.Format f = RewindExport.FORMATS.get(formatIndex);
        if (f.aspect() > 0) {
            return f.aspect();
        }
        class_1041 w = class_310.method_1551().method_22683();
        return (double) w.method_4489() / Math.max(1, w.method_4506());
    }

    /** Ease-out-cubic: the client's panel motion. */
    private static float easeOut(float t) {
        // Fast start and slow finish: t 0 gives 0, t 0.5 gives 0.875, and t 1 gives 1.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Dims everything outside the frame the export will record. */
    private void drawFrameGuide(class_332 g) {
        RewindExport.Format f = RewindExport.FORMATS.get(formatIndex);
        if (f.aspect() <= 0) {
            return; // window size: the frame is the screen
        }
        // Fit the aspect inside the screen.
        int fw = this.field_22789;
        int fh = this.field_22790;
        // When the screen is wider than the format, the frame takes the full height and a narrower
        // width; otherwise it takes the full width and a shorter height. A 400 by 300 screen with
        // aspect 1 gets a 300 by 300 frame starting 50 px from the left.
        if ((double) this.field_22789 / this.field_22790 > f.aspect()) {
            fw = (int) Math.round(this.field_22790 * f.aspect());
        } else {
            fh = (int) Math.round(this.field_22789 / f.aspect());
        }
        int x0 = (this.field_22789 - fw) / 2;
        int y0 = (this.field_22790 - fh) / 2;
        int dim = 0x99000000;
        // Four rectangles cover the left, right, top and bottom strips around the frame without
        // overlapping, so the dimming is even. The frame outline goes on last.
        g.method_25294(0, 0, x0, this.field_22790, dim);
        g.method_25294(x0 + fw, 0, this.field_22789, this.field_22790, dim);
        g.method_25294(x0, 0, x0 + fw, y0, dim);
        g.method_25294(x0, y0 + fh, x0 + fw, this.field_22790, dim);
        VeloDraw.strokeRect(g, x0, y0, fw, fh, 0x66FFFFFF);
    }

    // ---- top bar ------------------------------------------------------

    private void drawMenuBar(class_332 g, class_327 font, RewindPlayer p,
            int mouseX, int mouseY) {
        // Hidden every frame; only drawPlayers shows it again, so the search field disappears as
        // soon as the Players menu closes.
        playerSearch.field_22764 = false;
        g.method_25294(0, 0, this.field_22789, BAR_H, 0xC4101015);
        g.method_25294(0, BAR_H, this.field_22789, BAR_H + 1, 0x24FFFFFF);

        MenuKit.logo(g, MARGIN - 4, 3, 12);

        // Menu labels run left to right after the logo, each as wide as its text plus 12, with 2
        // px between them.
        int x = MARGIN + 14;
        for (int i = 0; i < MENUS.length; i++) {
            class_2561 label = MenuKit.ui(MENUS[i]);
            int w = MenuKit.width(font, label) + 12;
            boolean over = MenuKit.inside(mouseX, mouseY, x, 0, w, BAR_H);
            if (openMenu == i || over) {
                VeloDraw.fillRounded(g, x, 2, w, 14, 4,
                        openMenu == i ? 0x33FFFFFF : 0x1AFFFFFF);
            }
            MenuKit.text(g, font, label, x + 6, 5, 0xFFEDE6E6);
            int index = i;
            int mx = x;
            // Clicking a menu's label toggles it, and clicking another label switches straight to
            // that menu.
            hits.add(new Hit(x, 0, w, BAR_H, () -> openMenu = openMenu == index ? -1 : index));
            if (openMenu == i) {
                // Players gets a searchable, hide/show-able panel; the
                // rest stay plain entry lists.
                if (MENUS[i].equals("Players")) {
                    drawPlayers(g, font, p, mx, BAR_H + 2, mouseX, mouseY);
                } else {
                    drawDropdown(g, font, mx, BAR_H + 2, items(i, p), mouseX, mouseY, true);
                }
            }
            x += w + 2;
        }

        // Right-aligned against the margin: recording name, clip name, play state and speed.
        String right = p.name() + "  \u00b7  " + p.edits.clip().name
                + "  \u00b7  " + (p.paused() ? "Paused" : "Playing") + "  \u00b7  " + trim(p.speed()) + "x";
        class_2561 t = MenuKit.mono(right);
        MenuKit.text(g, font, t, this.field_22789 - MenuKit.width(font, t) - MARGIN + 2, 6, 0xFFB3A8A9);
    }

    /**
     * Builds the entries of a top-bar menu by its MENUS index: 0 File, 1 Edit, 2 View, 3 Playback;
     * any other index gets the default list, which is Help. Players is drawn by drawPlayers
     * instead. Entries are rebuilt every frame, so labels such as undo availability and the AI
     * port stay current.
     */
    private List<Item> items(int menu, RewindPlayer p) {
        class_310 mc = class_310.method_1551();
        return switch (menu) {
            case 0 -> List.of(
                    new Item("Export video...", null, this::openExport),
                    new Item("Show recordings folder", null,
                            () -> FileManagerOpener.open(RewindLibraryScreen.folder().toFile(), e -> {})),
                    new Item("Exit replay", null, RewindPlayer::exit));
            case 1 -> List.of(
                    new Item(p.autosave.canUndo() ? "Undo" : "Undo (nothing yet)", "Ctrl+Z",
                            p::undo),
                    new Item(p.autosave.canRedo() ? "Redo" : "Redo (nothing)", "Ctrl+Y",
                            p::redo),
                    new Item("Show edit backups", null, () -> {
                        // The backup folder is created first so the file manager has something to
                        // open. A failure to create it is ignored and the open is still attempted.
                        Path dir = RewindAutosave.backupDir(p.file());
                        try {
                            Files.createDirectories(dir);
                        } catch (IOException ignored) {
                        }
                        FileManagerOpener.open(dir.toFile(), e -> {});
                    }),
                    new Item("Add keyframe", "K", () -> addKey(p, selectedTrack)),
                    new Item("Delete this clip", null, () -> deleteClip(p)),
                    new Item("New clip", null, p::addClip),
                    new Item("Rename clip...", null, () -> ask("Clip name",
                            p.edits.clip().name, v -> {
                                // A blank name keeps the old one; any other name is stored
                                // trimmed.
                                p.edits.clip().name = v.isBlank() ? p.edits.clip().name : v.trim();
                                p.saveEdits();
                            })),
                    new Item("Clear this clip's keyframes", null, () -> {
                        // Clears the keys of every track in the clip but leaves the tracks and
                        // their clip-wide values in place.
                        p.edits.clip().tracks.values().forEach(t -> t.keys.clear());
                        p.saveEdits();
                    }));
            case 2 -> List.of(
                    new Item(RewindApply.previewCamera
                            ? "Free camera while paused" : "Camera path while paused", null,
                            () -> RewindApply.previewCamera = !RewindApply.previewCamera),
                    new Item("Frame: " + RewindExport.FORMATS.get(formatIndex).name(), null,
                            () -> {
                                // Cycles through the formats with wraparound. sizeIndex is clamped
                                // to the new format's last size, so it never indexes past a
                                // shorter size list.
                                formatIndex = (formatIndex + 1) % RewindExport.FORMATS.size();
                                sizeIndex = Math.min(sizeIndex,
                                        RewindExport.FORMATS.get(formatIndex).sizes().length - 1);
                            }),
                    new Item("Hide editor (fly)", "Esc", () -> mc.method_1507(null)));
            case 3 -> List.of(
                    new Item(p.paused() ? "Play" : "Pause", playKeyName(), p::togglePause),
                    new Item("Back 5 s", "Left", () -> p.seekClip(p.clipPosition() - 100)),
                    new Item("Forward 5 s", "Right", () -> p.seekClip(p.clipPosition() + 100)),
                    new Item("To the clip's start", null, () -> p.seekClip(0)));
            default -> List.of(
                    new Item("Controls", null, () -> showHelp = !showHelp),
                    new Item(RewindApi.port() > 0
                            ? "AI access: on (port " + RewindApi.port() + ")" : "AI access: off - turn on",
                            null, () -> RewindModule.setAiAccess(RewindApi.port() <= 0)),
                    new Item("Copy prompt for an AI", null, RewindEditorScreen::copyAiPrompt),
                    new Item("Open AI docs folder", null,
                            () -> FileManagerOpener.open(RewindLibraryScreen.folder().toFile(), e -> {})));
        };
    }

    /**
     * Rows are 16 px with 3 px of padding above and below, so three entries make a 54 px box. The
     * box is pulled left and up as needed to stay 4 px inside the screen.
     */
    private void drawDropdown(class_332 g, class_327 font, int x, int y,
                              List<Item> items, int mouseX, int mouseY, boolean closeMenus) {
        int w = 170;
        int rowH = 16;
        int h = items.size() * rowH + 6;
        x = Math.min(x, this.field_22789 - w - 4);
        y = Math.min(y, this.field_22790 - h - 4);
        MenuKit.panel(g, x, y, w, h, 7);
        List<Hit> mine = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int ry = y + 3 + i * rowH;
            // Entries whose label starts with Delete or Remove get a red hover and red text.
            boolean danger = it.label().startsWith("Delete") || it.label().startsWith("Remove");
            // Hover state is keyed by label, so identical labels in different menus share one
            // animation.
            float hv = MenuKit.hover("rw-dd-" + it.label(),
                    MenuKit.inside(mouseX, mouseY, x + 3, ry, w - 6, rowH));
            if (hv > 0.01f) {
                VeloDraw.fillRounded(g, x + 3, ry, w - 6, rowH, 4,
                        (Math.round((danger ? 56 : 34) * hv) << 24) | (danger ? 0xFF5A5F : 0xFFFFFF));
            }
            MenuKit.text(g, font, MenuKit.ui(it.label()), x + 10, ry + (rowH - 8) / 2,
                    danger ? 0xFFFF7A7E : 0xFFEDE6E6);
            if (it.key() != null && !it.key().isEmpty()) {
                MenuKit.keyHint(g, font, it.key(), x + w - 8, ry + (rowH - 6) / 2, 0xFF8E8384);
            }
            Runnable action = it.action();
            // Any entry click closes the context menu and the clip menu before running its action.
            // The top-bar menu is closed only when closeMenus is true; the clip and context menus
            // pass false.
            mine.add(new Hit(x + 3, ry, w - 6, rowH, () -> {
                if (closeMenus) {
                    openMenu = -1;
                }
                context = null;
                clipMenu = false;
                action.run();
            }));
        }
        // Inserted at the front of hits, so these entries win over anything drawn earlier beneath
        // the dropdown.
        hits.addAll(0, mine);
    }

    // ---- timeline -----------------------------------------------------

    private int lastLeft;
    /**
     * Geometry of the last drawn timeline, kept so the mouse handlers can convert between pixels
     * and ticks: the key area's left edge and pixel span, the clip length, the vertical extent
     * from the ruler to the last row, and the top of the first row.
     */
    private int lastSpan = 1;
    private int lastLength = 1;
    private int lastTracksTop;
    private int lastTracksBottom;
    private int lastRowsTop;
    /** Rows as displayed from the top of the track area. */
    private final List<String> rowTracks = new ArrayList<>();

    /**
     * Maps a tick to a pixel in the current view. With view 0..1200, left 100 and span 600, tick
     * 600 lands at 400. The view width is kept at least 1 to avoid dividing by zero.
     */
    private int xOf(double t) {
        return lastLeft + (int) Math.round((t - viewStart) * lastSpan / Math.max(1d, viewEnd - viewStart));
    }

    /**
     * The inverse of xOf, rounded and clamped to 0..lastLength. With the same numbers, pixel 400
     * gives tick 600, and any pixel left of the area gives 0.
     */
    private int tickAt(double mx) {
        double t = viewStart + (mx - lastLeft) * (viewEnd - viewStart) / Math.max(1, lastSpan);
        return (int) Math.max(0, Math.min(lastLength, Math.round(t)));
    }

    // ---- timeline shell -------------------------------------------------

    /** Groups that are folded away, by group name. */
    private static final Set<String> collapsed = new HashSet<>();

    /**
     * Where the clip button was last drawn; the clip menu opens just above that point.
     */
    private int clipMenuX;
    private int clipMenuY;

    // The Audio tab holds every volume plus every voice, which no longer
    // fits the panel: it scrolls instead of overflowing onto the timeline.
    private static int audioScroll;
    /**
     * The Audio tab's visible band and total content height, in pixels, kept for clamping the
     * scroll and for the wheel handler's hit test. audioContent is measured while drawing, so each
     * clamp uses the previous frame's height.
     */
    private int audioTop;
    private int audioBottom;
    private int audioContent;

    // ---- property tracks: grouped, foldable ----------------------------
    // Every property is a track. Active tracks are always shown, inactive
    // ones only while the timeline is maximized. Groups fold.

    /** Maximized timeline: taller, and shows every track. */
    private static boolean timelineMax;

    /**
     * Builds the row list for the timeline. For each group in a fixed order it adds a header row
     * g:Group, then the group's property ids unless the group is folded. A property is listed when
     * its track is active, when it is the selected track, or while the timeline is maximized.
     */
    private List<String> visibleTracks(RewindEdits.Clip c) {
        List<String> out = new ArrayList<>();
        for (String group : new String[] { "Camera", "World", "Audio", "Playback" }) {
            List<String> kids = new ArrayList<>();
            for (RewindEdits.Property prop : RewindEdits.PROPERTIES) {
                if (!prop.group().equals(group)) {
                    continue;
                }
                RewindEdits.Track t = c.tracks.get(prop.id());
                if (!timelineMax && (t == null || !t.active()) && !prop.id().equals(selectedTrack)) {
                    continue;
                }
                kids.add(prop.id());
            }
            // Audio also lists each voice track of the clip that is active or selected.
            if (group.equals("Audio")) {
                // One volume track per recorded voice chat.
                for (Map.Entry<String, RewindEdits.Track> e : c.tracks.entrySet()) {
                    if (e.getKey().startsWith("voice:")
                            && (e.getValue().active() || e.getKey().equals(selectedTrack))) {
                        kids.add(e.getKey());
                    }
                }
                // Maximized, every voice the recording captured is listed too.
                if (timelineMax) {
                    for (String uuid : RewindSound.voiceTracks()) {
                        if (!kids.contains("voice:" + uuid)) {
                            kids.add("voice:" + uuid);
                        }
                    }
                }
                // A selected voice track always stays listed, even when it is inactive and the
                // timeline is not maximized.
                if (selectedTrack != null && selectedTrack.startsWith("voice:")
                        && !kids.contains(selectedTrack)) {
                    kids.add(selectedTrack);
                }
            }
            // Empty groups are hidden, except Camera and the selected one.
            if (kids.isEmpty() && !group.equals("Camera") && !("g:" + group).equals(selectedTrack)) {
                continue;
            }
            // A folded group still shows its header row, so it can be unfolded again.
            out.add("g:" + group);
            if (!collapsed.contains(group)) {
                out.addAll(kids);
            }
        }
        return out;
    }

    private static boolean isGroup(String row) {
        // Group rows are ids with the g: prefix; null counts as no group.
        return row != null && row.startsWith("g:");
    }

    /** The tracks a row stands for: itself, or everything in a group. */
    private static List<String> members(String row) {
        if (!isGroup(row)) {
            return List.of(row);
        }
        List<String> out = new ArrayList<>();
        for (RewindEdits.Property prop : RewindEdits.PROPERTIES) {
            if (prop.group().equals(row.substring(2))
                    // The Camera group leaves out fov.
                && !(row.equals("g:Camera") && prop.id().equals("fov"))) {
                out.add(prop.id());
            }
        }
        // Voice volumes fold under the Audio group, after the fixed ones.
        RewindPlayer p = RewindPlayer.current();
        // Voice ids come from the current clip's tracks map, so the Audio group's members change
        // as voice tracks are added or removed.
        if (row.equals("g:Audio") && p != null) {
            for (String id : p.edits.clip().tracks.keySet()) {
                if (id.startsWith("voice:")) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Keys for a row: one track's own, or the union across a group. */
    private static TreeSet<Integer> rowKeys(RewindEdits.Clip c, String row) {
        // Collects key ticks in ascending order. The TreeSet merges equal ticks, so three camera
        // tracks keyed at tick 200 show a single diamond on the group row.
        TreeSet<Integer> out = new TreeSet<>();
        for (String id : members(row)) {
            RewindEdits.Track t = c.tracks.get(id);
            if (t != null) {
                out.addAll(t.keys.keySet());
            }
        }
        return out;
    }

    /**
     * Group rows are coloured by their own name and property rows by their property's group. An id
     * that is neither a group nor a known property falls to the blue default.
     */
    private static int trackColor(String id) {
        RewindEdits.Property p = isGroup(id) ? null : RewindEdits.property(id);
        return switch (p == null ? (isGroup(id) ? id.substring(2) : "") : p.group()) {
            case "Camera" -> 0xFFF7C04A;
            case "Playback" -> 0xFF3DDC97;
            case "Audio" -> 0xFFC084FC;
            default -> 0xFF5AA9FF;
        };
    }

    /** One control for both states: maximize and shrink. */
    private int maximizeButton(class_332 g, int right, int y, int size, int mouseX, int mouseY) {
        // Draws a square button ending at right and returns its left edge, so the caller can place
        // the next control to its left.
        int x = right - size;
        float hv = MenuKit.hover("rw-max", MenuKit.inside(mouseX, mouseY, x, y, size, size));
        VeloDraw.fillRounded(g, x, y, size, size, 8,
                VeloAnim.lerpArgb(timelineMax ? 0x24FFFFFF : 0x14FFFFFF, 0x2EFFFFFF, hv));
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        // Corner arrows turn from pointing out (expand) to pointing in
        // (shrink): the icon tells what the click does, and moves with it.
        float t = easeOut(timelineAnim);
        int c = VeloAnim.lerpArgb(0xFFB3A8A9, 0xFFEDE6E6, hv);
        // s takes the values -1 and 1, giving two opposite diagonals. Each is a line from 1.5 to
        // 5.5 px off the centre.
        for (int s = -1; s <= 1; s += 2) {
            float ox = cx + s * 5.5f;
            float oy = cy - s * 5.5f;
            float ix = cx + s * 1.5f;
            float iy = cy - s * 1.5f;
            VeloDraw.line(g, ix, iy, ox, oy, 1.2f, c);
            // Two short arms at the arrow head.
            float hx = ix + (ox - ix) * (1f - t);
            float hy = iy + (oy - iy) * (1f - t);
            float dir = t < 0.5f ? 1f : -1f;
            float len = 3.0f;
            VeloDraw.line(g, hx, hy, hx - s * len * dir, hy, 1.2f, c);
            VeloDraw.line(g, hx, hy, hx, hy + s * len * dir, 1.2f, c);
        }
        // The click only flips timelineMax; timelineAnim catches up over the following frames.
        hits.add(new Hit(x, y, size, size, () -> timelineMax = !timelineMax));
        // The tooltip appears once hover passes halfway and names the action a click would take.
        if (hv > 0.5f) {
            tabTip = timelineMax ? "Smaller timeline" : "Maximize timeline";
            tabTipX = x + size / 2;
            tabTipY = y - 14;
        }
        return x;
    }

    // Eases between the normal and the maximized timeline height.
    private static float timelineAnim;

    /**
     * Lays out and draws the whole timeline panel and records its geometry in the last fields.
     * Order matters: the track list and height come first, lastLeft, lastSpan and lastLength are
     * set before the ruler's first xOf call, and the name pass fills rowTracks before the key pass
     * reads it.
     */
    private void drawTimeline(class_332 g, class_327 font, RewindPlayer p,
                              int mouseX, int mouseY) {
        RewindEdits.Clip clip = p.edits.clip();
        int length = Math.max(1, clip.length);
        // An unset view (-1), a view past the clip's end, or an empty or inverted view is reset to
        // show the whole clip. This also covers switching to a shorter clip.
        if (viewEnd < 0 || viewEnd > length || viewEnd <= viewStart) {
            viewStart = 0;
            viewEnd = length;
        }
        // While scrubbing, the playhead and clock follow the preview tick instead of the player's
        // position.
        int pos = scrubbing ? (int) Math.round(RewindApply.previewTick) : p.clipPosition();
        int pad = 12;
        int controlsH = 24;
        int rulerH = 14;
        List<String> tracks = visibleTracks(clip);
        // The panel keeps rendering in maximized form while it shrinks, so
        // the two states animate instead of swapping widgets.
        timelineAnim = VeloAnim.step(timelineAnim, timelineMax ? 1f : 0f, 1f / 15f);
        float grow = easeOut(timelineAnim);

        // Auto-size to the tracks shown; capped so the timeline never eats
        // the world.
        int fixedH = pad + controlsH + 10 + rulerH + 4 + pad;
        // maxRows is how many 19 px rows fit in two-thirds of the screen height after the fixed
        // parts and 18 px more, never fewer than TRACK_ROWS. On a 480 px tall screen, fixedH is 76
        // and maxRows is 11.
        int maxRows = Math.max(TRACK_ROWS,
                (int) ((this.field_22790 * 0.66f - fixedH - 18) / (ROW_H + ROW_GAP)));
        // Between TRACK_ROWS and maxRows rows as the panel grows.
        float rowsF = Math.min(Math.max(1, tracks.size()),
                TRACK_ROWS + (maxRows - TRACK_ROWS) * grow);
        int rows = Math.max(1, Math.min(tracks.size(), (int) Math.floor(rowsF + 1e-3f)));
        // Scroll is clamped so the last page of rows stays full: nine tracks in four rows can
        // scroll from 0 to 5.
        scrollRows = Math.max(0, Math.min(scrollRows, tracks.size() - rows));
        int x0 = MARGIN;
        int panelW = this.field_22789 - MARGIN * 2 - PANEL_W - 8;
        // Height uses the unrounded rowsF, so the panel grows smoothly while the row count steps.
        // With four rows it is 76 + 76 - 5 = 147 px.
        int panelH = fixedH + Math.round(Math.max(1f, rowsF) * (ROW_H + ROW_GAP)) - ROW_GAP;
        // Anchored to the bottom margin, so growing pushes the top edge up.
        int top = this.field_22790 - MARGIN - panelH;
        glass(g, x0, top, panelW, panelH);

        int cy = top + pad;
        // Clip dropdown (acts as clip switcher).
        class_2561 clipLabel = MenuKit.uiBold(clip.name);
        // Width follows the clip name plus 26 for padding and the menu icon, capped at 110; a
        // longer name is cut to fit.
        int cw = Math.min(110, MenuKit.width(font, clipLabel) + 26);
        float ch = MenuKit.hover("rw-clipbtn",
                MenuKit.inside(mouseX, mouseY, x0 + pad, cy, cw, controlsH));
        VeloDraw.fillRounded(g, x0 + pad, cy, cw, controlsH, 8,
                VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, ch));
        MenuKit.text(g, font, MenuKit.fit(font, clipLabel, cw - 24),
                x0 + pad + 9, cy + (controlsH - 8) / 2, 0xFFEDE6E6);
        MenuKit.icon(g, "menu", x0 + pad + cw - 15, cy + 8, 8, 0xFFB3A8A9);
        hits.add(new Hit(x0 + pad, cy, cw, controlsH, () -> clipMenu = !clipMenu));
        clipMenuX = x0 + pad;
        clipMenuY = cy;

        // Time readout: current over total.
        class_2561 now = MenuKit.displaySm(time(pos));
        int clockX = x0 + pad + cw + 12;
        MenuKit.text(g, font, now, clockX, cy + (controlsH - 8) / 2, 0xFFEDE6E6);
        MenuKit.text(g, font, MenuKit.mono("/ " + time(length)),
                clockX + MenuKit.width(font, now) + 5, cy + (controlsH - 8) / 2 + 8 - 6, 0xFF8E8384);

        // Transport: to the start, play/pause, skip forward.
        int bsz = 24;
        // Three 24 px circles with 8 px gaps, 88 px in all, centred in the panel.
        int bx = x0 + panelW / 2 - (bsz * 3 + 16) / 2;
        circle(g, bx, cy, bsz, "reset", false, mouseX, mouseY, () -> p.seekClip(0));
        circle(g, bx + bsz + 8, cy, bsz, p.paused() ? "play" : "pause", true,
                mouseX, mouseY, p::togglePause);
        circle(g, bx + (bsz + 8) * 2, cy, bsz, "arrow_right", false, mouseX, mouseY,
                () -> p.seekClip(p.clipPosition() + 100));

        // Right side: Export · maximize · Keyframe · speeds.
        int rx = x0 + panelW - pad;
        // Controls on the right are placed from the right edge leftward, each call returning its
        // left edge for the next one.
        rx = iconPill(g, font, rx, cy, controlsH, "share", "Export", false, mouseX, mouseY,
                this::openExport) - 6;
        rx = maximizeButton(g, rx, cy, controlsH, mouseX, mouseY) - 6;
        rx = iconPill(g, font, rx, cy, controlsH, "flag", "Keyframe", true, mouseX, mouseY,
                () -> addKey(p, selectedTrack)) - 10;
        // Speeds as a segmented control with one active.
        int segW = 0;
        for (float sp : SPEEDS) {
            segW += MenuKit.width(font, MenuKit.ui(trim(sp) + "x")) + 10;
        }
        int sx = rx - segW - 4;
        // The speed segment is drawn only if it fits between those controls and the transport
        // buttons; on a narrow screen it is left out along with its hits.
        if (sx > bx + 3 * (bsz + 8) + 6) {
            VeloDraw.fillRounded(g, sx, cy, segW + 4, controlsH, 8, 0x14FFFFFF);
            int ix = sx + 2;
            for (int i = 0; i < SPEEDS.length; i++) {
                float sp = SPEEDS[i];
                class_2561 label = MenuKit.ui(trim(sp) + "x");
                int w = MenuKit.width(font, label) + 10;
                // A speed counts as active within 0.01 of the player's speed.
                boolean on = Math.abs(p.speed() - sp) < 0.01f;
                float hv = MenuKit.hover("rw-speed-" + i,
                        MenuKit.inside(mouseX, mouseY, ix, cy + 2, w, controlsH - 4));
                if (on || hv > 0.01f) {
                    VeloDraw.fillRounded(g, ix, cy + 2, w, controlsH - 4, 6,
                            on ? 0xFF2C2C34 : (Math.round(24 * hv) << 24) | 0xFFFFFF);
                }
                MenuKit.text(g, font, label, ix + 5, cy + (controlsH - 8) / 2,
                        on ? 0xFFEDE6E6 : 0xFFB3A8A9);
                hits.add(new Hit(ix, cy, w, controlsH, () -> p.setSpeed(sp)));
                ix += w;
            }
        }

        // The key area runs from the end of the name column to the right padding; span is its
        // width in pixels.
        int left = x0 + pad + NAME_W;
        int right = x0 + panelW - pad;
        int span = right - left;
        int rulerY = cy + controlsH + 10;
        lastLeft = left;
        lastSpan = span;
        lastLength = length;

        // Ruler: a nice step in the visible range, in seconds (20 t/s).
        double visible = Math.max(1, viewEnd - viewStart);
        int[] steps = { 5, 10, 20, 40, 100, 200, 400, 1200, 2400, 6000, 12000 };
        int stepT = steps[steps.length - 1];
        for (int st : steps) {
            if (span * st / visible >= 70) {
                stepT = st;
                break;
            }
        }
        // Ruler ticks and labels are clipped to the key area with 2 px of slack.
        g.method_44379(left - 2, rulerY - 2, right + 2, top + panelH);
        // Starts at the first multiple of the step at or after viewStart, and runs one tick past
        // viewEnd so a mark on the end is drawn.
        for (int t = (int) (Math.ceil(viewStart / stepT) * stepT); t <= viewEnd + 1; t += stepT) {
            int x = xOf(t);
            g.method_25294(x, rulerY + 9, x + 1, rulerY + rulerH, 0x55FFFFFF); // tick mark
            class_2561 lt = MenuKit.mono(
                    stepT < 20 ? String.format(Locale.ROOT, "%.2f", t / 20.0) : time(t));
            int lw = MenuKit.width(font, lt);
            // Labels are clamped inside the key area, so the first and last ones never hang past
            // its edges.
            MenuKit.text(g, font, lt, Math.min(right - lw, Math.max(left, x - lw / 2)), rulerY, 0xFF8E8384);
            // Three minor ticks split each step into quarters.
            for (int k = 1; k < 4; k++) {
                int mx = xOf(t + stepT * k / 4.0);
                g.method_25294(mx, rulerY + 11, mx + 1, rulerY + rulerH, 0x26FFFFFF); // minor tick
            }
        }
        g.method_44380();
        // When rows are scrolled or cut off, the header shows the visible range, such as Tracks
        // 3-6/9.
        MenuKit.text(g, font, MenuKit.mono(tracks.size() > rows
                        ? "Tracks " + (scrollRows + 1) + "-" + (scrollRows + rows)
                                + "/" + tracks.size()
                        : "Tracks"),
                x0 + pad, rulerY + 1, 0xFF8E8384);

        int rowY = rulerY + rulerH + 4;
        // Rows start 4 px below the ruler. lastRowsTop feeds trackAt, and lastTracksTop bounds the
        // click, wheel and world-pick tests.
        lastRowsTop = rowY;
        lastTracksTop = rulerY - 2;
        rowTracks.clear();

        // Track rows on the left...
        for (int r = 0; r < rows; r++) {
            String id = tracks.get(scrollRows + r);
            rowTracks.add(id);
            boolean group = isGroup(id);
            RewindEdits.Track track = group ? null : clip.tracks.get(id);
            int y = rowY + r * (ROW_H + ROW_GAP);
            boolean sel = id.equals(selectedTrack);
            VeloDraw.fillRounded(g, left, y, span, ROW_H, 4,
                    sel ? 0x16FFFFFF : (group ? 0x10FFFFFF : 0x08FFFFFF));
            // A clip value without keys shows as a faint bar spanning the row.
            if (track != null && track.global != null && track.keys.isEmpty()) {
                VeloDraw.fillRounded(g, left, y + ROW_H / 2 - 1, span, 3, 1,
                        (trackColor(id) & 0x00FFFFFF) | 0x70000000);
            }

            float hv = MenuKit.hover("rw-track-" + id,
                    MenuKit.inside(mouseX, mouseY, x0 + pad, y, NAME_W, ROW_H));
            int nameColor = sel ? 0xFFEDE6E6
                    : VeloAnim.lerpArgb(group ? 0xFFB3A8A9 : 0xFF8E8384, 0xFFEDE6E6, hv);
            // A group row gets a disclosure triangle and a bold name; a track row gets a coloured
            // dot and its property label.
            if (group) {
                String name = id.substring(2);
                boolean open = !collapsed.contains(name);
                // Disclosure triangle: right when folded, down when open.
                float tx = x0 + pad + 3f;
                float ty = y + ROW_H / 2f;
                if (open) {
                    VeloDraw.fillQuad(g, tx - 3, ty - 1.5f, tx + 3, ty - 1.5f,
                            tx, ty + 2.5f, tx - 3, ty - 1.5f, nameColor);
                } else {
                    VeloDraw.fillQuad(g, tx - 1.5f, ty - 3, tx + 2.5f, ty,
                            tx - 1.5f, ty + 3, tx - 1.5f, ty - 3, nameColor);
                }
                // The triangle's small hit area toggles folding: remove returns false when the
                // group was open, and the group is then added to collapsed.
                hits.add(new Hit(x0 + pad - 2, y, 12, ROW_H, () -> {
                    if (!collapsed.remove(name)) {
                        collapsed.add(name);
                    }
                }));
                MenuKit.text(g, font, MenuKit.fit(font, MenuKit.uiBold(name), NAME_W - 12),
                        x0 + pad + 10, y + 3, nameColor);
                // Clicking a group's name selects the whole group as the target for K and the
                // Keyframe button.
                hits.add(new Hit(x0 + pad + 10, y, NAME_W - 10, ROW_H, () -> selectedTrack = id));
            } else {
                RewindEdits.Property prop = RewindEdits.property(id);
                VeloDraw.fillCircle(g, x0 + pad + 13f, y + ROW_H / 2f, 2.2f,
                        sel ? trackColor(id)
                                : ((trackColor(id) & 0x00FFFFFF) | 0x70000000));
                MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(prop.label()), NAME_W - 20),
                        x0 + pad + 20, y + 3, nameColor);
                hits.add(new Hit(x0 + pad, y, NAME_W, ROW_H, () -> selectedTrack = id));
            }
        }

        // ...and keys on the right, from the same row list so they align.
        g.method_44379(left - 6, rulerY - 2, right + 6, top + panelH);
        for (int r = 0; r < rowTracks.size(); r++) {
            String id = rowTracks.get(r);
            boolean group = isGroup(id);
            TreeSet<Integer> ticks = rowKeys(clip, id);
            RewindEdits.Track track = group ? null : clip.tracks.get(id);
            int y = rowY + r * (ROW_H + ROW_GAP) + ROW_H / 2;
            Integer prevX = null;
            for (int key : ticks) {
                // The key being dragged is drawn at its drop tick; the data itself moves only on
                // release.
                int k = id.equals(dragTrack) && key == dragFrom ? dragTo : key;
                int x = xOf(k);
                // "Hold" keeps value flat up to this key, so no line runs in.
                boolean hold = track != null && track.keys.lowerEntry(key) != null
                        && "Hold".equals(track.keys.lowerEntry(key).getValue().interp);
                if (prevX != null && !hold) {
                    // A thin line between keys, in the track's colour.
                    g.method_25294(prevX + 5, y, x - 5, y + 1, (trackColor(id) & 0x00FFFFFF) | 0x50000000);
                }
                prevX = x;
                int size = group ? 5 : 4;
                // A dark diamond one pixel larger is drawn first as an outline, then the coloured
                // one. Group rows use size 5 and tracks size 4.
                VeloDraw.fillQuad(g, x, y - size - 1, x + size + 1, y, x, y + size + 1, x - size - 1, y, 0xFF101015);
                VeloDraw.fillQuad(g, x, y - size, x + size, y, x, y + size, x - size, y, trackColor(id));
                // A non-empty key label is drawn just right of its diamond.
                if (track != null && !track.keys.get(key).label.isEmpty()) {
                    MenuKit.text(g, font,
                            MenuKit.mono(track.keys.get(key).label), x + 7, y - 3, 0xFFB3A8A9);
                }
            }
        }
        // Bottom of the last visible row, counting at least one row. The playhead, the hover tip
        // and the click and wheel handlers use it.
        int tracksBottom = rowY + Math.max(1, rows) * (ROW_H + ROW_GAP) - ROW_GAP;
        lastTracksBottom = tracksBottom;
        // The playhead spans the tracks as well.
        if (pos >= viewStart && pos <= viewEnd) {
            int hx = xOf(Math.min(length, pos));
            g.method_25294(hx, rulerY + 2, hx + 1, tracksBottom, 0xFFFF5A5F);
            VeloDraw.fillRounded(g, hx - 4, rulerY - 1, 9, 8, 3, 0xFFFF5A5F);
        }
        g.method_44380();
        // Hover readout of the time under the cursor.
        if (MenuKit.inside(mouseX, mouseY, left, rulerY - 2, span, tracksBottom - rulerY + 2)) {
            // While the mouse is over the ruler or the tracks, the tick under the cursor shows as
            // a time above the panel.
            class_2561 tip = MenuKit.mono(time(tickAt(mouseX)));
            int tw = MenuKit.width(font, tip) + 10;
            VeloDraw.fillRounded(g, mouseX - tw / 2, top - 16, tw, 12, 4, 0xE0101015);
            MenuKit.text(g, font, tip, mouseX - tw / 2 + 5, top - 13, 0xFFEDE6E6);
        }

    }

    /**
     * Removes the selected clip and selects the one before it, clamped to the list. With three
     * clips and the second selected, index 0 is selected; with the first selected, the new first
     * clip is. Deleting the only clip swaps in a fresh Clip 1 over the same segment, so the list
     * is never empty.
     */
    private static void deleteClip(RewindPlayer p) {
        RewindEdits.Clip gone = p.edits.clips.remove(p.edits.selected);
        // The last clip is replaced by a fresh one over the same segment.
        if (p.edits.clips.isEmpty()) {
            RewindEdits.Clip fresh = new RewindEdits.Clip();
            fresh.name = "Clip 1";
            fresh.segment = gone.segment;
            fresh.length = p.segmentLength(gone.segment);
            p.edits.clips.add(fresh);
        }
        p.selectClip(Math.max(0, Math.min(p.edits.clips.size() - 1, p.edits.selected - 1)));
    }

    /** The clips dropdown: switch, create, rename, delete. */
    private void drawClipMenu(class_332 g, class_327 font, RewindPlayer p,
                              int mouseX, int mouseY) {
        // The current clip is marked with a dot, and other names are indented by three spaces to
        // line up. Each entry's hint shows that clip's length.
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < p.edits.clips.size(); i++) {
            RewindEdits.Clip c = p.edits.clips.get(i);
            int index = i;
            items.add(new Item((i == p.edits.selected ? "\u25cf " : "   ") + c.name,
                    time(c.length), () -> p.selectClip(index)));
        }
        items.add(new Item("+ New clip", null, p::addClip));
        items.add(new Item("Rename this clip...", null,
                () -> ask("Clip name", p.edits.clip().name, v -> {
                    p.edits.clip().name = v.isBlank() ? p.edits.clip().name : v.trim();
                    p.saveEdits();
                })));
        items.add(new Item(p.edits.clips.size() > 1 ? "Delete this clip" : "Delete this clip (starts over)",
                null, () -> deleteClip(p)));
        int h = items.size() * 16 + 6;
        // Placed above the clip button. drawDropdown still clamps it to the screen, and closeMenus
        // is false so the top-bar menu is left alone.
        drawDropdown(g, font, clipMenuX, clipMenuY - h - 4, items, mouseX, mouseY, false);
    }

    // ---- right panel: five tabs ----------------------------------------

    private static final String[] TABS = { "World", "Camera", "Selected", "Audio", "Export" };
    private static final String[] TAB_ICONS = { "globe", "eye", "pickaxe", "share" };
    /**
     * Index into TABS of the active side tab. It is static, so it is kept when the editor closes
     * and reopens, and viewportSelect and world picks set it to 2.
     */
    private static int tab;

    /**
     * Hover tip, set while widgets are drawn and drawn on top at the end
     * of the frame, so it can overlap the panel edge.
     */
    private String tabTip;
    private int tabTipX;
    private int tabTipY;

    /** The selected track or group row. */
    private static String selectedTrack = "g:Camera";

    /**
     * Index into RewindExport.FORMATS, and into that format's sizes. Both are static, so the
     * choice lasts across editor instances, and sizeIndex is clamped whenever the format changes.
     */
    private static int formatIndex = 3;
    private static int sizeIndex = 1;

    /**
     * Reads the static selection once into a local, so the null check and the read see the same
     * value. A block selection gives null.
     */
    static class_1297 selectedEntity() {
        Selection s = selection;
        return s == null ? null : s.entity();
    }

    /**
     * Frame rate handed to RewindExport.start; the Output tab offers 30 and 60.
     */
    private static int exportFps = 60;

    /**
     * Either an entity, or a block position with its display name; the fields of the other kind
     * are null.
     */
    @Environment(EnvType.CLIENT)
    private record Selection(class_1297 entity, class_2338 block, String blockName) {}

    /**
     * Static, so viewportSelect, the pick inside the editor and the players list all share it, and
     * it survives closing the editor.
     */
    private static Selection selection;

    /**
     * The timeline view: the shown tick range, so long recordings can be
     * zoomed (wheel) and panned (shift+wheel). The ruler follows it.
     */
    private static double viewStart;
    private static double viewEnd = -1; // -1: unset, the full clip

    /** 0..1, eased; the panels slide in from their edges as it rises. */
    private static float shown;

    /**
     * Draws the side panel from below the top bar to the bottom margin: the tab strip, the active
     * tab's name, then that tab's controls stacked downward, with each helper returning the y for
     * the next.
     */
    private void drawPanel(class_332 g, class_327 font, RewindPlayer p,
                           int mouseX, int mouseY) {
        int x = this.field_22789 - MARGIN - PANEL_W;
        int y = BAR_H + 10;
        int content = switch (tab) {
            case 0 -> 172;
            case 1 -> 270;
            case 2 -> selection == null ? 44 : (selection.entity() instanceof class_1657 ? 220 : 120);
            default -> 226;
        };
        int h = this.field_22790 - y - MARGIN;
        glass(g, x, y, PANEL_W, h);

        // Segmented tab strip with hover backgrounds and icons.
        int tx = x + 6;
        // Each tab gets an equal share of the strip: 144 / 5 = 28 px per tab, with the 4 px
        // remainder left at the right end.
        int tw = (PANEL_W - 12) / TABS.length;
        VeloDraw.fillRounded(g, tx, y + 6, PANEL_W - 12, 16, 6, 0x10FFFFFF);
        for (int i = 0; i < TABS.length; i++) {
            boolean on = tab == i;
            float hv = MenuKit.hover("rw-tab-" + i,
                    MenuKit.inside(mouseX, mouseY, tx + i * tw, y + 6, tw, 16));
            if (on || hv > 0.01f) {
                VeloDraw.fillRounded(g, tx + i * tw + 1, y + 7, tw - 2, 14, 5,
                        on ? 0xFF2C2C34 : (Math.round(20 * hv) << 24) | 0xFFFFFF);
            }
            // Icon instead of text; hover reveals the name.
            tabIcon(g, i, tx + i * tw + tw / 2f, y + 14f, on ? 0xFFEDE6E6 : 0xFFB3A8A9);
            // A tab's name appears as a tooltip under it once hover passes halfway.
            if (hv > 0.5f) {
                tabTip = TABS[i];
                tabTipX = tx + i * tw + tw / 2;
                tabTipY = y + 24;
            }
            int index = i;
            hits.add(new Hit(tx + i * tw, y + 6, tw, 16, () -> tab = index));
        }

        int cy = y + 30;
        // The active tab is the title.
        MenuKit.text(g, font, MenuKit.uiBold(TABS[tab]), x + 10, cy, 0xFFEDE6E6);
        cy += 14;
        // Hidden on every frame and shown again only by the Selected tab for a player, so the skin
        // field vanishes when the tab changes.
        skinBox.field_22764 = false;
        switch (tab) {
            case 0 -> {
                // World: clip-wide values, background and name tags.
                cy = section(g, font, x, cy, "Clip value or keyframes");
                // Each world property row shows its value at the playhead and lets it be set
                // clip-wide or keyed.
                for (String id : new String[] { "time", "rain", "thunder", "fog", "speed" }) {
                    cy = propertyRow(g, font, p, x, cy, id, mouseX, mouseY);
                }
                cy += 6;
                cy = section(g, font, x, cy, "Background (behind players / entities)");
                RewindEdits.Clip clip = p.edits.clip();
                // A null background is shown as World, and choosing World stores null.
                String current = clip.background == null ? "World" : clip.background;
                for (String bg : RewindEdits.BACKGROUNDS) {
                    cy = choice(g, font, x, cy, bg, bg.equals(current), mouseX, mouseY, () -> {
                        clip.background = "World".equals(bg) ? null : bg;
                        p.saveEdits();
                    });
                }
                cy += 6;
                cy = section(g, font, x, cy, "Name tags & name holograms");
                // The two name tag choices are exclusive; each sets hideNames and saves.
                cy = choice(g, font, x, cy, "Show", !clip.hideNames, mouseX, mouseY, () -> {
                    clip.hideNames = false;
                    p.saveEdits();
                });
                cy = choice(g, font, x, cy, "Hide on everyone", clip.hideNames, mouseX, mouseY, () -> {
                    clip.hideNames = true;
                    p.saveEdits();
                });
            }
            case 1 -> {
                // Camera: the camera path and its values.
                cy = section(g, font, x, cy, "Camera path");
                // Keys the live camera into the camera tracks at the playhead.
                cy = wideButton(g, font, x, cy, "flag", "Keyframe this view", true,
                        mouseX, mouseY, () -> keyCamera(p)) + 2;
                for (String id : new String[] {
                        "cam_x", "cam_y", "cam_z", "cam_yaw", "cam_pitch", "cam_roll", "fov" }) {
                    cy = propertyRow(g, font, p, x, cy, id, mouseX, mouseY);
                }
                cy += 4;
                // Flips RewindApply.previewCamera; the label names the current mode.
                wideButton(g, font, x, cy, RewindApply.previewCamera ? "eye" : "eye",
                        RewindApply.previewCamera ? "Paused: path" : "Paused: free fly", false,
                        mouseX, mouseY,
                        () -> RewindApply.previewCamera = !RewindApply.previewCamera);
            }
            case 2 -> drawSelection(g, font, p, x, cy, mouseX, mouseY);
            // Audio receives the panel's bottom edge so it can clip and scroll its content.
            case 3 -> drawAudio(g, font, p, x, cy, y + h, mouseX, mouseY);
            default -> drawOutput(g, font, x, cy, mouseX, mouseY);
        }
    }

    /**
     * One line icon per tab, centred on {@code cx}, {@code cy}.
     */
    private static void tabIcon(class_332 g, int which, float cx, float cy, int c) {
        // t is the stroke width of the outlines. Each icon is drawn around the given centre within
        // about 10 px.
        float t = 1.1f;
        switch (which) {
            case 0 -> { // World: a globe
                VeloDraw.strokeArc(g, cx, cy, 4.8f, t, 0, 360, c);
                VeloDraw.line(g, cx - 4.8f, cy, cx + 4.8f, cy, 0.9f, c);
                float px = cx;
                float py = cy - 4.8f;
                // The globe's meridian is an ellipse 2.1 wide and 4.8 tall, traced as 24 line
                // segments starting from the top point.
                for (int k = 1; k <= 24; k++) {
                    double a = 2 * Math.PI * k / 24;
                    float nx = cx + (float) Math.sin(a) * 2.1f;
                    float ny = cy - (float) Math.cos(a) * 4.8f;
                    VeloDraw.line(g, px, py, nx, ny, 0.9f, c);
                    px = nx;
                    py = ny;
                }
            }
            case 1 -> { // Camera: body with lens and top bump
                VeloDraw.strokeRounded(g, cx - 5.5f, cy - 3.2f, 11, 7.6f, 1.8f, t, c);
                VeloDraw.strokeArc(g, cx, cy + 0.6f, 2.1f, t, 0, 360, c);
                VeloDraw.fillRounded(g, cx - 2.6f, cy - 4.8f, 3.6f, 1.8f, 0.6f, c);
            }
            case 2 -> { // Selected: a mouse cursor arrow
                VeloDraw.fillQuad(g, cx - 3.5f, cy - 5f, cx + 3.8f, cy + 0.8f,
                        cx + 0.3f, cy + 1.2f, cx - 3.5f, cy - 5f, c);
                VeloDraw.fillQuad(g, cx - 3.5f, cy - 5f, cx + 0.3f, cy + 1.2f,
                        cx - 1.6f, cy + 4.2f, cx - 3.5f, cy - 5f, c);
                VeloDraw.line(g, cx + 0.2f, cy + 1.0f, cx + 2.4f, cy + 4.8f, 1.2f, c);
            }
            case 3 -> { // Audio: speaker with two waves
                VeloDraw.fillRounded(g, cx - 5f, cy - 1.6f, 2.4f, 3.2f, 0.5f, c);
                VeloDraw.fillQuad(g, cx - 2.8f, cy - 1.6f, cx + 0.4f, cy - 4.2f,
                        cx + 0.4f, cy + 4.2f, cx - 2.8f, cy + 1.6f, c);
                // Each wave is an arc from -48 to +48 degrees at radius 2.4 or 4.6, drawn as 8
                // segments; the first point only sets where the line starts.
                for (float r : new float[] { 2.4f, 4.6f }) {
                    float px = 0, py = 0;
                    for (int k = 0; k <= 8; k++) {
                        double a = Math.toRadians(-48 + 96 * k / 8.0);
                        float nx = cx + 1.4f + (float) Math.cos(a) * r;
                        float ny = cy + (float) Math.sin(a) * r;
                        if (k > 0) {
                            VeloDraw.line(g, px, py, nx, ny, 1.1f, c);
                        }
                        px = nx;
                        py = ny;
                    }
                }
            }
            default -> { // Export: upload into a tray
                VeloDraw.line(g, cx, cy - 5f, cx, cy + 1.5f, t, c);
                VeloDraw.line(g, cx, cy - 5f, cx - 2.6f, cy - 2.4f, t, c);
                VeloDraw.line(g, cx, cy - 5f, cx + 2.6f, cy - 2.4f, t, c);
                VeloDraw.line(g, cx - 5f, cy + 1f, cx - 5f, cy + 4.6f, t, c);
                VeloDraw.line(g, cx + 5f, cy + 1f, cx + 5f, cy + 4.6f, t, c);
                VeloDraw.line(g, cx - 5f, cy + 4.6f, cx + 5f, cy + 4.6f, t, c);
            }
        }
    }

    // ---- Audio: tracks that scroll, and say what they are --------------

    private void drawAudio(class_332 g, class_327 font, RewindPlayer p,
                           int x, int top, int bottom, int mouseX, int mouseY) {
        audioTop = top;
        audioBottom = bottom - 6;
        int view = audioBottom - top;
        // Scroll is clamped using the previous frame's content height: with a view of 200 and
        // content of 400, it may run from 0 to 200.
        audioScroll = Math.max(0, Math.min(audioScroll, Math.max(0, audioContent - view)));
        // Marks where this tab's hits begin, so the ones scrolled out of view can be dropped
        // afterwards.
        int firstHit = hits.size();
        g.method_44379(x, top, x + PANEL_W, audioBottom);
        // Content is drawn shifted up by the scroll inside a scissor band, so rows above the top
        // are cut off.
        int y = top - audioScroll;
        y = section(g, font, x, y, "Volumes - clip value or keyframes");
        for (RewindEdits.Property prop : RewindEdits.PROPERTIES) {
            if (prop.group().equals("Audio")) {
                y = propertyRow(g, font, p, x, y, prop.id(), mouseX, mouseY);
            }
        }

        List<String> voices = RewindSound.voiceTracks();
        y += 6;
        y = section(g, font, x, y, voices.isEmpty() ? "No voice chat in this recording" : "Voices");
        for (String uuid : voices) {
            y = propertyRow(g, font, p, x, y, "voice:" + uuid, mouseX, mouseY);
        }

        y += 6;
        // The sound's status line, when there is one.
        String audio = RewindSound.status();
        if (audio != null) {
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(audio), PANEL_W - 20), x + 10, y,
                    0xFF8E8384);
            y += 12;
        }

        // Measures the content height for the next frame's clamp and scroll bar, adding the scroll
        // back to undo the shift.
        audioContent = y + audioScroll - top;
        g.method_44380();
        // Buttons scrolled off are not reachable.
        for (int i = hits.size() - 1; i >= firstHit; i--) {
            Hit hit = hits.get(i);
            // A hit is dropped when it lies wholly above the top or starts at or below the band's
            // bottom; partly visible rows stay clickable.
            if (hit.y() + hit.h() <= top || hit.y() >= audioBottom) {
                hits.remove(i);
            }
        }
        if (audioContent > view) {
            // The thumb's height is view squared over content, at least 16 px. With view 200,
            // content 400 and scroll 100, it is 100 px tall and starts 50 px down.
            int barH = Math.max(16, view * view / audioContent);
            int barY = top + (view - barH) * audioScroll / Math.max(1, audioContent - view);
            VeloDraw.fillRounded(g, x + PANEL_W - 5, barY, 2, barH, 1, 0x40FFFFFF);
        }
    }

    private int section(class_332 g, class_327 font, int x, int y, String text) {
        // Draws a grey heading cut to the panel width, and returns the y 13 px lower for the next
        // control.
        MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(text), PANEL_W - 20), x + 10, y, 0xFF8E8384);
        return y + 13;
    }

    /**
     * A property row: dot, name, key and clip-value toggles, the value,
     * and a slider below. Direct fields and the timeline show the same
     * numbers because both write the same track data.
     */
    private int propertyRow(class_332 g, class_327 font, RewindPlayer p,
                            int x, int y, String id, int mouseX, int mouseY) {
        RewindEdits.Property prop = RewindEdits.property(id);
        RewindEdits.Clip clip = p.edits.clip();
        RewindEdits.Track track = clip.tracks.get(id);
        // While scrubbing, values are read at the preview tick. A null from clip.value means
        // nothing sets this property, so the game's current value is shown in grey instead.
        double t = scrubbing ? RewindApply.previewTick : p.clipPosition();
        Double v = clip.value(id, t);
        double value = v != null ? v : currentValue(id, prop);

        boolean sel = id.equals(selectedTrack);
        int h = 22;
        int rx = x + 4;
        int rw = PANEL_W - 8;
        float hv = MenuKit.hover("rw-prop-" + id, MenuKit.inside(mouseX, mouseY, rx, y, rw, h));
        if (sel || hv > 0.01f) {
            VeloDraw.fillRounded(g, rx, y, rw, h, 5,
                    sel ? 0x14FFFFFF : (Math.round(10 * hv) << 24) | 0xFFFFFF);
        }
        // The select area covers only the top 11 px and stops 70 px short of the right edge. The
        // toggles and value are added later, and the click search meets earlier hits first, so an
        // overlap would shadow them.
        hits.add(new Hit(rx, y, rw - 70, 11, () -> selectedTrack = id));
        // A dot that means "this value is being driven by a track."
        VeloDraw.fillCircle(g, x + 10f, y + 6f, 2f, track != null && track.active()
                ? trackColor(id) : 0x40FFFFFF);
        MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(prop.label()), 62), x + 16, y + 2, 0xFFEDE6E6);

        // Head: the key and clip-value toggles, then the value, which on
        // click becomes a field.
        boolean global = track != null && track.global != null;
        int bx = x + PANEL_W - 8;
        int keyX = bx;
        // The diamond lights when a key sits at the player's exact tick. Clicking it writes a key
        // there with the value shown.
        keyX = tinyToggle(g, font, keyX, y + 1, "\u25c6", track != null
                        && track.keys.containsKey(p.clipPosition()),
                mouseX, mouseY, () -> addKey(p, id, value)) - 3;
        // Clip flips the track's clip-wide value between null and the value shown now;
        // clip.track(id) creates the track when needed.
        keyX = tinyToggle(g, font, keyX, y + 1, "Clip", global, mouseX, mouseY, () -> {
            RewindEdits.Track tr = clip.track(id);
            tr.global = tr.global != null ? null : value;
            p.saveEdits();
        }) - 4;
        // Value doubles as the field: one click, type, Enter.
        class_2561 vt = MenuKit.mono(format(id, value) + prop.unit());
        int vw = MenuKit.width(font, vt);
        MenuKit.text(g, font, vt, keyX - vw, y + 3, v != null ? 0xFFEDE6E6 : 0xFF8E8384);
        // Clicking the value opens the prompt prefilled with it, and setNumber keys the answer at
        // the playhead.
        hits.add(new Hit(keyX - vw - 2, y, vw + 4, 11,
                () -> ask(prop.label(), format(id, value), s -> setNumber(p, id, s))));

        // Slider. Camera axes are absolute world coordinates with no range:
        // their knob sits centred and a drag nudges the value.
        int sx = x + 10;
        int sw = PANEL_W - 20;
        int sy = y + 16;
        g.method_25294(sx, sy, sx + sw, sy + 2, 0x20FFFFFF);
        // The knob's position as a fraction of the property's range, clamped to 0..1 below: with
        // range 0..1 and value 0.25, it sits a quarter of the way along.
        double f = (value - prop.min()) / (prop.max() - prop.min());
        if (id.equals("cam_x") || id.equals("cam_z") || id.equals("cam_y")) {
            f = 0.5; // world-absolute: shown centred
        }
        int kx = sx + (int) Math.round(Math.max(0, Math.min(1, f)) * sw);
        g.method_25294(sx, sy, kx, sy + 2, (trackColor(id) & 0x00FFFFFF) | 0xA0000000);
        VeloDraw.fillCircle(g, kx + 0.5f, sy + 1f, 3f, 0xFFF4F4F6);
        // Each slider is recorded as left x, a hit top 4 px above the track, width, id and value,
        // and is read by index on press and drag.
        sliders.add(new Object[] { sx, sy - 4, sw, id, value });
        // Each row takes 22 px plus 4 px of spacing.
        return y + h + 4;
    }

    /** Per-drag slider state. */
    private int sliderDrag = -1;
    /**
     * Slider records rebuilt every frame. sliderDrag is the index of the slider being dragged, or
     * -1, and always refers to the latest frame's list.
     */
    private final List<Object[]> sliders = new ArrayList<>();

    private int tinyToggle(class_332 g, class_327 font, int right, int y,
                           String text, boolean on, int mouseX, int mouseY, Runnable action) {
        class_2561 t = MenuKit.mono(text);
        // The diamond toggle is a fixed 14 px; text toggles are the text width plus 6, at least
        // 12.
        int w = text.equals("\u25c6") ? 14 : Math.max(12, MenuKit.width(font, t) + 6);
        int x = right - w;
        // The hover key includes the position, so toggles with the same text in different rows
        // animate separately.
        float hv = MenuKit.hover("rw-tt-" + text + x + y,
                MenuKit.inside(mouseX, mouseY, x, y, w, 10));
        VeloDraw.fillRounded(g, x, y, w, 10, 3,
                on ? (MenuKit.accent() & 0x00FFFFFF) | 0xD0000000
                        : VeloAnim.lerpArgb(0x12FFFFFF, 0x2AFFFFFF, hv));
        if (text.equals("\u25c6")) {
            // The keyframe toggle is drawn as a diamond, not the glyph.
            float cx = x + w / 2f;
            float cyy = y + 5f;
            VeloDraw.fillQuad(g, cx, cyy - 3.5f, cx + 3.5f, cyy, cx, cyy + 3.5f,
                    cx - 3.5f, cyy, on ? MenuKit.onAccent() : 0xFFB3A8A9);
        } else {
            MenuKit.text(g, font, t, x + (w - MenuKit.width(font, t)) / 2, y + 2,
                    on ? MenuKit.onAccent() : 0xFFB3A8A9);
        }
        hits.add(new Hit(x, y, w, 10, action));
        return x; // start of this toggle, for the next one to the left
    }

    private static String format(String id, double v) {
        if (id.equals("time")) {
            // time is shown as a clock: ticks wrap into 0..23999, day tick 0 is 06:00, and 1000
            // ticks make an hour. 1500 reads 07:30 and 18000 reads 00:00.
            int t = Math.floorMod(Math.round(v), 24000);
            int hours = (t / 1000 + 6) % 24;
            int minutes = (int) ((t % 1000) * 60 / 1000.0);
            return String.format("%02d:%02d", hours, minutes);
        }
        // Other values get two decimals, then the regex strips trailing zeros and a bare point:
        // 1.50 gives 1.5, 2.00 gives 2, and 0.00 gives 0.
        return String.format(Locale.ROOT, id.startsWith("cam_") ? "%.2f" : "%.2f", v)
                .replaceAll("\\.?0+$", "");
    }

    /** Current-state default of a property, for "create a track from now". */
    private static double currentValue(String id, RewindEdits.Property prop) {
        // Gives the value a property has in the game now, used when no track sets it. Camera ids
        // read the camera, fov reads the option as an int, rain and thunder read the world with
        // argument 1 (0 without a world), speed reads the player (1 without one), and anything
        // else uses the property default.
        class_310 mc = class_310.method_1551();
        class_4184 cam = mc.field_1773.method_19418();
        return switch (id) {
            case "cam_x" -> cam.method_71156().field_1352;
            case "cam_y" -> cam.method_71156().field_1351;
            case "cam_z" -> cam.method_71156().field_1350;
            case "cam_yaw" -> cam.method_19330();
            case "cam_pitch" -> cam.method_19329();
            case "fov" -> (int) mc.field_1690.method_41808().method_41753();
            case "rain" -> mc.field_1687 == null ? 0
                    : mc.field_1687.method_8430(1f);
            case "thunder" -> mc.field_1687 == null ? 0
                    : mc.field_1687.method_8478(1f);
            case "speed" -> RewindPlayer.current() == null
                    ? 1 : RewindPlayer.current().speed();
            default -> prop.def();
        };
    }

    private void smallToggle(class_332 g, class_327 font, int x, int y,
                             String text, boolean on, int mouseX, int mouseY, Runnable action) {
        class_2561 t = MenuKit.ui(text);
        // A pill as wide as its text plus 8, at least 20, filled with the accent colour when on.
        int w = Math.max(20, MenuKit.width(font, t) + 8);
        float hv = MenuKit.hover("rw-st-" + text + x + y,
                MenuKit.inside(mouseX, mouseY, x, y, w, 12));
        VeloDraw.fillRounded(g, x, y, w, 12, 4,
                on ? (MenuKit.accent() & 0x00FFFFFF) | 0xD0000000
                        : VeloAnim.lerpArgb(0x14FFFFFF, 0x2EFFFFFF, hv));
        MenuKit.text(g, font, t, x + (w - MenuKit.width(font, t)) / 2, y + 2,
                on ? MenuKit.onAccent() : 0xFFB3A8A9);
        hits.add(new Hit(x, y, w, 12, action));
    }

    /** A full-width control used by the panels. */
    private int wideButton(class_332 g, class_327 font, int x, int y,
                           String icon, String text, boolean primary, int mouseX, int mouseY,
                           Runnable action) {
        // Spans the panel minus 6 px on each side. Icon and text are centred together as one unit,
        // with the icon taking 14 px. Returns the y 22 px lower.
        int bx = x + 6;
        int bw = PANEL_W - 12;
        float hv = MenuKit.hover("rw-wb-" + text, MenuKit.inside(mouseX, mouseY, bx, y, bw, 18));
        VeloDraw.fillRounded(g, bx, y, bw, 18, 6,
                primary ? VeloAnim.lerpArgb(
                        (MenuKit.accent() & 0x00FFFFFF) | 0xD0000000, MenuKit.accent(), hv)
                        : VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
        int c = primary ? MenuKit.onAccent() : 0xFFEDE6E6;
        class_2561 t = MenuKit.fit(font, MenuKit.uiBold(text), bw - 30);
        int tw = 14 + MenuKit.width(font, t);
        MenuKit.icon(g, icon, bx + (bw - tw) / 2, y + 5, 8, c);
        MenuKit.text(g, font, t, bx + (bw - tw) / 2 + 14, y + 5, c);
        hits.add(new Hit(bx, y, bw, 18, action));
        return y + 22;
    }

    private void drawSelection(class_332 g, class_327 font, RewindPlayer p,
                               int x, int y, int mouseX, int mouseY) {
        // Without a selection, the tab shows only a hint.
        if (selection == null) {
            section(g, font, x, y, "Click an entity or block in the world");
            return;
        }
        RewindEdits.Clip clip = p.edits.clip();
        if (selection.entity() != null) {
            class_1297 e = selection.entity();
            // This uuid string keys the entity in the clip's hidden set, skins and hidden parts.
            String uuid = e.method_5667().toString();
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.uiBold(e.method_5477().getString()),
                    PANEL_W - 20), x + 10, y, 0xFFEDE6E6);
            y += 14;
            MenuKit.text(g, font, MenuKit.mono(
                    class_7923.field_41177.method_10221(e.method_5864()).method_12832()),
                    x + 12, y, 0xFF8E8384);
            y += 10;
            MenuKit.text(g, font, MenuKit.mono(String.format(Locale.ROOT,
                    "%.1f  %.1f  %.1f", e.method_23317(), e.method_23318(), e.method_23321())),
                    x + 12, y, 0xFF8E8384);
            y += 16;

            // The toggle uses remove's result: when nothing was removed the uuid was not hidden,
            // so it is added.
            boolean hidden = clip.hidden.contains(uuid);
            y = wideButton(g, font, x, y, "eye",
                    hidden ? "Show in this clip" : "Hide in this clip", false, mouseX, mouseY,
                    () -> {
                        if (!clip.hidden.remove(uuid)) {
                            clip.hidden.add(uuid);
                        }
                        p.saveEdits();
                    });

            // Follow the entity with the camera. The mode only matters
            // while following.
            boolean following = e.method_5667().equals(RewindApply.followTarget);
            // Following is on when the entity's uuid equals RewindApply.followTarget. The button
            // passes null to stop following, or the uuid with a null mode to start.
            y = wideButton(g, font, x, y, "eye",
                    following ? "Stop following" : "Camera follows it", following, mouseX, mouseY,
                    () -> RewindApply.follow(following ? null : e.method_5667(), null));
            // The three mode buttons appear only while following; each sets its mode for this
            // entity.
            if (following) {
                String[][] modes = { { "behind", "Behind" }, { "orbit", "Orbit" }, { "fixed", "Fixed" } };
                int bw = 42;
                for (int i = 0; i < 3; i++) {
                    String mode = modes[i][0];
                    smallToggle2(g, font, x + 10 + i * (bw + 4), y, bw, modes[i][1],
                            mode.equals(RewindApply.followMode), mouseX, mouseY,
                            () -> RewindApply.follow(e.method_5667(), mode));
                }
                y += 22;
            }

            // Moves the local player to the entity's method_73189 point offset by its height plus
            // 1.5 upward and 3 along z, with yaw 180 and pitch 25.
            y = wideButton(g, font, x, y, "teleport", "Camera to it", false, mouseX, mouseY, () -> {
                class_310 mc = class_310.method_1551();
                class_243 at = e.method_73189().method_1031(0, e.method_17682() + 1.5, 3);
                mc.field_1724.method_5808(at.field_1352, at.field_1351, at.field_1350, 180f, 25f);
            });

            // Hide pieces of this person in the clip (cape, cosmetics, pets, ...).
            if (e instanceof class_1657) {
                y = partToggles(g, font, p, clip, uuid, x, y + 2, mouseX, mouseY);
            }

            // Voice chat of this person, when the recording has any.
            if (e instanceof class_1657
                    && RewindSound.voiceTracks().contains(uuid)) {
                y += 2;
                y = propertyRow(g, font, p, x, y, "voice:" + uuid, mouseX, mouseY);
            }

            if (e instanceof class_1657) {
                y += 4;
                section(g, font, x, y, "Skin in this clip (name or PNG path)");
                y += 14;
                // The skin field is placed under its heading and shown each frame, since drawPanel
                // hides it before every tab.
                skinBox.field_22764 = true;
                skinBox.method_46419(y);
                skinBox.method_46421(x + 12);
                VeloDraw.fillRounded(g, x + 10, y - 3, PANEL_W - 20, 20, 6, 0x10FFFFFF);
                y += 22;
                String current = clip.skins.get(uuid);
                int bw = 65;
                // Apply ignores an empty field. forgetSkin is called with the new value before it
                // is stored for this person.
                smallButton(g, font, x + 10, y, bw, "Apply", mouseX, mouseY, () -> {
                    String v = skinBox.method_1882().trim();
                    if (!v.isEmpty()) {
                        RewindApply.forgetSkin(v);
                        clip.skins.put(uuid, v);
                        p.saveEdits();
                    }
                });
                smallButton(g, font, x + 16 + bw, y, bw, "Choose PNG...", mouseX, mouseY, () -> {
                    // A null from openPng changes nothing; a path is put in the field, passed to
                    // forgetSkin and stored.
                    String file = RewindCompat.openPng();
                    if (file != null) {
                        skinBox.method_1852(file);
                        RewindApply.forgetSkin(file);
                        clip.skins.put(uuid, file);
                        p.saveEdits();
                    }
                });
                y += 22;
                // Only when a skin is set for this person: a status line, red when skinStatus
                // returns text and grey with the value otherwise, and a button that removes the
                // entry.
                if (current != null) {
                    // Says why a skin did not apply, if it did not.
                    String status = RewindApply.skinStatus(current);
                    MenuKit.text(g, font, MenuKit.fit(font,
                            MenuKit.ui(status == null ? "Using: " + current : status),
                            PANEL_W - 24), x + 12, y,
                            status == null ? 0xFFB3A8A9 : 0xFFFF7A7E);
                    y += 12;
                    smallButton(g, font, x + 10, y, PANEL_W - 20, "Own skin again", mouseX, mouseY,
                            () -> {
                                clip.skins.remove(uuid);
                                p.saveEdits();
                            });
                }
            }
        } else {
            // A block selection shows its name, its coordinates and a camera button.
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.uiBold(selection.blockName()),
                    PANEL_W - 20), x + 10, y, 0xFFEDE6E6);
            y += 14;
            class_2338 b = selection.block();
            MenuKit.text(g, font, MenuKit.mono(b.method_10263() + "  " + b.method_10264()
                    + "  " + b.method_10260()), x + 12, y, 0xFF8E8384);
            y += 16;
            wideButton(g, font, x, y, "teleport", "Camera to it", false, mouseX, mouseY, () -> {
                class_310 mc = class_310.method_1551();
                // Moves the local player to 0.5, 3 and 4 past the block's coordinates, with yaw
                // 180 and pitch 30.
                mc.field_1724.method_5808(b.method_10263() + 0.5, b.method_10264() + 3,
                        b.method_10260() + 4, 180f, 30f);
            });
        }
    }

    // ---- player visibility: pieces per person, and a searchable list ----

    /** The pieces a clip can hide per person. */
    private static final String[][] PARTS = {
            { "cape", "Cloak" }, { "cosmetics", "Cosmetics" }, { "pets", "Pets" },
            { "nametag", "Name tag" }, { "glow", "Glow" },
    };

    /**
     * Both fields are created in method_25426; the draw code moves them and flips their visibility
     * each frame.
     */
    private class_342 skinBox;
    private class_342 playerSearch;
    /**
     * First visible row of the players list, clamped on each draw. playersX and playersBottom
     * record the popup's extent for the wheel handler.
     */
    private int playersScroll;
    private int playersX;
    private int playersBottom;

    /**
     * One chip per PARTS entry, where a lit chip means the part is shown. Chips flow left to right
     * and wrap 15 px down when the next one would pass the panel's right edge minus 8.
     */
    private int partToggles(class_332 g, class_327 font, RewindPlayer p,
                            RewindEdits.Clip clip, String uuid, int x, int y, int mouseX, int mouseY) {
        section(g, font, x, y, "Show in this clip");
        y += 13;
        int cx = x + 10;
        for (String[] part : PARTS) {
            // The list is created in the map whenever it is missing, even just for drawing; the
            // click handler removes the entry again once it is empty.
            List<String> parts = clip.hideParts.computeIfAbsent(uuid, k -> new ArrayList<>());
            boolean shown = !parts.contains(part[0]);
            class_2561 t = MenuKit.ui(part[1]);
            int w = MenuKit.width(font, t) + 10;
            if (cx + w > x + PANEL_W - 8) {
                cx = x + 10;
                y += 15;
            }
            float hv = MenuKit.hover("rw-part-" + part[0],
                    MenuKit.inside(mouseX, mouseY, cx, y, w, 12));
            VeloDraw.fillRounded(g, cx, y, w, 12, 4,
                    shown ? (MenuKit.accent() & 0x00FFFFFF) | 0xC0000000
                            : VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
            MenuKit.text(g, font, t, cx + 5, y + 2, shown ? MenuKit.onAccent() : 0xFF8E8384);
            hits.add(new Hit(cx, y, w, 12, () -> {
                // Empty list = everything shown again; keep the map tidy.
                if (!parts.remove(part[0])) {
                    parts.add(part[0]);
                }
                if (parts.isEmpty()) {
                    clip.hideParts.remove(uuid);
                }
                p.saveEdits();
            }));
            cx += w + 4;
        }
        // Returns the y 18 px below the last line of chips.
        return y + 18;
    }

    /** Everyone connected or loaded: who, and whether they are here. */
    @Environment(EnvType.CLIENT)
    private record Person(String uuid, String name, class_1297 entity,
                          class_8685 skin) {}

    /**
     * Merges the tab list and loaded player entities into one list keyed by uuid string, leaving
     * out the local player. Tab-list entries go into the LinkedHashMap first, so a loaded player
     * who is listed keeps the tab-list name and skin with the entity attached. Loaded players
     * missing from the list are added only when they are class_742.
     */
    private static List<Person> people() {
        class_310 mc = class_310.method_1551();
        // Tab list first (everyone), then loaded player entities that are
        // not in the list.
        Map<String, Person> out = new LinkedHashMap<>();
        // The local player's uuid, which both passes skip.
        String self = mc.field_1724 == null ? "" : mc.field_1724.method_5667().toString();
        Map<String, class_1297> inWorld = new HashMap<>();
        if (mc.field_1687 != null) {
            for (class_1297 e : mc.field_1687.method_18112()) {
                if (e instanceof class_1657) {
                    inWorld.put(e.method_5667().toString(), e);
                }
            }
        }
        if (mc.method_1562() != null) {
            for (class_640 info : mc.method_1562().method_2880()) {
                String id = info.method_2966().id().toString();
                if (id.equals(self)) {
                    continue;
                }
                out.put(id, new Person(id, info.method_2966().name(),
                        inWorld.get(id), info.method_52810()));
            }
        }
        for (Map.Entry<String, class_1297> e : inWorld.entrySet()) {
            if (e.getKey().equals(self) || out.containsKey(e.getKey())) {
                continue;
            }
            if (e.getValue() instanceof class_742 ap) {
                out.put(e.getKey(), new Person(e.getKey(), ap.method_7334().name(),
                        ap, ap.method_52814()));
            }
        }
        // Nearby first, then the rest of the server.
        List<Person> list = new ArrayList<>(out.values());
        // People with a loaded entity sort before those only in the tab list, and within each set
        // by name ignoring case. With Bob loaded and Ann and Cy not, the order is Bob, Ann, Cy.
        list.sort((a, b) -> (a.entity() == null ? 1 : 0) - (b.entity() == null ? 1 : 0) != 0
                ? (a.entity() == null ? 1 : -1)
                : a.name().compareToIgnoreCase(b.name()));
        return list;
    }

    /**
     * "Players" in the bar: a search box plus one row per person with an
     * eye toggle. The box is only active while the popup is open, so
     * typing there never reaches the editor's hotkeys.
     */
    private void drawPlayers(class_332 g, class_327 font, RewindPlayer p,
                             int x, int y, int mouseX, int mouseY) {
        RewindEdits.Clip clip = p.edits.clip();
        // Search is a case-insensitive substring match on the trimmed text; an empty query keeps
        // everyone.
        String q = playerSearch.method_1882().trim().toLowerCase(Locale.ROOT);
        List<Person> all = people();
        List<Person> list = new ArrayList<>();
        for (Person person : all) {
            if (!q.isEmpty() && !person.name().toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            list.add(person);
        }

        int w = 210;
        int rowH = 18;
        // Rows fit the height below the popup's top minus 80, at least four, never more than the
        // matches and never below one. At height 270 and y 20 that allows 9, so three matches show
        // three rows.
        int rows = Math.max(1, Math.min(list.size(), Math.max(4, (this.field_22790 - y - 80) / rowH)));
        playersScroll = Math.max(0, Math.min(playersScroll, Math.max(0, list.size() - rows)));
        // 52 px for the search field and the two buttons, then the rows and 6 px of padding.
        int h = 52 + rows * rowH + 6;
        playersX = x;
        playersBottom = y + h;
        VeloDraw.shadow(g, x, y, w, h, 10, 12, 3, 0x55000000);
        VeloDraw.fillRounded(g, x, y, w, h, 8, 0xF0141418);
        VeloDraw.strokeRounded(g, x, y, w, h, 8, 0x26FFFFFF);

        // Search box, then hide/show all of the filtered list at once.
        int firstHit = hits.size();
        playerSearch.field_22764 = true;
        playerSearch.method_46421(x + 8);
        playerSearch.method_46419(y + 9);
        playerSearch.method_25358(w - 16);
        VeloDraw.fillRounded(g, x + 6, y + 6, w - 12, 18, 6, 0x14FFFFFF);

        int by = y + 30;
        int bw = (w - 20) / 2;
        // Hide all and Show all act only on the filtered list; their labels add found when a query
        // is set.
        smallButton(g, font, x + 8, by, bw, "Hide all" + (q.isEmpty() ? "" : " found"), mouseX, mouseY,
                () -> {
                    for (Person person : list) {
                        if (!clip.hidden.contains(person.uuid())) {
                            clip.hidden.add(person.uuid());
                        }
                    }
                    p.saveEdits();
                });
        smallButton(g, font, x + 12 + bw, by, bw, "Show all" + (q.isEmpty() ? "" : " found"), mouseX, mouseY,
                () -> {
                    for (Person person : list) {
                        clip.hidden.remove(person.uuid());
                    }
                    p.saveEdits();
                });

        int ry = by + 22;
        if (list.isEmpty()) {
            MenuKit.text(g, font,
                    MenuKit.ui(all.isEmpty() ? "No players in this recording" : "No one called that"),
                    x + 10, ry + 4, 0xFF8E8384);
        }
        for (int i = playersScroll; i < Math.min(list.size(), playersScroll + rows); i++) {
            Person person = list.get(i);
            boolean hidden = clip.hidden.contains(person.uuid());
            // A row is highlighted when its loaded entity is the current selection.
            boolean sel = person.entity() != null && person.entity() == selectedEntity();
            float hv = MenuKit.hover("rw-pl-" + person.uuid(),
                    MenuKit.inside(mouseX, mouseY, x + 4, ry, w - 8, rowH));
            if (sel || hv > 0.01f) {
                VeloDraw.fillRounded(g, x + 4, ry, w - 8, rowH, 5,
                        sel ? 0x1EFFFFFF : (Math.round(18 * hv) << 24) | 0xFFFFFF);
            }
            // Tiny skin head, when the skin is known.
            if (person.skin() != null) {
                class_7532.method_52722(g, person.skin(), x + 9, ry + 4, 10);
            }
            // Hidden people are grey, people with no loaded entity a lighter grey, and the rest
            // bright.
            int nameColor = hidden ? 0xFF8E8384
                    : (person.entity() == null ? 0xFFB3A8A9 : 0xFFEDE6E6);
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(person.name()), w - 80),
                    x + 24, ry + (rowH - 8) / 2, nameColor);
            if (person.entity() == null) {
                class_2561 far = MenuKit.small("not nearby");
                MenuKit.text(g, font, far, x + w - 34 - MenuKit.width(font, far), ry + 5, 0xFF8E8384);
            }
            int ex = x + w - 26;
            float eh = MenuKit.hover("rw-pl-eye-" + person.uuid(),
                    MenuKit.inside(mouseX, mouseY, ex, ry + 1, 20, rowH - 2));
            VeloDraw.fillRounded(g, ex, ry + 2, 20, rowH - 4, 5,
                    hidden ? 0x40FF4D57 : VeloAnim.lerpArgb(0x10FFFFFF, 0x26FFFFFF, eh));
            MenuKit.icon(g, "eye", ex + 6, ry + 5, 8, hidden ? 0xFFFF8A90 : 0xFFEDE6E6);
            if (hidden) {
                VeloDraw.line(g, ex + 5, ry + 13, ex + 15, ry + 5, 1.2f, 0xFFFF8A90);
            }
            // The eye toggles the person in the clip's hidden set and saves.
            hits.add(new Hit(ex, ry + 1, 20, rowH - 2, () -> {
                if (!clip.hidden.remove(person.uuid())) {
                    clip.hidden.add(person.uuid());
                }
                p.saveEdits();
            }));
            // For a loaded person, clicking the row selects them, switches to the Selected tab,
            // moves the local player 3.5 along z and their height plus 1.2 above them, and closes
            // the menu. The area stops 34 px short, clear of the eye button.
            hits.add(new Hit(x + 4, ry, w - 34, rowH, () -> {
                if (person.entity() != null) {
                    selection = new Selection(person.entity(), null, null);
                    tab = 2;
                    class_1297 e = person.entity();
                    class_243 at = e.method_73189().method_1031(0, e.method_17682() + 1.2, 3.5);
                    class_310.method_1551().field_1724.method_5808(at.field_1352, at.field_1351,
                            at.field_1350, 180f, 25f);
                    openMenu = -1;
                }
            }));
            ry += rowH;
        }
        // The scroll thumb is sized by the visible share of the list, at least 12 px.
        if (list.size() > rows) {
            int track = rows * rowH;
            int barH = Math.max(12, track * rows / list.size());
            int barY = by + 22 + (track - barH) * playersScroll / Math.max(1, list.size() - rows);
            VeloDraw.fillRounded(g, x + w - 4, barY, 2, barH, 1, 0x40FFFFFF);
        }
        // Nothing below the popup may be clicked through it.
        List<Hit> mine = new ArrayList<>(
                hits.subList(firstHit, hits.size()));
        // Moves the popup's hits to the front and adds a do-nothing rectangle over the whole popup
        // after them, so clicks on its empty parts are swallowed instead of reaching what lies
        // beneath.
        hits.subList(firstHit, hits.size()).clear();
        mine.add(new Hit(x, y, w, h, () -> {}));
        hits.addAll(0, mine);
    }

    private void smallButton(class_332 g, class_327 font, int x, int y, int w,
                             String text, int mouseX, int mouseY, Runnable action) {
        // A fixed-width 16 px button with centred text cut to fit.
        float hv = MenuKit.hover("rw-sb-" + text, MenuKit.inside(mouseX, mouseY, x, y, w, 16));
        VeloDraw.fillRounded(g, x, y, w, 16, 5, VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
        class_2561 t = MenuKit.fit(font, MenuKit.ui(text), w - 8);
        MenuKit.text(g, font, t, x + (w - MenuKit.width(font, t)) / 2, y + 4, 0xFFEDE6E6);
        hits.add(new Hit(x, y, w, 16, action));
    }

    /**
     * The Export tab: format, a resolution list when the format has its own aspect, frame rate,
     * sound mode, an export button, and the AI card. Choosing a format clamps sizeIndex, as the
     * View menu does.
     */
    private void drawOutput(class_332 g, class_327 font,
                            int x, int y, int mouseX, int mouseY) {
        y = section(g, font, x, y, "Format (the frame shows on screen)");
        for (int i = 0; i < RewindExport.FORMATS.size(); i++) {
            RewindExport.Format f = RewindExport.FORMATS.get(i);
            int index = i;
            y = choice(g, font, x, y, f.name(), formatIndex == i, mouseX, mouseY, () -> {
                formatIndex = index;
                sizeIndex = Math.min(sizeIndex, RewindExport.FORMATS.get(index).sizes().length - 1);
                });
        }

        RewindExport.Format f = RewindExport.FORMATS.get(formatIndex);
        // Window-size formats (aspect 0 or less) have no resolution list.
        if (f.aspect() > 0) {
            y += 6;
            y = section(g, font, x, y, "Resolution");
            for (int i = 0; i < f.sizes().length; i++) {
                int index = i;
                y = choice(g, font, x, y, f.sizes()[i][0] + " x " + f.sizes()[i][1], sizeIndex == i,
                        mouseX, mouseY, () -> sizeIndex = index);
            }
        }

        y += 6;
        y = section(g, font, x, y, "Frame rate");
        int bw = 65;
        smallToggle2(g, font, x + 10, y, bw, "30 FPS", exportFps == 30, mouseX, mouseY,
                () -> exportFps = 30);
        smallToggle2(g, font, x + 16 + bw, y, bw, "60 FPS", exportFps == 60, mouseX, mouseY,
                () -> exportFps = 60);

        y += 26;
        y = section(g, font, x, y, "Sound");
        for (String mode : RewindExport.AUDIO_MODES) {
            y = choice(g, font, x, y, mode, mode.equals(RewindExport.audioMode), mouseX, mouseY,
                    () -> RewindExport.audioMode = mode);
        }

        y += 4;
        y = wideButton(g, font, x, y, "share", "Export this clip", true, mouseX, mouseY,
                this::openExport);

        // The AI access, right here next to what it controls: exporting is
        // one of the things an AI can be asked to do.
        drawAiCard(g, font, x, y + 10, mouseX, mouseY);
    }

    /** Status and the two ways to hand over access: toggle and copy. */
    private void drawAiCard(class_332 g, class_327 font,
                            int x, int y, int mouseX, int mouseY) {
        // The 66 px card is skipped when y + 70 would pass the bottom margin, so a short window
        // has no card.
        if (y + 70 > this.field_22790 - MARGIN) {
            return;
        }
        int port = RewindApi.port();
        int cw = PANEL_W - 16;
        VeloDraw.fillRounded(g, x + 8, y, cw, 66, 7, 0x12FFFFFF);
        VeloDraw.fillCircle(g, x + 16f, y + 10f, 3f, port > 0 ? 0xFF4ADE80 : 0x50FFFFFF);
        MenuKit.text(g, font, MenuKit.uiBold("AI access"), x + 24, y + 6, 0xFFEDE6E6);
        class_2561 state = MenuKit.mono(port > 0 ? "127.0.0.1:" + port : "off");
        MenuKit.text(g, font, state, x + 8 + cw - 8 - MenuKit.width(font, state), y + 6, 0xFFB3A8A9);
        MenuKit.text(g, font, MenuKit.ui("Let an AI edit and export replays"),
                x + 14, y + 20, 0xFFB3A8A9);

        int bw = (cw - 14) / 2;
        // Turns access on when the port is 0 or less, and off otherwise.
        smallToggle2(g, font, x + 13, y + 38, bw, port > 0 ? "Turn off" : "Turn on", port > 0,
                mouseX, mouseY, () -> RewindModule.setAiAccess(port <= 0));
        // The button reads Copied for 1.5 s after copyAiPrompt stamps copiedAt; 0 means nothing
        // was copied yet.
        smallToggle2(g, font, x + 17 + bw, y + 38, bw,
                copiedAt > 0 && System.currentTimeMillis() - copiedAt < 1500 ? "Copied" : "Copy prompt",
                false, mouseX, mouseY, RewindEditorScreen::copyAiPrompt);
    }

    /**
     * Milliseconds of the last prompt copy, static and shared across screens.
     */
    private static long copiedAt;

    /** Copies the prompt for an AI, turning access on first if needed. */
    private static void copyAiPrompt() {
        if (RewindApi.port() <= 0) {
            RewindModule.setAiAccess(true);
        }
        // Passes RewindApi.prompt() to field_1774.method_1455 and stamps the time for the card's
        // label.
        class_310.method_1551().field_1774.method_1455(RewindApi.prompt());
        copiedAt = System.currentTimeMillis();
    }

    /** A row choice, with the clicking dot. */
    private int choice(class_332 g, class_327 font, int x, int y,
                       String text, boolean on, int mouseX, int mouseY, Runnable action) {
        // A full-width choice row with an accent dot when on. Returns the y 18 px lower.
        float hv = MenuKit.hover("rw-ch-" + text, MenuKit.inside(mouseX, mouseY, x + 8, y, PANEL_W - 16, 16));
        if (on || hv > 0.01f) {
            VeloDraw.fillRounded(g, x + 8, y, PANEL_W - 16, 16, 5,
                    on ? 0x1EFFFFFF : (Math.round(16 * hv) << 24) | 0xFFFFFF);
        }
        VeloDraw.fillCircle(g, x + 17f, y + 8f, 3.5f, on ? MenuKit.accent() : 0x30FFFFFF);
        MenuKit.text(g, font, MenuKit.ui(text), x + 26, y + 4, on ? 0xFFEDE6E6 : 0xFFB3A8A9);
        hits.add(new Hit(x + 8, y, PANEL_W - 16, 16, action));
        return y + 18;
    }

    private void smallToggle2(class_332 g, class_327 font, int x, int y, int w,
                              String text, boolean on, int mouseX, int mouseY, Runnable action) {
        // A fixed-width, 18 px pill, filled with the accent colour when on.
        float hv = MenuKit.hover("rw-t2-" + text, MenuKit.inside(mouseX, mouseY, x, y, w, 18));
        VeloDraw.fillRounded(g, x, y, w, 18, 6,
                on ? (MenuKit.accent() & 0x00FFFFFF) | 0xD0000000
                        : VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
        class_2561 t = MenuKit.ui(text);
        MenuKit.text(g, font, t, x + (w - MenuKit.width(font, t)) / 2, y + 5,
                on ? MenuKit.onAccent() : 0xFFEDE6E6);
        hits.add(new Hit(x, y, w, 18, action));
    }

    // ---- export dialog -------------------------------------------------

    private boolean exportOpen;
    /**
     * Makes showExport open the dialog only once, so Cancel or Esc can close it afterwards.
     */
    private boolean exportShown;

    /** Setup and the result live in one dialog. */
    private void openExport() {
        exportOpen = true;
        // Resetting the export state makes a reopened dialog start at the setup page.
        RewindExport.reset();
    }

    private void drawExport(class_332 g, class_327 font, int mouseX, int mouseY) {
        // When the screen was opened with showExport, the dialog is marked open here on the first
        // frame only, so it can still be closed.
        if (showExport && !exportShown) {
            exportShown = true;
            exportOpen = true;
        }
        // Closed and IDLE: nothing to show, and the panels keep their hits.
        if (!exportOpen && RewindExport.state == RewindExport.State.IDLE) {
            return;
        }
        RewindPlayer p = RewindPlayer.current();
        // The full-screen dim lies over everything drawn before it.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);

        int w = 300;
        int h = 168;
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        glass(g, x, y, w, h);

        RewindExport.State st = RewindExport.state;
        MenuKit.text(g, font, MenuKit.display(st == RewindExport.State.DONE
                ? "Video saved" : (st == RewindExport.State.FAILED ? "Export failed" : "Export video")),
                x + 16, y + 14, 0xFFEDE6E6);
        RewindExport.Format f = RewindExport.FORMATS.get(formatIndex);
        // While an export runs, describe what it actually records, not
        // what the menu currently has selected.
        boolean running = st != RewindExport.State.IDLE && RewindExport.format != null;
        RewindExport.Format shownFormat = running ? RewindExport.format : f;
        int shownSize = running ? RewindExport.sizeIndex : sizeIndex;
        String size = shownFormat.aspect() > 0
                ? shownFormat.sizes()[shownSize][0] + " x " + shownFormat.sizes()[shownSize][1]
                : "window size";
        MenuKit.text(g, font, MenuKit.mono((p == null ? "" : p.edits.clip().name + "  \u00b7  ")
                        + shownFormat.name() + "  \u00b7  " + size + "  \u00b7  " + (running ? RewindExport.fpsShown : exportFps) + " FPS"),
                x + 16, y + 30, 0xFF8E8384);

        // The button row sits 34 px above the dialog's bottom edge.
        int by = y + h - 34;
        if (st == RewindExport.State.IDLE) {
            String[] lines = { "The clip plays once from its start while it records.",
                    "Keep the game window open until it's done.",
                    "Saved to velo-rewind/exports as MP4." };
            for (int i = 0; i < lines.length; i++) {
                MenuKit.text(g, font, MenuKit.ui(lines[i]), x + 16, y + 52 + i * 12, 0xFFB3A8A9);
            }
            exportButton(g, font, x + 16, by, (w - 40) / 2, "Cancel", false, mouseX, mouseY,
                    () -> exportOpen = false);
            // Start passes the menu's format, size and frame rate; from then on the running branch
            // shows RewindExport's own copies of them.
            exportButton(g, font, x + 24 + (w - 40) / 2, by, (w - 40) / 2, "Start", true, mouseX, mouseY,
                    () -> RewindExport.start(f, sizeIndex, exportFps));
        } else {
            // Status: big percentage, a sweeping bar, and a check once it
            // is done.
            int bx = x + 16;
            int bw = w - 32;
            int barY = y + 70;
            double prog = RewindExport.progress;
            VeloDraw.fillRounded(g, bx, barY, bw, 10, 5, 0x1AFFFFFF);
            // Fill width is progress times bar width, at least 2% so a started bar is visible and
            // at most 100%. Progress 0.5 on the 268 px bar fills 134 px.
            int fill = (int) Math.round(bw * Math.max(0.02, Math.min(1.0, prog)));
            int color = st == RewindExport.State.FAILED ? 0xFFFF5A5F
                    : (st == RewindExport.State.DONE ? 0xFF3DDC97 : MenuKit.accent());
            VeloDraw.fillRounded(g, bx, barY, fill, 10, 5, color);
            // Shine sweeping across the fill.
            if (st == RewindExport.State.RENDERING
                    || st == RewindExport.State.FINISHING || st == RewindExport.State.PREPARING) {
                // The shine crosses once every 1.4 s, moving from 40 px left of the bar to the
                // fill's right end, clipped to the fill. At phase 0.5 with a 200 px fill, it
                // starts 80 px in.
                double phase = (System.currentTimeMillis() % 1400) / 1400.0;
                int sw = 40;
                int sx = bx + (int) ((fill + sw) * phase) - sw;
                g.method_44379(bx, barY, bx + fill, barY + 10);
                VeloDraw.fillRounded(g, sx, barY, sw, 10, 5, 0x50FFFFFF);
                g.method_44380();
            }
            class_2561 pct = MenuKit.displaySm(Math.round(prog * 100) + "%");
            MenuKit.text(g, font, pct, bx, barY + 18, 0xFFEDE6E6);
            MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui(RewindExport.message), bw - 50),
                    bx + 50, barY + 19, 0xFFB3A8A9);
            if (st == RewindExport.State.DONE) {
                // Completion badge, top right of the dialog.
                float pop = (float) Math.min(1.0, (System.currentTimeMillis() % 100000) / 300.0);
                VeloDraw.fillCircle(g, x + w - 30f, y + 22f, 9f * pop, 0xFF3DDC97);
                MenuKit.icon(g, "download", x + w - 34, y + 18, 8, 0xFF101015);
            }
            if (st == RewindExport.State.DONE) {
                exportButton(g, font, x + 16, by, (w - 40) / 2, "Open folder", false, mouseX, mouseY,
                        () -> FileManagerOpener.open(RewindExport.output.getParent().toFile(), e -> {}));
                exportButton(g, font, x + 24 + (w - 40) / 2, by, (w - 40) / 2, "Done", true, mouseX, mouseY,
                        () -> {
                            RewindExport.reset();
                            exportOpen = false;
                        });
            } else if (st == RewindExport.State.FAILED) {
                // Close sets the state to IDLE directly, which hides the dialog from the next
                // frame.
                exportButton(g, font, x + 16, by, w - 32, "Close", false, mouseX, mouseY, () -> {
                    RewindExport.state = RewindExport.State.IDLE;
                    exportOpen = false;
                });
            } else if (st == RewindExport.State.RENDERING) {
                // Cancel calls abort, while Stop & keep calls cancel.
                exportButton(g, font, x + 16, by, (w - 40) / 2, "Cancel", false, mouseX, mouseY,
                        RewindExport::abort);
                // Save what has been recorded so far instead of throwing it away.
                exportButton(g, font, x + 24 + (w - 40) / 2, by, (w - 40) / 2, "Stop & keep", true,
                        mouseX, mouseY, RewindExport::cancel);
            } else if (st == RewindExport.State.PREPARING || st == RewindExport.State.FINISHING) {
                // Preparing or finishing: only cancelling is offered.
                exportButton(g, font, x + 16, by, w - 32, "Cancel", false, mouseX, mouseY, () -> {
                    RewindExport.abort();
                    exportOpen = false;
                });
            }
        }
        // Buttons inside the dialog must not fall through to the tabs.
        List<Hit> mine = new ArrayList<>(
                hits.subList(0, Math.min(hits.size(), exportHits)));
        // Every other hit is dropped and only the dialog's buttons remain, so nothing under the
        // dim can be clicked. exportHitList is emptied for the next frame.
        hits.clear();
        hits.addAll(exportHitList);
        exportHitList.clear();
    }

    private int exportHits;
    private final List<Hit> exportHitList = new ArrayList<>();
    /**
     * Dialog actions by button label, replaced each time a button with that label is drawn.
     * testPress reads them, so it can press only buttons that were drawn on some earlier frame.
     */
    private final Map<String, Runnable> exportButtons = new HashMap<>();

    // ---- test hooks: the export UI, without rendering --------------------

    /** Opens the dialog exactly like the Export button does. */
    void testOpenExport() {
        openExport();
    }

    /** Presses a dialog button by its label; false when it is not there. */
    boolean testPress(String label) {
        // Returns whether a button with that label had been drawn, after running its action.
        Runnable r = exportButtons.get(label);
        if (r != null) {
            r.run();
        }
        return r != null;
    }

    private void exportButton(class_332 g, class_327 font, int x, int y, int w,
                              String text, boolean primary, int mouseX, int mouseY, Runnable action) {
        // Draws a 22 px dialog button and records it in exportHitList, not hits, so drawExport can
        // keep only these.
        float hv = MenuKit.hover("rw-ex-" + text, MenuKit.inside(mouseX, mouseY, x, y, w, 22));
        VeloDraw.fillRounded(g, x, y, w, 22, 7,
                primary ? VeloAnim.lerpArgb((MenuKit.accent() & 0x00FFFFFF) | 0xD0000000,
                        MenuKit.accent(), hv)
                        : VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
        class_2561 t = MenuKit.uiBold(text);
        MenuKit.text(g, font, t, x + (w - MenuKit.width(font, t)) / 2, y + 7,
                primary ? MenuKit.onAccent() : 0xFFEDE6E6);
        exportHitList.add(new Hit(x, y, w, 22, action));
        exportButtons.put(text, action);
    }

    // ---- shared chrome ------------------------------------------------

    private static final String[] MENUS = { "File", "Edit", "View", "Playback", "Players", "Help" };
    /**
     * Speed choices in ascending order; step() moves along this list, and the timeline draws one
     * segment for each.
     */
    private static final float[] SPEEDS = { 0.25f, 0.5f, 1f, 2f, 4f };

    private static void glass(class_332 g, int x, int y, int w, int h) {
        // The shared panel look: shadow, dark translucent fill, faint outline, and a highlight
        // along the top.
        VeloDraw.shadow(g, x, y, w, h, 12, 16, 4, 0x66000000);
        VeloDraw.fillRounded(g, x, y, w, h, 12, 0xC4101015);
        VeloDraw.strokeRounded(g, x, y, w, h, 12, 0x24FFFFFF);
        // A faint top highlight strip.
        g.method_25294(x + 12, y + 1, x + w - 12, y + 2, 0x14FFFFFF);
    }

    private void circle(class_332 g, int x, int y, int size, String icon, boolean primary,
                        int mouseX, int mouseY, Runnable action) {
        // The hover key includes the icon and x, so the three transport buttons animate
        // separately.
        float hv = MenuKit.hover("rw-c-" + icon + x, MenuKit.inside(mouseX, mouseY, x, y, size, size));
        int fill = primary ? VeloAnim.lerpArgb(0xFFF4F4F6, 0xFFFFFFFF, hv)
                : VeloAnim.lerpArgb(0x18FFFFFF, 0x30FFFFFF, hv);
        VeloDraw.fillCircle(g, x + size / 2f, y + size / 2f, size / 2f, fill);
        MenuKit.icon(g, icon, x + (size - 9) / 2, y + (size - 9) / 2, 9,
                primary ? 0xFF101015 : 0xFFEDE6E6);
        hits.add(new Hit(x, y, size, size, action));
    }

    /** An icon+text pill ending at {@code right}. */
    private int iconPill(class_332 g, class_327 font, int right, int y, int h,
                         String icon, String text, boolean primary, int mouseX, int mouseY, Runnable action) {
        // A pill as wide as its text plus 28 that ends at right. Returns its left edge for the
        // next control.
        class_2561 label = MenuKit.uiBold(text);
        int w = MenuKit.width(font, label) + 28;
        int x = right - w;
        float hv = MenuKit.hover("rw-ip-" + text, MenuKit.inside(mouseX, mouseY, x, y, w, h));
        VeloDraw.fillRounded(g, x, y, w, h, 8,
                primary ? VeloAnim.lerpArgb((MenuKit.accent() & 0x00FFFFFF) | 0xD0000000,
                        MenuKit.accent(), hv)
                        : VeloAnim.lerpArgb(0x14FFFFFF, 0x2AFFFFFF, hv));
        int c = primary ? MenuKit.onAccent() : 0xFFEDE6E6;
        MenuKit.icon(g, icon, x + 9, y + (h - 8) / 2, 8, c);
        MenuKit.text(g, font, label, x + 21, y + (h - 8) / 2, c);
        hits.add(new Hit(x, y, w, h, action));
        return x;
    }

    /**
     * Entries of the open right-click menu, or null when it is closed; drawn as a dropdown at
     * contextX and contextY.
     */
    private List<Item> context;
    private int contextX;
    private int contextY;

    private void drawContext(class_332 g, class_327 font, int mouseX, int mouseY) {
        drawDropdown(g, font, contextX, contextY, context, mouseX, mouseY, false);
    }

    /**
     * Non-null while a text prompt is open. The click and key handlers test it first so the prompt
     * owns input, and inputDone receives the text when it is applied.
     */
    private String inputTitle;
    private Consumer<String> inputDone;
    private class_342 input;

    /** A small, styled text prompt. */
    private void ask(String title, String value, Consumer<String> done) {
        // Starts a prompt with a new field centred on screen, limited to 64 characters, prefilled
        // and focused. Every menu is closed so the prompt stands alone.
        inputTitle = title;
        inputDone = done;
        int w = 220;
        input = new class_342(this.field_22793, (this.field_22789 - w) / 2 + 12,
                this.field_22790 / 2 - 4, w - 24, 14, class_2561.method_43470(title));
        input.method_1880(64);
        input.method_1852(value);
        this.method_37063(input);
        this.method_25395(input);
        context = null;
        openMenu = -1;
        clipMenu = false;
    }

    private void closeInput(boolean apply) {
        // Reads the text, unregisters and drops the field, then runs the callback only when
        // applying; a cancelled prompt just disappears.
        if (input == null) {
            return;
        }
        String v = input.method_1882();
        this.method_37066(input);
        input = null;
        String t = inputTitle;
        inputTitle = null;
        if (apply && inputDone != null && t != null) {
            inputDone.accept(v);
        }
    }

    /**
     * Draws the frame and hints around the field; the field itself is a registered widget drawn by
     * the base render.
     */
    private void drawInput(class_332 g, class_327 font) {
        int w = 220;
        int h = 56;
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - 26;
        glass(g, x, y, w, h);
        MenuKit.text(g, font, MenuKit.uiBold(inputTitle), x + 12, y + 8, 0xFFEDE6E6);
        VeloDraw.fillRounded(g, x + 10, y + 21, w - 20, 18, 6, 0x14FFFFFF);
        VeloDraw.strokeRounded(g, x + 10, y + 21, w - 20, 18, 6, MenuKit.accent());
        MenuKit.text(g, font, MenuKit.mono("Enter to apply  \u00b7  Esc to cancel"),
                x + 12, y + 44, 0xFF8E8384);
    }

    private boolean showHelp;

    private void drawHelp(class_332 g, class_327 font) {
        String[] lines = {
                "Esc  hide / show the editor (fly with WASD, Space, Shift)",
                playKeyName() + " / Space  play / pause    K  keyframe",
                "Left  Right  jump 5 seconds    [  ]  speed",
                "Drag the ruler to preview, drag keyframes to move them",
                "Right-click a keyframe: value, interpolation, label, delete",
                "Wheel on the timeline: zoom    Shift+wheel: move    wheel on names: scroll",
                "Click an entity or block in the world to select it",
        };
        int w = 330;
        int h = 18 + lines.length * 12;
        int x = (this.field_22789 - w) / 2;
        // Centred horizontally and placed 40 px above the vertical middle.
        int y = this.field_22790 / 2 - h / 2 - 40;
        glass(g, x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            MenuKit.text(g, font, MenuKit.ui(lines[i]), x + 12, y + 9 + i * 12, 0xFFEDE6E6);
        }
    }

    // ---- editing ops ---------------------------------------------------

    /**
     * Keys the value at the playhead: for {@code g:Camera} the camera,
     * for another group each of its active tracks, for a track id just
     * that one.
     */
    private void addKey(RewindPlayer p, String id) {
        if (id.equals("g:Camera")) {
            keyCamera(p);
            selectedTrack = id;
            return;
        }
        // Only active member tracks get a key, each through the single-track path, so a group with
        // no active tracks gets none.
        if (isGroup(id)) {
            for (String m : members(id)) {
                RewindEdits.Track t = p.edits.clip().tracks.get(m);
                if (t != null && t.active()) {
                    addKey(p, m);
                }
            }
            selectedTrack = id;
            return;
        }
        RewindEdits.Property prop = RewindEdits.property(id);
        // The track's own value if it has one, else the game's current one.
        Double v = p.edits.clip().value(id, p.clipPosition());
        addKey(p, id, v != null ? v : currentValue(id, prop));
    }

    private void addKey(RewindPlayer p, String id, double value) {
        // clip.track(id) returns the track, creating it when missing. An existing key at the
        // playhead keeps its other fields and only gets the new value.
        RewindEdits.Track t = p.edits.clip().track(id);
        RewindEdits.Key k = t.keys.get(p.clipPosition());
        if (k == null) {
            k = new RewindEdits.Key();
            t.keys.put(p.clipPosition(), k);
        }
        k.value = value;
        selectedTrack = id;
        // Saves on every call, so keying a group saves once per member.
        p.saveEdits();
    }

    /**
     * Always keys the five position and angle tracks from the live camera. Roll and fov are keyed
     * only when their tracks are already active, with their own value or the current one.
     */
    private void keyCamera(RewindPlayer p) {
        class_4184 cam = class_310.method_1551()
                .field_1773.method_19418();
        addKey(p, "cam_x", cam.method_71156().field_1352);
        addKey(p, "cam_y", cam.method_71156().field_1351);
        addKey(p, "cam_z", cam.method_71156().field_1350);
        addKey(p, "cam_yaw", cam.method_19330());
        addKey(p, "cam_pitch", cam.method_19329());
        RewindEdits.Clip c = p.edits.clip();
        for (String id : new String[] { "cam_roll", "fov" }) {
            RewindEdits.Track t = c.tracks.get(id);
            if (t != null && t.active()) {
                addKey(p, id);
            }
        }
        selectedTrack = "g:Camera";
    }

    /**
     * Accepts a comma as the decimal point, so 1,5 becomes 1.5, and keys the result at the
     * playhead. For time, text with a colon fails to parse as a number and is read as hh:mm
     * instead.
     */
    private void setNumber(RewindPlayer p, String id, String text) {
        try {
            double v = Double.parseDouble(text.trim().replace(',', '.'));
            // "6:30" form for the time field.
            if (id.equals("time") && text.contains(":")) {
                return;
            }
            addKey(p, id, v);
        } catch (NumberFormatException ignored) {
            if (id.equals("time") && text.contains(":")) {
                // hh:mm becomes (hours - 6) times 1000 plus minutes times 1000/60, wrapped into a
                // day: 6:30 gives 500, and 5:00 gives -1000, wrapped to 23000. A missing or
                // non-numeric part leaves the track unchanged.
                String[] parts = text.trim().split(":");
                try {
                    int hh = Integer.parseInt(parts[0]);
                    int mm = Integer.parseInt(parts[1]);
                    // Vanilla dayTime is 0 at 06:00, with 1000 ticks per hour.
                    addKey(p, id, Math.floorMod((hh - 6) * 1000 + mm * 1000 / 60, 24000));
                } catch (RuntimeException ignoredAgain) {
                }
            }
        }
    }

    // ---- world picking: cast the mouse ray into the live world --------

    private Selection pick(double mx, double my) {
        // Casts a ray through the mouse point and returns what it meets first: an entity before
        // the first block, else that block, else null.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return null;
        }
        class_4184 cam = mc.field_1773.method_19418();

        // Frustum ray from the field of view and aspect (vertical FOV).
        Supplier<Float> fovOf = () -> (float) (int) mc.field_1690.method_41808().method_41753();
        double fov = Math.toRadians(fovOf.get());
        // Mouse position to the range -1..1 with y pointing up: the centre maps to 0,0 and the
        // top-left corner to -1,1.
        double ndcX = 2 * mx / this.field_22789 - 1;
        double ndcY = 1 - 2 * my / this.field_22790;
        double tanY = Math.tan(fov / 2);
        double tanX = tanY * this.field_22789 / this.field_22790;
        Vector3fc f = cam.method_19335();
        Vector3fc u = cam.method_19336();
        Vector3fc l = cam.method_35689();
        // The direction is f, plus u scaled by ndcY times tanY, minus l scaled by ndcX times tanX,
        // then normalized. At the screen centre both offsets are 0 and the ray runs along f.
        class_243 dir = new class_243(
                f.x() - l.x() * ndcX * tanX + u.x() * ndcY * tanY,
                f.y() - l.y() * ndcX * tanX + u.y() * ndcY * tanY,
                f.z() - l.z() * ndcX * tanX + u.z() * ndcY * tanY).method_1029();
        class_243 from = cam.method_71156();
        // Blocks are traced along a segment 160 units long.
        class_243 to = from.method_1019(dir.method_1021(160));

        // Blocks first: they limit how far an entity may be picked.
        class_3965 block = mc.field_1687.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348, mc.field_1724));

        // When the block trace's type is field_1333, the full 160 stands; otherwise entities are
        // searched only up to the block hit's distance, so one behind a wall is not picked.
        double reach = block.method_17783() == class_239.class_240.field_1333
                ? 160 : block.method_17784().method_1022(from);
        class_3966 entityHit = class_1675.method_18075(mc.field_1724, from,
                from.method_1019(dir.method_1021(reach)), new class_238(from,
                        from.method_1019(dir.method_1021(reach))).method_1014(1),
                e -> e != mc.field_1724 && !e.method_7325(), reach * reach);
        if (entityHit != null) {
            return new Selection(entityHit.method_17782(), null, null);
        }
        // A block is returned only when the trace type is field_1332, with the name of the block
        // at that position.
        if (block.method_17783() == class_239.class_240.field_1332) {
            class_2680 state = mc.field_1687.method_8320(block.method_17777());
            return new Selection(null, block.method_17777(),
                    state.method_26204().method_9518().getString());
        }
        return null;
    }

    // ---- input --------------------------------------------------------

    private boolean scrubbing;

    /** Last tick the scrub seeked to, -1 when none. */
    private int lastScrubSeek = -1;

    /**
     * Time of the last seek during a scrub, for the drag handler's 90 ms limit.
     */
    private long lastScrubSeekAt;

    /**
     * Handles a press in a fixed order, stopping at the first stage that takes it: the text
     * prompt, the two text fields, the drawn hits, closing open menus, slider grabs, keyframes,
     * the timeline area, and finally a pick in the world.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double mx = event.comp_4798();
        double my = event.comp_4799();
        RewindPlayer p = RewindPlayer.current();
        // The field swallows its clicks; a click outside it cancels.
        if (inputTitle != null) {
            if (input != null && input.method_25405(mx, my)) {
                return super.method_25402(event, doubleClick);
            }
            closeInput(false);
            return true;
        }
        // The skin box owns its clicks, or they would reach widgets
        // behind the panel.
        if (skinBox != null && skinBox.field_22764 && skinBox.method_25405(mx, my)) {
            return super.method_25402(event, doubleClick);
        }
        if (playerSearch != null && playerSearch.field_22764 && playerSearch.method_25405(mx, my)) {
            return super.method_25402(event, doubleClick);
        }
        // Iterates over a copy, so an action that changes hits cannot disturb the loop.
        for (Hit h : List.copyOf(hits)) {
            if (h.in(mx, my)) {
                // Right-click on a key is left to the key menu below.
                if (event.method_74245() == 1 && p != null && keyAt(p, mx, my) != null) {
                    break;
                }
                h.action().run();
                return true;
            }
        }
        // Open menus close on any outside click.
        if (context != null || clipMenu || openMenu >= 0 || showHelp) {
            context = null;
            clipMenu = false;
            openMenu = -1;
            showHelp = false;
            return true;
        }
        if (p == null) {
            return super.method_25402(event, doubleClick);
        }
        // Sliders before keys and the timeline.
        for (int i = 0; i < sliders.size(); i++) {
            Object[] s = sliders.get(i);
            // The grab area reaches 4 px past both ends of the slider and 12 px down from its
            // recorded top, which sits 4 px above the track.
            if (mx >= (int) s[0] - 4 && mx <= (int) s[0] + (int) s[2] + 4
                    && my >= (int) s[1] && my <= (int) s[1] + 12) {
                // The pressed-on value and x become anchors for the camera-axis nudge, and the
                // value jumps to the press point at once.
                sliderDrag = i;
                sliderBase = (double) s[4];
                sliderStartX = mx;
                dragSlider(p, mx);
                return true;
            }
        }
        String[] key = keyAt(p, mx, my);
        if (key != null) {
            if (event.method_74245() == 1) { // right: per-keyframe options
                openKeyMenu(p, key[0], Integer.parseInt(key[1]), mx, my);
            } else { // left: drag to move, click to select the track
                // A left press starts a drag with dragTo equal to dragFrom, so a click without
                // movement changes nothing on release.
                dragTrack = key[0];
                dragFrom = Integer.parseInt(key[1]);
                dragTo = dragFrom;
                selectedTrack = key[0];
            }
            return true;
        }
        // Inside the key area, between the ruler and the last row: a right press opens a menu for
        // that row and tick, and a left press starts a scrub preview at the pressed tick.
        if (mx >= lastLeft && mx <= lastLeft + lastSpan
                && my >= lastTracksTop && my <= lastTracksBottom) {
            if (event.method_74245() == 1) { // right: timeline menu
                String track = trackAt(my);
                int at = tickAt(mx);
                List<Item> items = new ArrayList<>();
                if (track != null) {
                    // Seeks first, so addKey, which keys at the playhead, lands on the clicked
                    // tick.
                    items.add(new Item("Add keyframe here", null, () -> {
                        p.seekClip(at);
                        addKey(p, track);
                    }));
                    // Removing a group removes every member track, including voice tracks under
                    // Audio.
                    items.add(new Item(isGroup(track)
                            ? "Remove these tracks" : "Remove this track", null, () -> {
                        for (String id : members(track)) {
                            p.edits.clip().tracks.remove(id);
                        }
                        p.saveEdits();
                    }));
                }
                items.add(new Item("Jump here", null, () -> p.seekClip(at)));
                context = items;
                contextX = (int) mx;
                contextY = (int) my;
                return true;
            }
            scrubbing = true;
            RewindApply.previewTick = tickAt(mx);
            return true;
        }
        // Left click on the world (below the bar, clear of the panel and
        // the timeline): pick whatever is under the cursor there.
        boolean onUi = my < BAR_H || mx > this.field_22789 - MARGIN - PANEL_W - 4
                || my > lastTracksTop - 40;
        if (!onUi) {
            // A miss clears the selection; a hit switches to the Selected tab.
            selection = pick(mx, my);
            if (selection != null) {
                tab = 2;
                // Load the entity's skin for this clip into the skin box.
                if (skinBox != null && selection.entity() != null) {
                    String current = p.edits.clip().skins.get(selection.entity().method_5667().toString());
                    skinBox.method_1852(current == null ? "" : current);
                }
            }
            return true; // not "super" - the world click must not bubble further
        }
        return super.method_25402(event, doubleClick);
    }

    /** Drag anchor for slider scrubbing. */
    private double sliderBase;
    private double sliderStartX;

    private void dragSlider(RewindPlayer p, double mx) {
        Object[] s = sliders.get(sliderDrag);
        String id = (String) s[3];
        RewindEdits.Property prop = RewindEdits.property(id);
        double v;
        if (id.equals("cam_x") || id.equals("cam_y") || id.equals("cam_z")) {
            // Pixel delta applied to the pressed-on value: a ruler too
            // coarse to map the whole range, but fine for nudging a move.
            v = sliderBase + (mx - sliderStartX) * 0.1;
        } else {
            // Other properties map the x offset across the slider onto the range and snap to the
            // step. For range 0..1 with step 0.05, fraction 0.33 is 6.6 steps, rounded to 7,
            // giving 0.35.
            double f = Math.max(0, Math.min(1, (mx - (int) s[0]) / (int) s[2]));
            v = prop.min() + f * (prop.max() - prop.min());
            v = Math.round(v / prop.step()) * prop.step();
        }
        // Without keys the drag sets the clip value; with keys it keys
        // the playhead.
        RewindEdits.Clip clip = p.edits.clip();
        RewindEdits.Track t = clip.track(id);
        // Setting the clip value directly does not save; the release handler saves when the drag
        // ends. Keying goes through addKey, which saves on every move.
        if (!t.keys.isEmpty()) {
            addKey(p, id, v);
        } else {
            t.global = v;
        }
        selectedTrack = id;
    }

    /**
     * Each row's band reaches 2 px above and below its 14 px height. With rows 19 px apart, one
     * pixel between bands belongs to no row.
     */
    private String trackAt(double my) {
        for (int r = 0; r < rowTracks.size(); r++) {
            int y = lastRowsTop + r * (ROW_H + ROW_GAP);
            if (my >= y - 2 && my < y + ROW_H + 2) {
                return rowTracks.get(r);
            }
        }
        return null;
    }

    /**
     * Returns the row id and the tick as a pair of strings. The first key within 5 px
     * horizontally, in tick order, wins, so of two close keys the earlier is taken.
     */
    private String[] keyAt(RewindPlayer p, double mx, double my) {
        String track = trackAt(my);
        if (track == null) {
            return null;
        }
        // A group row shows every member's keys: each can be grabbed.
        for (int key : rowKeys(p.edits.clip(), track)) {
            if (Math.abs(xOf(key) - mx) <= 5) {
                return new String[] { track, Integer.toString(key) };
            }
        }
        return null;
    }

    /**
     * A group key gets interpolation for every member keyed at that tick, a jump, and a delete
     * across members. A track key also gets a value edit and a label.
     */
    private void openKeyMenu(RewindPlayer p, String track, int tick, double mx, double my) {
        if (isGroup(track)) {
            List<Item> items = new ArrayList<>();
            for (String interp : RewindEdits.INTERPOLATIONS) {
                items.add(new Item("All: " + interp, null, () -> {
                    for (String id : members(track)) {
                        RewindEdits.Track t1 = p.edits.clip().tracks.get(id);
                        if (t1 != null && t1.keys.containsKey(tick)) {
                            t1.keys.get(tick).interp = interp;
                        }
                    }
                    p.saveEdits();
                }));
            }
            items.add(new Item("Jump to it", null, () -> p.seekClip(tick)));
            items.add(new Item("Delete keyframes here", null, () -> {
                for (String id : members(track)) {
                    RewindEdits.Track t1 = p.edits.clip().tracks.get(id);
                    if (t1 != null) {
                        t1.keys.remove(tick);
                    }
                }
                p.saveEdits();
            }));
            context = items;
            contextX = (int) mx;
            contextY = (int) my;
            return;
        }
        RewindEdits.Track t = p.edits.clip().tracks.get(track);
        RewindEdits.Key key = t.keys.get(tick);
        RewindEdits.Property prop = RewindEdits.property(track);
        List<Item> items = new ArrayList<>();
        // The edited value accepts a comma as the decimal point; text that does not parse is
        // ignored and the key is unchanged.
        items.add(new Item("Value: " + format(track, key.value) + prop.unit() + "  (edit)", null,
                () -> ask(prop.label() + " at " + time(tick), format(track, key.value), s -> {
                    try {
                        key.value = Double.parseDouble(s.trim().replace(',', '.'));
                        p.saveEdits();
                    } catch (NumberFormatException ignored) {
                    }
                })));
        for (String interp : RewindEdits.INTERPOLATIONS) {
            // The key's current interpolation is marked with a dot.
            items.add(new Item((interp.equals(key.interp) ? "\u25cf " : "   ") + interp, null, () -> {
                key.interp = interp;
                p.saveEdits();
            }));
        }
        items.add(new Item("Label...", null, () -> ask("Label", key.label, s -> {
            key.label = s.trim();
            p.saveEdits();
        })));
        items.add(new Item("Jump to it", null, () -> p.seekClip(tick)));
        items.add(new Item("Delete keyframe", null, () -> {
            t.keys.remove(tick);
            p.saveEdits();
        }));
        context = items;
        contextX = (int) mx;
        contextY = (int) my;
    }

    /**
     * Row id of the key being dragged, or null when none is. dragFrom is its original tick and
     * dragTo the tick under the mouse.
     */
    private String dragTrack;

    private int dragTo = -1;

    private int dragFrom = -1;

    /**
     * A drag goes to one of three modes, checked in order: a slider, a keyframe, or the scrub
     * preview.
     */
    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        RewindPlayer p = RewindPlayer.current();
        if (p == null) {
            return super.method_25403(event, dx, dy);
        }
        // The index is bounds-checked, because sliders is rebuilt every frame and may have shrunk.
        if (sliderDrag >= 0 && sliderDrag < sliders.size()) {
            dragSlider(p, event.comp_4798());
            return true;
        }
        if (dragTrack != null) {
            dragTo = tickAt(event.comp_4798());
            return true;
        }
        if (scrubbing) {
            int t = tickAt(event.comp_4798());
            RewindApply.previewTick = t;
            // Keep the world in sync while scrubbing: only re-seek on real
            // movement and at a bounded rate.
            long now = System.currentTimeMillis();
            // The preview tick follows every move, but the world re-seeks only after the preview
            // has moved more than 4 ticks from the last seek and 90 ms have passed since it.
            if (Math.abs(t - lastScrubSeek) > 4 && now - lastScrubSeekAt > 90) {
                lastScrubSeek = t;
                lastScrubSeekAt = now;
                p.seekClip(t);
            }
            return true;
        }
        return super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        RewindPlayer p = RewindPlayer.current();
        // Releasing a slider saves the drag's edits once.
        if (sliderDrag >= 0) {
            sliderDrag = -1;
            if (p != null) {
                p.saveEdits();
            }
            return true;
        }
        if (dragTrack != null && p != null) {
            // Moves each member track's key at dragFrom to dragTo. A track that already has a key
            // at dragTo keeps both keys in place, so a drop never overwrites. A group row moves
            // every member's key at that tick.
            if (dragTo != dragFrom) {
                for (String id : members(dragTrack)) {
                    RewindEdits.Track t = p.edits.clip().tracks.get(id);
                    if (t != null && !t.keys.containsKey(dragTo)) {
                        RewindEdits.Key k = t.keys.remove(dragFrom);
                        if (k != null) {
                            t.keys.put(dragTo, k);
                        }
                    }
                }
                p.saveEdits();
            }
            // Clearing the drag state ends the drop preview drawn in the key pass.
            dragTrack = null;
            dragTo = -1;
            dragFrom = -1;
            return true;
        }
        if (scrubbing) {
            scrubbing = false;
            // Settle on the exact tick the preview showed.
            if (p != null && RewindApply.previewTick >= 0) {
                p.seekClip((int) Math.round(RewindApply.previewTick));
            }
            // -1 ends the preview, and resetting lastScrubSeek clears the seek anchor for the next
            // scrub.
            RewindApply.previewTick = -1;
            lastScrubSeek = -1;
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // The popup scrolls its list instead of leaking the wheel through.
        if (openMenu >= 0 && MENUS[openMenu].equals("Players")
                && mx >= playersX && mx < playersX + 210
                && my >= BAR_H && my < playersBottom) {
            // Each notch moves the players list by two rows; drawPlayers clamps the result.
            playersScroll += dy > 0 ? -2 : 2;
            return true;
        }
        if (tab == 3 && mx >= this.field_22789 - MARGIN - PANEL_W
                && my >= audioTop && my <= audioBottom) {
            // The Audio tab scrolls 24 px per notch; drawAudio clamps the result.
            audioScroll += dy > 0 ? -24 : 24;
            return true;
        }
        if (my >= lastTracksTop && my <= lastTracksBottom) {
            // Over the names: scroll the track list.
            if (mx < lastLeft) {
                // Over the name column, each notch moves one row; drawTimeline clamps scrollRows.
                scrollRows += dy > 0 ? -1 : 1;
                return true;
            }
            double visible = viewEnd - viewStart;
            if (Keys.isKeyDown(340)) {
                // Shift (GLFW_KEY_LEFT_SHIFT) pans.
                double move = -dy * visible * 0.15;
                move = Math.max(-viewStart, Math.min(lastLength - viewEnd, move));
                viewStart += move;
                viewEnd += move;
            } else {
                // Wheel zooms around the cursor.
                double anchor = viewStart + (mx - lastLeft) * visible / Math.max(1, lastSpan);
                double next = Math.max(20, Math.min(lastLength, visible * (dy > 0 ? 0.8 : 1.25)));
                double f = (anchor - viewStart) / visible;
                viewStart = Math.max(0, anchor - f * next);
                // viewEnd is clamped to the clip first and viewStart is then recomputed from it,
                // so zooming near the end shifts the view left instead of shrinking it.
                viewEnd = Math.min(lastLength, viewStart + next);
                viewStart = Math.max(0, viewEnd - next);
            }
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    /**
     * First timeline row shown, clamped in drawTimeline to between 0 and the track count minus the
     * rows shown.
     */
    private int scrollRows;

    /**
     * Keys go in order to the prompt, the focused text fields, the export dialog, an open context
     * menu, undo and redo, and the playback shortcuts, then to the base handler.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        int k = event.comp_4795();
        // While naming something, Enter applies and Esc cancels — and the
        // text field keeps everything else.
        if (inputTitle != null) {
            if (k == 257 || k == 335) {
                closeInput(true);
                return true;
            }
            if (k == 256) {
                closeInput(false);
                return true;
            }
            return super.method_25404(event);
        }
        // The skin box is a text field: keys belong to the text while it
        // has focus, or you could never type a path.
        if (skinBox != null && skinBox.field_22764 && skinBox.method_25370() && k != 256) {
            return super.method_25404(event);
        }
        // Same for the player search: a name letter must not trigger a
        // hotkey.
        if (playerSearch != null && playerSearch.field_22764 && playerSearch.method_25370() && k != 256) {
            return super.method_25404(event);
        }
        // Esc with the dialog open and no export running closes the dialog and resets the export
        // state.
        if (exportOpen && k == 256 && !RewindExport.busy()) {
            exportOpen = false;
            RewindExport.reset();
            return true;
        }
        // During an export Esc only cancels the render; the next press
        // closes.
        if (k == 256 && RewindExport.busy()) {
            RewindExport.abort();
            return true;
        }
        if (context != null && k == 256) {
            context = null;
            return true;
        }
        RewindPlayer p = RewindPlayer.current();
        // Either control key counts.
        boolean ctrl = Keys.isKeyDown(341) || Keys.isKeyDown(345);

        if (p != null && ctrl && (k == 90 || k == 89)) {
            // shift+z reads as redo too
            boolean shift = Keys.isKeyDown(340) || Keys.isKeyDown(344);
            // Y, or Z with either shift key, redoes; Z alone undoes.
            if (k == 89 || shift) {
                p.redo();
            } else {
                p.undo();
            }
            return true;
        }
        if (p != null) {
            // Space also toggles play, alongside the configured bind.
            if (k == playKey() || k == 32 /* space */) {
                p.togglePause();
                return true;
            }
            // K keys the selected track or group at the playhead.
            if (k == Keys.letter('K')) {
                addKey(p, selectedTrack);
                return true;
            }
            if (k == 263 || k == 262) { // left / right: jump 5 s
                p.seekClip(p.clipPosition() + (k == 263 ? -100 : 100));
                return true;
            }
        }
        return super.method_25404(event);
    }
}
