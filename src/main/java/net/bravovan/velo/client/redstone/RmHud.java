package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.VeloFonts;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.modules.hud.HudStyleModule;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Renders every redstone overlay element as its own HUD module: toolbar, tool settings, schematic
 * list, timeline bar and status badge.
 *
 * <p>The panels are normal HUD modules, so the standard HUD editor can move and rescale them. Layout
 * is computed each frame, and clicks route through hit areas recorded during rendering, scaled with
 * the panel. Panels are only enabled while Redstone Mode is active.
 */
@Environment(EnvType.CLIENT)
public final class RmHud {

    // Hit areas carry the panel's live scale so they track a resized panel. They are collected into a
    // frame list during render and only swapped in once the frame completes.
    @Environment(EnvType.CLIENT)
    record Hit(float x, float y, float w, float h, Runnable action, String tooltip) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    // Palette, rebuilt from the active HUD style every frame so Redstone Mode recolors with it.
    // Non-final so the panels read fresh values.
    static int BG = 0xD0121218;
    static int BG_HOVER = 0xFF2A2A36;
    static int ACCENT = 0xFFFF4D4D;
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFF9A9AAE;

    /**
     * One drop-down menu row. A row without an action draws as a divider; a row with a checked
     * supplier shows a check swatch and keeps the menu open when clicked.
     */
    @Environment(EnvType.CLIENT)
    record MenuItem(String label, String right, Runnable action, BooleanSupplier checked) {
        static MenuItem of(String label, Runnable action) {
            return new MenuItem(label, null, action, null);
        }
    }

    private static final List<Hit> HITS = new ArrayList<>();
    private static final List<Hit> FRAME = new ArrayList<>();
    static double mouseX = -1, mouseY = -1;
    /**
     * Whether the cursor is free over the HUD. Hover effects, tooltips and menu highlights only react
     * while it is.
     */
    static boolean cursor;

    // The open drop-down. It is drawn every frame after the panels, so no panel covers it.
    private static List<MenuItem> menu;
    private static float menuX, menuY;

    // The timeline scrubber's current geometry, so a held drag keeps tracking the cursor.
    static boolean draggingSlider;
    private static float sliderX, sliderW;

    /** Every portion of the overlay. Each is a normal module the editor can move and rescale. */
    private static final List<Panel> PANELS = new ArrayList<>();
    /**
     * The panels are registered in draw order, so later panels draw on top and their hits are
     * tested first. Each reads its saved position when the class loads.
     */
    static final Panel TOOLBAR = register(new ToolbarPanel());
    static final Panel TOOL = register(new ToolPanel());
    static final Panel SCHEMATICS = register(new SchematicsPanel());
    static final Panel TIMELINE = register(new TimelinePanel());
    static final Panel BADGE = register(new BadgePanel());

    private RmHud() {
    }

    private static Panel register(Panel panel) {
        PANELS.add(panel);
        // A saved entry needs four floats: x fraction, y fraction, scale and placed flag, in the
        // same order storePositions() writes them. A shorter or missing entry leaves the
        // constructor's default position in place.
        float[] saved = RmSettings.get().panels.get(panel.id());
        if (saved != null && saved.length >= 4) {
            panel.position().set(saved[0], saved[1]);
            panel.position().setScale(saved[2]);
            // The placed flag is stored as 1 or 0, so anything above 0.5 reads as true.
            panel.position().setPlaced(saved[3] > 0.5F);
        }
        return panel;
    }

    /**
     * The panels that currently have something to show.
     *
     * @return the shown panels, in registration order
     */
    public static List<HudModule> panels() {
        List<HudModule> out = new ArrayList<>();
        for (Panel p : PANELS) {
            if (p.shown()) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Every panel, regardless of visibility.
     *
     * @return all panels
     */
    public static List<HudModule> allPanels() {
        return new ArrayList<>(PANELS);
    }

    /**
     * Writes every panel's position, scale and placed flag into the settings and saves them.
     */
    public static void storePositions() {
        for (Panel p : PANELS) {
            HudPosition pos = p.position();
            RmSettings.get().panels.put(p.id(),
                    new float[]{pos.xFraction(), pos.yFraction(), pos.scale(), pos.placed() ? 1F : 0F});
        }
        RmSettings.save();
    }

    static class_2960 icon(String name) {
        return class_2960.method_60655("velo-client", "textures/icon/rm/" + name + ".png");
    }

    static void drawIcon(class_332 context, String name, int x, int y, int size, int color) {
        context.method_25293(class_10799.field_56883, icon(name), x, y, 0.0F, 0.0F, size, size,
                64, 64, 64, 64, color);
    }

    static void text(class_332 context, String s, int x, int y, int color) {
        // The HUD style's own text renderer when it is on, else the menu font.
        if (HudLook.on()) {
            HudLook.draw(context, s, x, y, color);
        } else {
            HudLook.text(context, MenuKit.ui(s), x, y + 1, color);
        }
    }

    static int width(String s) {
        return HudLook.on()
                ? HudLook.measure(s)
                : HudLook.width(MenuKit.ui(s));
    }

    /** Refreshes the palette from the active HUD style. Cheap; called once per frame. */
    private static void applyStyle() {
        HudStyleModule style = HudStyleModule.get();
        boolean on = HudLook.on() && style != null;
        ACCENT = on ? HudLook.accent() : 0xFFFF4D4D;
        // The style is only dereferenced when on is true, so a null HudStyleModule falls back to
        // the fixed default palette. Background names other than Solid and Glass get the default
        // translucent fill.
        BG = !on ? 0xD0121218 : switch (style.background()) {
            case "Solid" -> 0xF0141418;
            case "Glass" -> 0xA00C0C10;
            default -> 0xC0121218;
        };
        // Glass backgrounds get a translucent hover fill, so hovering does not punch an opaque
        // block into the glass.
        BG_HOVER = on && style.background().equals("Glass") ? 0xC02A2A36 : 0xFF2A2A36;
    }

    /** Panel fill: the glass treatment with a top hairline when active, else the flat rounded fill. */
    static void panelBg(class_332 context, int x, int y, int w, int h, int radius) {
        if (VeloStyle.glass()) {
            HudLook.glassPanel(context, x, y, w, h, radius);
            // crisp top hairline
            context.method_25294(x + radius, y, x + w - radius, y + 1, 0x30FFFFFF);
            return;
        }
        VeloDraw.fillRounded(context, x, y, w, h, radius, BG);
    }

    public static void render(class_332 context, int screenWidth, int screenHeight, float tickDelta) {
        // Wraps the whole overlay in the HUD font mode.
        VeloFonts.beginHud();
        try {
            renderStyled(context, screenWidth, screenHeight, tickDelta);
        } finally {
            VeloFonts.endHud();
        }
    }

    private static void renderStyled(class_332 context, int screenWidth, int screenHeight, float tickDelta) {
        applyStyle();
        // FRAME is cleared at the start of every frame. Only hit areas drawn this frame become
        // clickable, so a panel or menu that disappears stops taking clicks after one frame.
        FRAME.clear();

        // The tool's hotbar slot is drawn even while the overlay is hidden.
        hotbarIcon(context, screenWidth, screenHeight);

        // Analysis labels sit beneath the panels.
        RmAnalysis.renderLabels(context, screenWidth, screenHeight);

        if (!RedstoneMode.overlayHidden()) {
            // Every panel is a normal module drawn through the shared HUD renderer.
            for (Panel p : PANELS) {
                if (p.shown()) {
                    HudManager.renderScaled(context, p, screenWidth, screenHeight, tickDelta);
                }
            }

            message(context, screenWidth, screenHeight);
            // The look comparison is only shown while aiming, not while the cursor is free or a menu
            // is open.
            if (!cursor && menu == null) {
                lookInfo(context, screenWidth, screenHeight);
            }

            // The dropdown draws last so it floats above any panel beneath it.
            if (menu != null) {
                drawMenu(context);
            }

            // The tooltip is the last thing on screen.
            if (cursor) {
                tooltip(context, screenWidth, screenHeight);
            }
        }
        // Publishing the frame's hits under the lock means click() and tooltip() never see a
        // half-built list. They always see the complete set from the last finished frame, even
        // when the frame recorded nothing, such as while the overlay is hidden.
        synchronized (HITS) {
            HITS.clear();
            HITS.addAll(FRAME);
        }
    }

    /** An extra hotbar slot right of the hotbar, holding the tool icon. */
    private static void hotbarIcon(class_332 context, int w, int h) {
        // The vanilla hotbar is 182 pixels wide and centred, so half of it is 91. The extra slot
        // sits 6 pixels past its right end.
        int x = w / 2 + 91 + 6;
        int y = h - 22;

        // Built from the vanilla hotbar sprite: the first slot plus its closing edge.
        class_2960 bar = class_2960.method_60655("minecraft", "hud/hotbar");
        context.method_70846(class_10799.field_56883, bar, 182, 22, 0, 0, x, y, 21, 22);
        // The slot is built from the sprite's first 21 columns plus its final column at x 181,
        // which gives the slot a closed right edge.
        context.method_70846(class_10799.field_56883, bar, 182, 22, 181, 0, x + 21, y, 1, 22);

        boolean held = RedstoneMode.toolHeld();
        drawIcon(context, RmState.tool.icon, x + 3, y + 3, 16, held ? 0xFFFFFFFF : 0xB0FFFFFF);
        if (held) {
            context.method_52707(class_10799.field_56883, class_2960.method_60655("minecraft", "hud/hotbar_selection"),
                    x - 1, y - 1, 24, 23, 0xFEFFFFFF);
        }
    }

    private static void message(class_332 context, int w, int h) {
        String text = RmState.message();
        String job = RmJobs.status();

        // A wiring route's progress wins over a running job, which wins over the status message.
        String route = Wiring.progressText();
        // The route message takes priority over a running job, and a job over the status text.
        // Only the plain status text can show in the error colour.
        String line = route != null ? route
                : job != null ? job + "  (End stops)"
                        : text;
        if (line == null) {
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        // The message is capped at 420 pixels and keeps 20 pixels of margin on each side of narrow
        // screens.
        String shown = VeloUi.trim(line,
                Math.min(420, w - 40));
        int tw = width(shown);
        int x = (w - tw) / 2;
        int y = h - 62;
        boolean error = route == null && job == null && RmState.messageIsError();
        VeloDraw.fillRounded(context,x - 6, y - 3, tw + 12, 14, 4, 0xC0101016);
        text(context,shown, x, y, error ? 0xFFFF7070 :
                (route != null || job != null) ? 0xFFFFD84A : 0xFF8FE3A8);
    }

    // The comparison is refreshed at most every 100 ms rather than every frame.
    private static long lookCheckedAt;
    private static Object[] lookCached;

    private static void lookInfo(class_332 context, int w, int h) {
        long now = System.currentTimeMillis();
        // The mismatch lookup runs at most every 100 ms. Between refreshes the cached result is
        // reused, so the box can lag behind the aim by up to that long.
        if (now - lookCheckedAt > 100) {
            lookCheckedAt = now;
            lookCached = Placements.lookMismatch();
        }
        Object[] m = lookCached;
        if (m == null) {
            return;
        }
        // The lookup returns a pair: index 0 is the expected state (null means nothing should be
        // here) and index 1 is the state actually placed.
        Object want = m[0];
        Object have = m[1];
        class_327 textRenderer = class_310.method_1551().field_1772;

        // State detail is read from the state's serialized properties.
        Map<String, String> wantProps = props(want);
        Map<String, String> haveProps = props(have);
        // A same block requires a non-air placement, so air can never be reported as the right
        // block in the wrong state.
        boolean sameBlock = want != null && !RmWorld.isAir(have)
                && RmWorld.id(want).equals(RmWorld.id(have));

        // "Wrong state" only when the block is right but a property differs. A fluid where a block
        // should be counts as missing.
        String title = want == null ? "Shouldn't be here"
                : RmWorld.isAir(have) || RmRender.fluid(have) != null
                        ? "Missing"
                        : sameBlock ? "Wrong state" : "Wrong block";
        int titleColor = want == null ? 0xFFFF7AD8
                : sameBlock ? 0xFFFFD84A
                        : !RmWorld.isAir(have) && RmRender.fluid(have) == null ? 0xFFFF6060 : 0xFF8FC8FF;
        String wantLine = "Should be: " + (want == null ? "Air"
                : RmWorld.blockName(want) + diff(wantProps, haveProps, sameBlock));
        String haveLine = "Placed: " + (RmWorld.isAir(have) ? "Nothing"
                : RmWorld.blockName(have) + diff(haveProps, wantProps, sameBlock));

        int textW = Math.max(width(title), Math.max(width(wantLine), width(haveLine)));
        // Anchored just below and right of the crosshair.
        int x = w / 2 + 14;
        int y = h / 2 + 8;

        // A tinted bar on the left edge marks what is wrong, instead of flooding the box.
        int boxW = Math.min(textW + 30, w - x - 4);
        VeloDraw.fillRounded(context,x, y, boxW, 40, 5, 0xD0101016);
        VeloDraw.fillRounded(context,x, y, 3, 40, 1, titleColor);

        text(context,title, x + 8, y + 4, titleColor);
        drawStateIcon(context,want, x + 8, y + 15);
        text(context,VeloUi.trim(wantLine, boxW - 30), x + 22, y + 16, 0xFF8FE3A8);
        drawStateIcon(context,have, x + 8, y + 27);
        text(context,VeloUi.trim(haveLine, boxW - 30), x + 22, y + 28, 0xFFFF9090);
    }

    /** The block's item, shrunk so it fits beside its line in the readout. */
    private static void drawStateIcon(class_332 context, Object state, int x, int y) {
        if (state == null || RmWorld.isAir(state)) {
            return;
        }
        class_1799 stack = (class_1799) RmWorld.blockItem(state);
        if (stack.method_7960()) {
            return;
        }
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y - 1);
        // Item icons are 16 pixels. Scaling by 0.625 makes them 10 pixels, which fits the 12-pixel
        // line spacing of the readout.
        context.method_51448().scale(0.625F, 0.625F);
        context.method_51445(stack, 0, 0);
        context.method_51448().popMatrix();
    }

    /** A blockstate's properties, parsed from the state's own serialized form. Order is preserved. */
    private static Map<String, String> props(Object state) {
        Map<String, String> out = new LinkedHashMap<>();
        if (state == null || RmWorld.isAir(state)) {
            return out;
        }
        String text = RmWorld.toText(state);
        int open = text.indexOf('[');
        // Only a bracketed property list at the very end is parsed. A state with no brackets
        // yields an empty map, so diff() shows no suffix for it.
        if (open < 0 || !text.endsWith("]")) {
            return out;
        }
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or an empty key is skipped. A value may itself contain '=',
            // because the split is taken at the first one.
            if (eq > 0) {
                out.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return out;
    }

    /** Which properties differ, as a short suffix. Empty when the blocks themselves differ. */
    private static String diff(Map<String, String> mine, Map<String, String> other, boolean sameBlock) {
        // Property differences only mean something between two states of the same block, so
        // different blocks get no suffix.
        if (!sameBlock) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mine.entrySet()) {
            // A key missing from the other map compares against null and therefore counts as
            // different. Underscores become spaces for display, e.g. "facing=north_east" reads
            // "facing north east".
            if (!e.getValue().equals(other.get(e.getKey()))) {
                sb.append(sb.isEmpty() ? " (" : ", ").append(e.getKey().replace('_', ' '))
                        .append(' ').append(e.getValue().replace('_', ' '));
            }
        }
        return sb.isEmpty() ? "" : sb.append(')').toString();
    }

    private static void tooltip(class_332 context, int w, int h) {
        String tip = null;
        synchronized (HITS) {
            for (Hit hit : HITS) {
                // The loop does not stop at the first match. The last matching hit wins, which is
                // the topmost one, matching the order click() uses.
                if (hit.tooltip() != null && hit.contains(mouseX, mouseY)) {
                    tip = hit.tooltip();
                }
            }
        }
        if (tip == null) {
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        int tw = width(tip);
        // The tooltip is pushed left so it ends 8 pixels before the right edge, and kept at least
        // 14 pixels above the bottom.
        int x = (int) Math.min(mouseX + 10, w - tw - 8);
        int y = (int) Math.min(mouseY + 12, h - 14);
        VeloDraw.fillRounded(context,x - 4, y - 3, tw + 8, 14, 3, 0xF0101016);
        text(context,tip, x, y, 0xFFFFFFFF);
    }

    static void openMenu(float x, float y, List<MenuItem> items) {
        menu = items;
        menuX = x;
        menuY = y;
    }

    static void closeMenu() {
        menu = null;
    }

    private static void drawMenu(class_332 context) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        int width = 150;
        for (MenuItem item : menu) {
            // The menu is at least 150 pixels wide. Each row needs its label plus 30 pixels of
            // padding, plus the right-hand text when there is one.
            width = Math.max(width, width(item.label()) + (item.right() != null ? width(item.right()) + 30 : 30));
        }
        int x = Math.round(menuX);
        int y = Math.round(menuY);
        int h = menu.size() * 14 + 6;
        panelBg(context,x, y, width, h, 5);
        VeloDraw.strokeRounded(context,x, y, width, h, 5, 0x40FFFFFF);

        int ry = y + 3;
        for (MenuItem item : menu) {
            // A row without an action is a divider. It takes a full row height but records no hit,
            // so clicking it falls through to whatever is below, or closes the menu.
            if (item.action() == null) {
                context.method_25294(x + 6, ry + 6, x + width - 6, ry + 7, 0x30FFFFFF);
                ry += 14;
                continue;
            }
            boolean hover = cursor && mouseX >= x && mouseX < x + width && mouseY >= ry && mouseY < ry + 14;
            if (hover) {
                VeloDraw.fillRounded(context,x + 3, ry, width - 6, 14, 3, 0x40FF4D4D);
            }
            boolean checked = item.checked() != null && item.checked().getAsBoolean();
            if (item.checked() != null) {
                // A checked row gets a filled accent swatch.
                VeloDraw.fillRounded(context,x + 7, ry + 3, 8, 8, 2,
                        checked ? ACCENT : 0x50FFFFFF);
            }
            text(context,item.label(), x + (item.checked() != null ? 20 : 8), ry + 3, TEXT);
            if (item.right() != null) {
                text(context,item.right(), x + width - 8 - width(item.right()), ry + 3, MUTED);
            }
            // The action and keep-open flag are captured into locals, so the recorded hit keeps
            // the values from the frame it was drawn in.
            Runnable action = item.action();
            // Rows with a check toggle stay open so several options can be flipped in a row. Plain
            // rows close the menu after running.
            boolean keepOpen = item.checked() != null;
            FRAME.add(new Hit(x, ry, width, 14, () -> {
                action.run();
                if (!keepOpen) {
                    closeMenu();
                }
            }, null));
            ry += 14;
        }
    }

    /**
     * Routes a click to the topmost hit area recorded last frame. A click outside an open menu closes
     * it; a click on nothing with a menu open only closes the menu. Returns true when the click was
     * consumed.
     */
    static boolean click(double mx, double my) {
        List<Hit> hits;
        synchronized (HITS) {
            // The hits are copied under the lock and run outside it, so an action that opens a
            // menu or reaches back into the HUD cannot deadlock against the render thread or
            // change the list while it is being walked.
            hits = new ArrayList<>(HITS);
        }
        // The list is walked backwards because later hits were drawn later and sit on top. The
        // open menu is recorded after every panel, so its rows win over panel buttons underneath
        // them.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my)) {
                // Clicking a non-menu target while a menu is open closes the menu first, then runs
                // the target. A menu row's own action decides whether the menu stays open.
                if (menu != null && !isMenuHit(hit)) {
                    closeMenu();
                }
                hit.action().run();
                return true;
            }
        }
        if (menu != null) {
            closeMenu();
            return true;
        }
        return false;
    }

    private static boolean isMenuHit(Hit hit) {
        // The dropdown draws below and to the right of its origin, so anything recorded there counts
        // as part of the menu.
        return hit.x() >= menuX - 1 && hit.y() >= menuY - 1;
    }

    /** Moves the held playback scrubber to follow the cursor. */
    static void drag(double mx) {
        if (draggingSlider && sliderW > 0) {
            // The fraction is not clamped here. Dragging past either end produces values below 0
            // or above 1 for seekFraction.
            Timeline.seekFraction((mx - sliderX) / sliderW);
        }
    }

    static void setSlider(float x, float w) {
        sliderX = x;
        sliderW = w;
    }

    /**
     * One overlay portion as a normal HUD module. It reports the size it measured, so the editor can
     * move and rescale it. Content is laid out in unscaled panel-local coordinates; hit areas and hover
     * checks are mapped through the panel's scale around its origin.
     */
    @Environment(EnvType.CLIENT)
    abstract static class Panel extends AbstractModule implements HudModule {
        private final HudPosition position;
        protected int width = 100;
        protected int height = 20;
        // Where the content origin landed this frame, and the panel's scale, for mapping local
        // coordinates onto the screen.
        private int originX, originY;
        private float scale = 1F;

        Panel(String id, String name, float x, float y) {
            super(id, name, "Redstone Mode overlay", ModuleCategory.QOL,
                    SafetyTag.ALWAYS_SAFE, true);
            this.position = new HudPosition(x, y);
        }

        /** Whether this portion has anything to show this frame. */
        abstract boolean shown();

        /** Lays the content out at origin (x, y) in HUD space, at natural size. */
        abstract void draw(class_332 context, int x, int y);

        @Override
        public boolean isEnabled() {
            return RedstoneMode.active() && shown();
        }

        @Override
        public HudPosition position() {
            return position;
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public void render(class_332 context, int x, int y, float tickDelta) {
            originX = x;
            originY = y;
            // The origin and scale are captured before draw(), because every hit() and hovered()
            // call during drawing maps through them. If they were read afterwards, hit areas would
            // use the previous frame's placement.
            scale = position.scale();
            draw(context, x, y);
        }

        /** Records a click target, scaled from panel-local pixels onto the HUD. */
        void hit(int x, int y, int w, int h, Runnable action, String tooltip) {
            // The panel is scaled around its own origin, so a local point is mapped as origin +
            // (local - origin) * scale. For example, with origin 100, scale 1.5 and a local x of
            // 120, the screen x is 100 + 20 * 1.5 = 130, and a 20-pixel width becomes 30.
            RmHud.FRAME.add(new Hit(originX + (x - originX) * scale, originY + (y - originY) * scale,
                    w * scale, h * scale, action, tooltip));
        }

        /** Maps a panel-local x onto HUD space. */
        float screenX(int localX) {
            return originX + (localX - originX) * scale;
        }

        float screenY(int localY) {
            return originY + (localY - originY) * scale;
        }

        /** Whether the cursor is over the rect, in panel-local coordinates. */
        boolean hovered(int x, int y, int w, int h) {
            if (!RmHud.cursor) {
                return false;
            }
            // This is the inverse of hit(): the cursor is brought back into local space by
            // dividing by the scale. With origin 100, scale 1.5 and a mouse x of 130, the local x
            // is 120. A scale of zero would divide by zero, so this relies on the position never
            // reporting zero.
            double lx = originX + (RmHud.mouseX - originX) / scale;
            double ly = originY + (RmHud.mouseY - originY) / scale;
            return lx >= x && lx < x + w && ly >= y && ly < y + h;
        }

        void iconButton(class_332 context, int x, int y, int size, String icon, boolean active,
                String tooltip, Runnable action) {
            boolean hover = hovered(x, y, size, size);
            int bg = active ? 0xFFB83030 : hover ? RmHud.BG_HOVER : 0;
            if (bg != 0) {
                VeloDraw.fillRounded(context,x, y, size, size, 4, bg);
            }
            int pad = Math.max(2, size / 5);
            RmHud.drawIcon(context,icon, x + pad, y + pad, size - pad * 2, active || hover ? 0xFFFFFFFF : 0xFFC8C8D4);
            hit(x, y, size, size, action, tooltip);
        }

        // ------- shared widgets, so settings read the same on every tool -------

        /** A small text button; returns its width. */
        int textButton(class_332 context, int x, int y, int w, String label, boolean primary,
                Runnable action) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            int width = w > 0 ? w : RmHud.width(label) + 12;
            boolean hover = hovered(x, y, width, 14);
            int bg = primary ? (hover ? 0xFFD04040 : 0xFFB83030) : (hover ? 0xFF33333F : 0xFF24242E);
            VeloDraw.fillRounded(context,x, y, width, 14, 4, bg);
            RmHud.text(context,VeloUi.trim(label, width - 6),
                    x + (width - Math.min(RmHud.width(label), width - 6)) / 2, y + 3, 0xFFFFFFFF);
            hit(x, y, width, 14, action, null);
            return width;
        }

        /** A captioned option row: label on the left, a value button on the right. */
        void settingRow(class_332 context, int x, int y, int w, String label, String value,
                Runnable action) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            RmHud.text(context,label, x, y + 3, RmHud.MUTED);
            String shown = VeloUi.trim(value, w / 2);
            int vw = RmHud.width(shown) + 10;
            int vx = x + w - vw;
            boolean hover = hovered(vx, y, vw, 14);
            VeloDraw.fillRounded(context,vx, y, vw, 14, 4,
                    VeloStyle.glassOr(hover ? 0xFF3A3A48 : 0xFF26262F,
                            hover ? 0x33FFFFFF : 0x1AFFFFFF));
            RmHud.text(context,shown, vx + 5, y + 3, RmHud.TEXT);
            hit(vx, y, vw, 14, action, null);
        }
    }

    /** The top toolbar: tools, load, save, the menus, recording controls and leaving. */
    @Environment(EnvType.CLIENT)
    private static final class ToolbarPanel extends Panel {
        ToolbarPanel() {
            super("rm-toolbar", "Redstone: Tools", 0.5F, 0.01F);
        }

        @Override
        boolean shown() {
            return true;
        }

        @Override
        void draw(class_332 context, int x, int y) {
            int size = 20;
            int by = y + 3;
            this.height = size + 6;
            // Built as deferred commands, width known only after all the items are laid out.
            List<Runnable> draw = new ArrayList<>();
            // bx is a one-element array so the separator helper can advance the shared cursor.
            int[] bx = {x + 4};
            boolean edit = RedstoneMode.canEdit();
            RmState.Tool[] tools = RedstoneMode.tools();
            // With a single tool there is nothing to choose, so the tool row and its separator are
            // left out.
            if (tools.length > 1) {
                for (RmState.Tool tool : tools) {
                    int tx = bx[0];
                    draw.add(() -> iconButton(context,tx, by, size, tool.icon, RmState.tool == tool, tool.label,
                            () -> RedstoneMode.selectTool(tool)));
                    bx[0] += size + 2;
                }
                separator(draw, context, bx, by, size);
            }

            // Load and save are shown even without edit rights.
            bx[0] += labelButton(draw, context, bx[0], by, size, "file", "Load",
                    "Load a schematic (Ctrl+L)", () -> class_310.method_1551()
                    .method_1507(new SchematicPickScreen(null))) + 2;
            bx[0] += labelButton(draw, context, bx[0], by, size, "save", "Save",
                    RmState.hasSelection() ? "Save the selection as a schematic"
                            : "Select an area in slot 0, then save it",
                    RmInput::saveSelection) + 2;
            separator(draw, context, bx, by, size);

            int menuX = bx[0];
            draw.add(() -> iconButton(context,menuX, by, size, "layers", false, "Schematics",
                    () -> RmHud.openMenu(screenX(menuX), screenY(y + height + 2), RmMenus.file())));
            bx[0] += size + 2;

            if (edit) {
                int editX = bx[0];
                draw.add(() -> iconButton(context,editX, by, size, "undo", false, "Edit",
                        () -> RmHud.openMenu(screenX(editX), screenY(y + height + 2), RmMenus.edit())));
                bx[0] += size + 2;
            }

            int viewX = bx[0];
            draw.add(() -> iconButton(context,viewX, by, size, "view", false, "View",
                    () -> RmHud.openMenu(screenX(viewX), screenY(y + height + 2), RmMenus.view())));
            bx[0] += size + 2;

            int setX = bx[0];
            draw.add(() -> iconButton(context,setX, by, size, "settings", false, "Settings",
                    () -> RmHud.openMenu(screenX(setX), screenY(y + height + 2), RmMenus.settings())));
            bx[0] += size + 2;
            separator(draw, context, bx, by, size);

            // Freezing and recording need edit rights.
            if (edit) {
                int fx = bx[0];
                draw.add(() -> iconButton(context,fx, by, size, "freeze", TickControls.frozen(),
                        "Freeze world (F7)", TickControls::toggleFreeze));
                bx[0] += size + 2;
                boolean recording = Timeline.phase() == Timeline.Phase.RECORDING;
                int rx = bx[0];
                draw.add(() -> iconButton(context,rx, by, size, "record", recording || Timeline.replayOpen(),
                        recording ? "Stop recording (K)" : Timeline.replayOpen() ? "Leave replay (K)"
                                : "Record selection (K)",
                        Timeline::toggle));
                bx[0] += size + 2;
                int lx = bx[0];
                draw.add(() -> iconButton(context,lx, by, size, "recordings", false, "Recordings",
                        () -> RmHud.openMenu(screenX(x + width - 60), screenY(y + height + 2), RmMenus.recordings())));
                bx[0] += size + 2;
            }

            int hx = bx[0];
            draw.add(() -> iconButton(context,hx, by, size, "hidden", false, "Hide overlay (F9)",
                    RedstoneMode::toggleOverlay));
            bx[0] += size + 2;

            int ex = bx[0];
            bx[0] += labelButton(draw, context, ex, by, size, "exit", "Leave  Alt+R",
                    "Leave Redstone Mode (Alt+R" + RmKeys.toggleHint().replace(" (", ", ").replace(")", "") + ")",
                    RedstoneMode::exit) + 2;
            this.width = bx[0] - x + 2;

            RmHud.panelBg(context,x, y, width, height, 7);
            for (Runnable r : draw) {
                r.run();
            }
        }

        private void separator(List<Runnable> draw, class_332 context, int[] bx, int by, int size) {
            int sx = bx[0];
            draw.add(() -> context.method_25294(sx + 2, by + 3, sx + 3, by + size - 3, 0x40FFFFFF));
            bx[0] += 8;
        }

        private int labelButton(List<Runnable> draw, class_332 context, int bx, int by, int size,
                String icon, String label, String tooltip, Runnable action) {
            int w = 22 + RmHud.width(label) + 8;
            draw.add(() -> {
                boolean hover = hovered(bx, by, w, size);
                VeloDraw.fillRounded(context,bx, by, w, size, 4,
                        VeloStyle.glassOr(hover ? 0xFF3A3A48 : 0xFF26262F,
                                hover ? 0x33FFFFFF : 0x1AFFFFFF));
                RmHud.drawIcon(context,icon, bx + 6, by + (size - 12) / 2, 12, hover ? 0xFFFFFFFF : 0xFFC8C8D4);
                RmHud.text(context,label, bx + 22, by + (size - 8) / 2, RmHud.TEXT);
                hit(bx, by, w, size, action, tooltip);
            });
            return w;
        }
    }

    /** The selected tool's settings: its hint and the controls every tool shares. */
    @Environment(EnvType.CLIENT)
    private static final class ToolPanel extends Panel {
        ToolPanel() {
            super("rm-tool", "Redstone: Tool Settings", 0.99F, 0.32F);
        }

        @Override
        boolean shown() {
            return true;
        }

        @Override
        void draw(class_332 context, int x, int y) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            this.width = 176;
            int inner = width - 16;
            List<Runnable> deferred = new ArrayList<>();

            // The head names what a click will actually do: pasting, placing a schematic, or the tool.
            int cy = y + 8;
            RmState.Tool tool = RmState.tool;
            String title = RmState.pasting ? "Paste"
                    : Placements.following() != null ? "Place Schematic" : tool.label;
            String iconName = RmState.pasting ? "paste"
                    : Placements.following() != null ? "layers" : tool.icon;

            int top = y;
            int[] heightHolder = { 0 };
            List<Runnable> draw = new ArrayList<>();
            draw.add(() -> {
                RmHud.drawIcon(context, iconName, x + 8, top + 7, 14, RmHud.ACCENT);
                RmHud.text(context, title, x + 26, top + 10, RmHud.TEXT);
            });
            cy += 18;
            int hintY = cy;
            List<String> hint = VeloUi.wrap(hintText(tool), inner);
            for (int i = 0; i < hint.size(); i++) {
                String line = hint.get(i);
                int ly = hintY + i * 10;
                draw.add(() -> RmHud.text(context,line, x + 8, ly, RmHud.MUTED));
            }
            cy += hint.size() * 10 + 6;

            // The tool only acts while its slot is selected, so say so rather than failing silently.
            if (!RedstoneMode.toolHeld()) {
                int ly = cy;
                draw.add(() -> RmHud.text(context,VeloUi.trim(
                        "Press 0 or scroll past the hotbar for the tool slot to use it", inner),
                        x + 8, ly, 0xFFFFD84A));
                cy += 14;
            }
            // RmToolSettings lays out the shared controls, queues its drawing into draw, and
            // returns the next free y, which sets this panel's height.
            cy = RmToolSettings.layout(this, context, x + 8, cy, inner, draw);

            this.height = cy - y + 6;
            RmHud.panelBg(context,x, y, width, height, 7);
            for (Runnable r : draw) {
                r.run();
            }
            deferred.forEach(Runnable::run);
            heightHolder[0] = this.height;
        }

        private String hintText(RmState.Tool tool) {
            if (RmState.pasting) {
                return "Aim where it goes  ·  Shift+scroll rotates  ·  left click pastes  ·  right click cancels";
            }
            if (Placements.following() != null) {
                return "Aim where it goes  ·  Shift+scroll rotates  ·  left click locks it in place"
                        + "  ·  right click cancels";
            }
            if (tool == RmState.Tool.SELECT && !RedstoneMode.canEdit()) {
                return "Select an area to save as a schematic  ·  left click corner 1  ·  "
                        + "right click corner 2  ·  Shift+scroll grows the side you look at";
            }
            return tool.hint;
        }
    }

    /** The loaded schematics: one card each, the selected one open with position, view and build. */
    @Environment(EnvType.CLIENT)
    private static final class SchematicsPanel extends Panel {
        private static final int SECTION = 0xFF8C8C9A;
        private static final int CARD = 0xFF1C1C24;
        private static final int CARD_OPEN = 0xFF24242E;

        SchematicsPanel() {
            super("rm-schematics", "Redstone: Schematics", 0.01F, 0.32F);
        }

        @Override
        boolean shown() {
            return !Placements.all().isEmpty();
        }

        @Override
        void draw(class_332 context, int x, int y) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            this.width = 204;
            int inner = width - 16;

            List<Placements.Placement> list = Placements.all();
            if (list.isEmpty()) {
                this.height = 22;
                context.method_25294(x, y, x + width, y + height, 0xA0101014);
                context.method_25303(textRenderer, "Schematics - load one with Load",
                        x + 8, y + 7, 0xFFB4B4BE);
                return;
            }

            // Falls back to the last plan when nothing valid is selected.
            Placements.Placement selected = Placements.selected();
            // If the selection is gone or missing, the last loaded plan is selected, and this
            // writes back to Placements while drawing.
            if (selected == null || !list.contains(selected)) {
                selected = list.get(list.size() - 1);
                Placements.select(selected);
            }
            Placements.Placement open = selected;
            List<Runnable> draw = new ArrayList<>();
            int top = y;
            draw.add(() -> {
                RmHud.drawIcon(context, "layers", x + 8, top + 7, 14, RmHud.ACCENT);
                RmHud.text(context, "Schematics", x + 26, top + 10, RmHud.TEXT);
                // The count sits beside the caption.
                String count = String.valueOf(list.size());
                int cx = x + 30 + RmHud.width("Schematics");
                VeloDraw.fillRounded(context, cx, top + 8,
                        RmHud.width(count) + 8, 12, 6, 0xFF33333F);
                RmHud.text(context, count, cx + 4, top + 10, RmHud.MUTED);
                textButton(context, x + width - 54, top + 7, 46, "+ Load", false,
                        () -> class_310.method_1551()
                                .method_1507(new SchematicPickScreen(null)));
            });
            int cy = y + 28;

            // One card per schematic, the selected one open. Cards carry their own visibility and
            // removal buttons.
            for (Placements.Placement p : list) {
                boolean isOpen = p == open;

                int ry = cy;
                Clip clip = p.view();
                String sub = !p.locked
                        ? "Placing - follows your aim"
                        : clip.sx + "×" + clip.sy + "×" + clip.sz
                                + "  ·  " + String.format(Locale.ROOT, "%,d", clip.solidCount())
                                + " blocks";
                draw.add(() -> {
                    VeloDraw.fillRounded(context, x + 6, ry, width - 12, 28, 6,
                            isOpen ? CARD_OPEN : CARD);
                    if (isOpen) {
                        context.method_25294(x + 6, ry + 6, x + 8, ry + 22, RmHud.ACCENT);
                    }
                    RmHud.text(context,
                            VeloUi.trim(
                                    p.name.replaceAll("\\.(litematic|veloschem)$", ""), width - 70),
                            x + 14, ry + 5, p.visible ? RmHud.TEXT : RmHud.MUTED);
                    RmHud.text(context, VeloUi.trim(sub, width - 70),
                            x + 14, ry + 16, p.locked ? RmHud.MUTED : 0xFFFFD84A);
                    iconButton(context, x + width - 46, ry + 7, 14, p.visible ? "view" : "hidden", false,
                            p.visible ? "Hide" : "Show", () -> p.visible = !p.visible);
                    iconButton(context, x + width - 28, ry + 7, 14, "close", false, "Remove",
                            () -> Placements.remove(p));
                    hit(x + 6, ry, width - 56, 28, () -> Placements.select(p), null);
                });
                cy += 31;
                if (!isOpen) {
                    continue;
                }

                // While still placing, only the placement help is shown.
                if (!p.locked) {
                    List<String> help = VeloUi.wrap(
                            "Aim where it goes  ·  left click locks it  ·  "
                                    + "Shift+scroll rotates  ·  right click cancels", inner - 4);
                    for (String line : help) {
                        int ly = cy;
                        draw.add(() -> RmHud.text(context, line, x + 10, ly, 0xFFFFD84A));
                        cy += 10;
                    }
                    cy += 6;
                    continue;
                }

                cy = section(draw, context, x, cy, "POSITION");
                int posY = cy;
                draw.add(() -> {
                    int bw = (inner - 6) / 4;
                    int bx = x + 8;
                    labelButton(context, bx, posY, bw, "move", "Pick up",
                            "Follows your aim again - left click puts it down", () -> {
                                // Only one plan may follow the aim at a time. Every plan is locked
                                // before this one is freed.
                                for (Placements.Placement other : Placements.all()) {
                                    other.locked = true;
                                }
                                p.locked = false;
                            });
                    labelButton(context, bx + bw + 2, posY, bw, "back", "To me",
                            "Lower corner to where you stand", () -> {
                                p.moveToFeet();
                                RmState.info("Moved to where you stand");
                            });
                    labelButton(context, bx + (bw + 2) * 2, posY, bw, "rotate", "Rotate", "Turn 90°",
                            () -> p.rotation = (p.rotation + 1) % 4);
                    labelButton(context, bx + (bw + 2) * 3, posY, bw, "flip", "Flip", "Mirror it",
                            () -> p.mirror = !p.mirror);
                });
                cy += 30;

                cy = section(draw, context, x, cy, "SHOW");
                int layerY = cy;
                draw.add(() -> segmented(context, x + 8, layerY, inner,
                        new String[]{ "All", "One layer", "Range" }, p.layerMode.ordinal(),
                        i -> p.layerMode = Placements.LayerMode.values()[i]));
                cy += 18;

                if (p.layerMode != Placements.LayerMode.ALL) {
                    int axisY = cy;
                    draw.add(() -> {
                        RmHud.text(context, "Axis", x + 8, axisY + 3, RmHud.MUTED);
                        segmented(context, x + 50, axisY, inner - 42, new String[]{ "X", "Y", "Z" },
                                "xyz".indexOf(p.axis), i -> p.axis = "xyz".charAt(i));
                    });
                    cy += 18;
                    int fromY = cy;
                    draw.add(() -> layerRow(context, x + 8, fromY, inner,
                            p.layerMode == Placements.LayerMode.RANGE ? "From" : "Layer",
                            p.layer, p.layerCount(),
                            v -> p.layer = Math.max(0, Math.min(p.layerCount() - 1, v)),
                            () -> p.layer = p.layerAtFeet()));
                    cy += 18;
                    if (p.layerMode == Placements.LayerMode.RANGE) {
                        int toY = cy;
                        draw.add(() -> layerRow(context, x + 8, toY, inner, "To",
                                p.layerTo, p.layerCount(),
                                v -> p.layerTo = Math.max(0, Math.min(p.layerCount() - 1, v)),
                                () -> p.layerTo = p.layerAtFeet()));
                        cy += 18;
                    }
                }
                int lookY = cy;
                draw.add(() -> segmented(context, x + 8, lookY, inner,
                        new String[]{ "Blocks", "Outline only" }, p.outlineOnly ? 1 : 0,
                        i -> p.outlineOnly = i == 1));
                cy += 22;

                cy = section(draw, context, x, cy, "BUILD");
                int buildY = cy;
                boolean single = RedstoneMode.canEdit();
                draw.add(() -> {
                    // One row: materials beside the build action.
                    int mw = 72;
                    labelButton(context, x + 8, buildY, mw, "materials", "Materials",
                            "What you need to build it", () -> class_310
                                    .method_1551().method_1507(new MaterialListScreen(p)));
                    int px = x + 8 + mw + 4;
                    int pw = inner - mw - 4;
                    boolean hover = hovered(px, buildY, pw, 26);
                    VeloDraw.fillRounded(context, px, buildY, pw, 26, 6,
                            single ? hover ? 0xFFD04040 : 0xFFB83030 : 0xFF2A2A33);
                    String label = single ? "Paste into world" : "Build by hand";
                    RmHud.text(context, label, px + (pw - RmHud.width(label)) / 2, buildY + 5, RmHud.TEXT);
                    String note = single ? "Ctrl+Z undoes it" : "middle click picks blocks";
                    RmHud.text(context, VeloUi.trim(note, pw - 6),
                            px + (pw - Math.min(RmHud.width(note), pw - 6)) / 2, buildY + 15,
                            single ? 0xFFFFD0D0 : RmHud.MUTED);
                    hit(px, buildY, pw, 26, () -> {
                        // Edit rights are checked again when the click fires, because they may
                        // have changed since the button was drawn.
                        if (RedstoneMode.canEdit()) {
                            RmOps.paste(p.view(), p.x, p.y, p.z);
                        } else {
                            RmState.error("Pasting needs singleplayer creative - "
                                    + "build it by hand using the preview (middle click picks blocks)");
                        }
                    }, null);
                });
                cy += 32;
            }

            this.height = cy - y + 4;
            RmHud.panelBg(context,x, y, width, height, 8);
            for (Runnable r : draw) {
                r.run();
            }
        }

        private int section(List<Runnable> draw, class_332 context, int x, int y, String label) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            draw.add(() -> {
                RmHud.text(context,label, x + 10, y + 2, SECTION);
                int lx = x + 14 + RmHud.width(label);
                context.method_25294(lx, y + 6, x + width - 10, y + 7, 0x30FFFFFF);
            });
            return y + 13;
        }

        private void labelButton(class_332 context, int x, int y, int w, String icon,
                String label, String tooltip, Runnable action) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            boolean hover = hovered(x, y, w, 26);
            VeloDraw.fillRounded(context,x, y, w, 26, 6,
                    hover ? VeloStyle.glassOr(0xFF3A3A48, 0x33FFFFFF)
                          : VeloStyle.glassOr(0xFF2A2A34, 0x1AFFFFFF));
            RmHud.drawIcon(context,icon, x + (w - 10) / 2, y + 3, 10, hover ? 0xFFFFFFFF : 0xFFC8C8D4);
            String t = VeloUi.trim(label, w - 4);
            RmHud.text(context,t, x + (w - RmHud.width(t)) / 2, y + 15, hover ? 0xFFFFFFFF : 0xFFD8D8E0);
            hit(x, y, w, 26, action, tooltip);
        }

        private void segmented(class_332 context, int x, int y, int w, String[] options,
                int active, IntConsumer pick) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            VeloDraw.fillRounded(context,x, y, w, 15, 5,
                    VeloStyle.glassOr(0xFF16161C, 0x33000000));
            int segment = w / options.length;
            for (int i = 0; i < options.length; i++) {
                int sx = x + i * segment;
                // The last segment takes the rounding remainder. For example, a width of 100 over
                // 3 options gives 33, 33 and 34, so the strip fills completely.
                int sw = i == options.length - 1 ? w - segment * i : segment;
                boolean on = i == active;
                boolean hover = !on && hovered(sx, y, sw, 15);
                if (on || hover) {
                    VeloDraw.fillRounded(context,sx + 1, y + 1, sw - 2, 13, 4, on ? 0xFFB83030 : VeloStyle.glassOr(0xFF2C2C36, 0x1AFFFFFF));
                }
                String t = VeloUi.trim(options[i], sw - 4);
                RmHud.text(context,t, sx + (sw - RmHud.width(t)) / 2, y + 4, on ? 0xFFFFFFFF : RmHud.MUTED);
                int index = i;
                hit(sx, y, sw, 15, () -> pick.accept(index), null);
            }
        }

        private void layerRow(class_332 context, int x, int y, int w, String label, int value, int count,
                IntConsumer set, Runnable atFeet) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            RmHud.text(context,label, x, y + 3, RmHud.MUTED);

            // The "me" button jumps to the layer you are standing in.
            int sx = x + w - 92;
            textButton(context, sx - 30, y, 26, "me", false, atFeet);
            // A second hit is recorded over the "me" button only to give it a tooltip. It is
            // later, so it wins both the click and the tooltip.
            hit(sx - 30, y, 26, 14, atFeet, "The layer you're standing in");

            textButton(context, sx, y, 18, "-", false, () -> set.accept(value - 1));
            // The layer is shown one-based, e.g. index 0 of 12 reads "1 / 12".
            String text = (value + 1) + " / " + count;
            RmHud.text(context,text, sx + 46 - RmHud.width(text) / 2, y + 3, RmHud.TEXT);
            textButton(context, sx + 74, y, 18, "+", false, () -> set.accept(value + 1));
        }
    }

    /** The recording indicator, or the replay scrubber with playback controls. */
    @Environment(EnvType.CLIENT)
    private static final class TimelinePanel extends Panel {
        TimelinePanel() {
            super("rm-timeline", "Redstone: Timeline", 0.5F, 0.84F);
        }

        @Override
        boolean shown() {
            return Timeline.replayOpen() || Timeline.phase() == Timeline.Phase.RECORDING;
        }

        @Override
        void draw(class_332 context, int x, int y) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            this.width = 380;
            this.height = 34;
            RmHud.panelBg(context,x, y, width, height, 8);

            if (Timeline.phase() == Timeline.Phase.RECORDING) {
                // A pulsing dot, so it is unmistakable that recording is running.
                VeloDraw.fillCircle(context,x + 14, y + 17, 4,
                        System.currentTimeMillis() / 500 % 2 == 0 ? RmHud.ACCENT : 0xFF802020);
                RmHud.text(context,"Recording  " + Timeline.recordingFrames() + " ticks", x + 24, y + 13, RmHud.TEXT);
                textButton(context, x + width - 70, y + 10, 62, "Stop (K)", true, Timeline::toggle);
                return;
            }

            // Replay: a scrubber for the recorded clip.
            int frames = Math.max(1, Timeline.frameCount());
            int frame = Timeline.shownFrame();
            int bx = x + 6;
            iconButton(context, bx, y + 7, 20, "back", false, "Previous tick (←)", () -> Timeline.scrub(-1));
            bx += 22;
            iconButton(context, bx, y + 7, 20, Timeline.playing() ? "pause" : "play", false,
                    Timeline.playing() ? "Pause (↑)" : "Play (↑)", Timeline::togglePlay);
            bx += 22;
            iconButton(context, bx, y + 7, 20, "step", false, "Next tick (→)", () -> Timeline.scrub(1));
            bx += 26;

            int sx = bx;
            int sw = width - (bx - x) - 118;
            int sy = y + 15;
            // A solid channel, with the played part in the accent.
            context.method_25294(sx, sy, sx + sw, sy + 4, 0xFF2A2A33);

            // Ticks above the track mark frames where blocks changed, taller for more changes.
            int step = Math.max(1, frames / Math.max(1, sw));
            for (int f = 1; f <= frames; f += step) {
                int changes = Timeline.changesAt(f);
                if (changes > 0) {
                    // The cast to long keeps frame * width from overflowing int on very long
                    // recordings.
                    int px = sx + (int) ((long) f * sw / frames);
                    // Tick height grows by one pixel per two changes, capped at 6. For example, 4
                    // changes gives 3 pixels and 20 changes gives 6.
                    int hgt = Math.min(6, 1 + changes / 2);
                    context.method_25294(px, sy - hgt, px + 1, sy, 0xFFC080FF);
                }
            }
            int cursorX = sx + (int) ((long) frame * sw / frames);
            context.method_25294(sx, sy, cursorX, sy + 4, RmHud.ACCENT);

            // The playhead reads as a handle you could take hold of.
            VeloDraw.fillCircle(context,cursorX, sy + 2, 5, 0xFFFFFFFF);
            // Pressing the track starts a drag and seeks right away, so a single click also jumps
            // the playhead.
            hit(sx, y + 6, sw, 22, () -> {
                RmHud.draggingSlider = true;
                RmHud.drag(RmHud.mouseX);
            }, null);
            // Slider geometry in screen space, so a drag maps the cursor back onto the clip.
            RmHud.setSlider(screenX(sx), sw * position().scale());

            String time = frame + " / " + frames;
            RmHud.text(context,time, sx + sw + 8, y + 9, RmHud.TEXT);
            String speed = String.format(Locale.ROOT, "%.2fx", RmSettings.get().playbackSpeed);
            RmHud.text(context,speed, sx + sw + 8, y + 20, RmHud.MUTED);

            int rx = x + width - 64;
            textButton(context, rx, y + 3, 14, "-", false, () -> Timeline.changeSpeed(-1));
            textButton(context, rx + 16, y + 3, 14, "+", false, () -> Timeline.changeSpeed(1));
            iconButton(context, x + width - 28, y + 7, 20, "close", false, "Leave replay (K)", Timeline::toggle);
        }
    }

    /** The status badge: the mode name, chips for freeze, recording and replay, and the Alt hint. */
    @Environment(EnvType.CLIENT)
    private static final class BadgePanel extends Panel {
        BadgePanel() {
            super("rm-badge", "Redstone: Status", 0.99F, 0.98F);
        }

        @Override
        boolean shown() {
            return true;
        }

        @Override
        void draw(class_332 context, int x, int y) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            List<String[]> chips = new ArrayList<>();
            if (TickControls.frozen()) {
                chips.add(new String[]{ "FROZEN", "+" + TickControls.stepped() });
            }
            if (Timeline.phase() == Timeline.Phase.RECORDING) {
                chips.add(new String[]{ "REC", null });
            }
            if (Timeline.replayOpen()) {
                chips.add(new String[]{ "REPLAY", null });
            }

            String title = "REDSTONE MODE";
            int w = RmHud.width(title) + 26;
            for (String[] chip : chips) {
                // The width is measured with the same text and padding as the drawing loop below,
                // so the chips fit the background exactly.
                w += RmHud.width(chip[0] + (chip[1] != null ? " " + chip[1] : "")) + 12;
            }
            // Tells what Alt does from the current cursor state.
            String hint = RmHud.cursor ? "Alt: back to game" : "Alt: menu";
            w += RmHud.width(hint) + 10;

            this.width = w;
            this.height = 16;
            RmHud.panelBg(context,x, y, width, height, 5);
            RmHud.drawIcon(context,"redstone", x + 4, y + 2, 12, RmHud.ACCENT);
            int tx = x + 20;
            RmHud.text(context,title, tx, y + 4, RmHud.TEXT);
            tx += RmHud.width(title) + 6;
            for (String[] chip : chips) {
                String text = chip[0] + (chip[1] != null ? " " + chip[1] : "");
                int cw = RmHud.width(text) + 8;
                VeloDraw.fillRounded(context,tx, y + 2, cw, 12, 3, chip[0].equals("REC") ? 0xFFB02020 : 0xFF2E5C9E);
                RmHud.text(context,text, tx + 4, y + 4, RmHud.TEXT);
                tx += cw + 4;
            }
            RmHud.text(context,hint, tx + 4, y + 4, RmHud.MUTED);
        }
    }
}
