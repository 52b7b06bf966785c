package net.bravovan.velo.client.gui.window;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.title.ScreenLook;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;

/**
 * The frame every Velo menu window draws in: a dimmed backdrop, a rounded panel with a header
 * (title, tabs, extras, close button) and a content area below it. Screens that are a
 * {@link MenuPage} sit beside the menu rail ({@link MenuShell}) and take the shell's size.
 *
 * <p>Subclasses lay out their widgets in {@link #layoutContent()} (called on every init and
 * whenever they want a fresh layout) and paint in {@link #renderContentLayer} (under the
 * widgets) and {@link #renderOverlayLayer} (over them).
 */
@Environment(EnvType.CLIENT)
public abstract class VeloWindow extends class_437 {

    /** Header band height. */
    protected static final int HEADER = 30;
    /** Inner padding of the content area. */
    protected static final int PAD = 14;
    /** Screen margin the window keeps when the screen is smaller than asked. */
    private static final int MARGIN = 8;
    private static final int CLOSE = 18;

    /** True while the menu is drawn off-screen to warm caches: no animation, the final frame at once. */
    public static boolean warming;

    /** Horizontal offset of the content currently drawn (page slide), undone by {@link #unshifted}. */
    private static float drawShift;
    /** When a Locker slot was last clicked; a window opened right after it skips its open animation. */
    private static long slotClickAt;

    private final int prefWidth;
    private final int prefHeight;
    private final List<Runnable> closeHooks = new ArrayList<>();
    private final MenuShell.State rail = new MenuShell.State();
    private class_437 parent;
    private long openedAt;
    private long pageInAt;
    /**
     * Rebuilt each frame by renderHeader as {x, y, w, h, tab index}; clicks test the boxes from
     * the last frame drawn.
     */
    private int[][] tabBoxes = new int[0][];

    /** The window's frame (for MenuPage screens: the panel right of the rail). */
    protected int windowX;
    protected int windowY;
    protected int windowWidth;
    protected int windowHeight;

    protected VeloWindow(class_2561 title, int width, int height) {
        super(title);
        this.prefWidth = width;
        this.prefHeight = height;
    }

    // ---- hooks ----

    /** Adds the widgets; may be called again at any time (clear the children first). */
    protected abstract void layoutContent();

    /** Paints under the widgets. */
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** Paints over the widgets. */
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** Tab labels shown in the header after the title; none by default. */
    protected String[] headerTabs() {
        return new String[0];
    }

    /** The selected header tab. */
    protected int headerTab() {
        return 0;
    }

    /** Called when a header tab is clicked. */
    protected void selectHeaderTab(int index) {
    }

    /** A small badge after a tab label (a count), or null. */
    protected String headerTabBadge(int index) {
        return null;
    }

    /** Extra header content, drawn at the right before the close button. */
    protected void renderHeaderExtras(class_332 context, int mouseX, int mouseY) {
    }

    /** The left edge of the header extras; tabs stop before it. */
    protected int headerExtrasLeft() {
        return headerRight();
    }

    /** A click in the header the window handles itself; true when taken. */
    protected boolean headerClick(int mouseX, int mouseY) {
        return false;
    }

    /** False while the content is still loading: a loading line is shown instead of it. */
    protected boolean contentReady() {
        return true;
    }

    /** Closes the window and returns to the screen it came from. */
    protected void requestClose() {
        // Hooks run before the screen is switched.
        runCloseHooks();
        field_22787.method_1507(parent);
    }

    // ---- helpers for subclasses ----

    /** The screen to go back to on close. */
    public void returnTo(class_437 screen) {
        this.parent = screen;
    }

    public class_437 returnScreen() {
        return parent;
    }

    /** Runs when the window closes (its close button, Escape, or back to the game). */
    public void onClosed(Runnable hook) {
        closeHooks.add(hook);
    }

    /** Closes all menus and goes back to the game. */
    protected void closeToGame() {
        runCloseHooks();
        // Null returns straight to the game.
        field_22787.method_1507(null);
    }

    /** Plays the page entrance again (after the page's content changed). */
    protected void restartPageIn() {
        pageInAt = System.nanoTime();
    }

    protected int contentX() {
        return windowX + PAD;
    }

    protected int contentY() {
        return windowY + HEADER + 8;
    }

    protected int contentWidth() {
        int w = windowWidth - PAD * 2;
        return this instanceof MenuPage page ? Math.min(w, page.shellMaxContentWidth()) : w;
    }

    protected int contentBottom() {
        return windowY + windowHeight - PAD;
    }

    /** The right end of the header room left for extras (left of the close button). */
    protected int headerRight() {
        return windowX + windowWidth - PAD - CLOSE - 8;
    }

    /** The right end of the last header tab (or of the title when there are none). */
    protected int headerTabsEnd() {
        // Before the first frame tabBoxes is empty, so this is the end of the title.
        int end = windowX + PAD + field_22793.method_27525(MenuKit.uiBold(field_22785.getString()));
        for (int[] box : tabBoxes) end = Math.max(end, box[0] + box[2]);
        return end;
    }

    /** Draws with the page slide undone, for parts shared by neighbouring pages. */
    public static void unshifted(class_332 context, Runnable draw) {
        float shift = drawShift;
        if (shift == 0.0F) {
            // Fast path: nothing to undo.
            draw.run();
            return;
        }
        context.method_51448().pushMatrix();
        context.method_51448().translate(-shift, 0.0F);
        // Zeroed so a nested unshifted call does not undo the shift a second time.
        drawShift = 0.0F;
        try {
            draw.run();
        } finally {
            // Restored in finally, so a draw that throws still leaves the outer translation
            // correct.
            drawShift = shift;
            context.method_51448().popMatrix();
        }
    }

    /** A Locker slot was clicked: the window it opens appears in place, without the open animation. */
    public static void noteSlotClick() {
        slotClickAt = System.nanoTime();
    }

    // ---- screen ----

    @Override
    protected void method_25426() {
        long now = System.nanoTime();
        // Set only on the first init; init runs again on resize, and the open animation must not
        // replay.
        if (openedAt == 0L) {
            boolean inPlace = now - slotClickAt < 400_000_000L;
            // 400 ms counts as right after a slot click. Backdating by 1 s ends the open animation
            // at once whenever the look's speed is at least 0.22 (220 ms / 0.22 = 1 s).
            openedAt = inPlace ? now - 1_000_000_000L : now;
            pageInAt = openedAt;
        }
        // The rail's width is added so the panel itself can keep prefWidth beside it.
        int railRoom = this instanceof MenuPage ? MenuShell.RAIL + MenuShell.GAP : 0;
        // On a 400 px wide screen the window is capped at 400 - 2 * 8 = 384.
        int fullW = Math.min(prefWidth + railRoom, field_22789 - MARGIN * 2);
        int fullH = Math.min(prefHeight, field_22790 - MARGIN * 2);
        int left = (field_22789 - fullW) / 2;
        windowX = left + railRoom;
        windowY = (field_22790 - fullH) / 2;
        windowWidth = fullW - railRoom;
        windowHeight = fullH;
        // Children are cleared before every layout, since init also runs on resize.
        method_37067();
        layoutContent();
    }

    /** Open progress 0..1 (eased), following the menu look's speed. */
    private float openProgress() {
        if (warming) return 1.0F;
        float speed = Math.max(0.1F, ScreenLook.menu().speed);
        // The speed floor of 0.1 avoids dividing by zero and caps the duration at 2.2 s; speed 2
        // gives 110 ms.
        float t = Math.min(1.0F, (System.nanoTime() - openedAt) / (220_000_000.0F / speed));
        // Ease-out cubic: t = 0.5 gives 0.875.
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private float radius() {
        int r = ScreenLook.menu().radius;
        // A negative radius means the default of 12.
        return r >= 0 ? r : 12.0F;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The frame is drawn by render itself, in its layers.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        float open = openProgress();
        // dim × 2.55 scales 0..100 to alpha 0..255 (40 gives 102), faded in with the open
        // animation; withAlpha clamps anything beyond.
        int dim = Math.round(ScreenLook.menu().dim * 2.55F * open);
        context.method_25294(0, 0, field_22789, field_22790, VeloUi.withAlpha(0xFF000000, dim));

        if (this instanceof MenuPage page) {
            // Drawn in the rail room reserved left of windowX in init.
            MenuShell.draw(context, rail, windowX - MenuShell.RAIL - MenuShell.GAP, windowY,
                    windowY + windowHeight, page.railId(), mouseX, mouseY, open);
        }
        MenuKit.panel(context, windowX, windowY, windowWidth, windowHeight, Math.round(radius()));
        renderHeader(context, mouseX, mouseY);

        float shift = this instanceof MenuPage page ? MenuShell.slideIn(page.railId()) : 0.0F;
        // The page rises 6 px into place over 180 ms; half-way through it is 3 px low.
        float pageIn = warming ? 1.0F : Math.min(1.0F, (System.nanoTime() - pageInAt) / 180_000_000.0F);
        float rise = (1.0F - pageIn) * 6.0F;
        context.method_51448().pushMatrix();
        context.method_51448().translate(shift, rise);
        // Published so unshifted() can undo it while the content draws.
        drawShift = shift;
        try {
            if (contentReady()) {
                renderContentLayer(context, mouseX, mouseY, delta);
                // The widgets are drawn between the two layers.
                super.method_25394(context, mouseX, mouseY, delta);
                renderOverlayLayer(context, mouseX, mouseY, delta);
            } else {
                String loading = "Loading...";
                context.method_25303(field_22793, loading,
                        contentX() + (contentWidth() - field_22793.method_1727(loading)) / 2,
                        (contentY() + contentBottom()) / 2 - 4, MenuKit.TEXT_3);
            }
        } finally {
            drawShift = 0.0F;
            context.method_51448().popMatrix();
        }
        // Drawn after the pop, so the labels do not slide or rise with the page and sit above the
        // content.
        if (this instanceof MenuPage) {
            MenuShell.drawLabels(context, field_22793, rail, mouseX, mouseY);
        }
    }

    private void renderHeader(class_332 context, int mouseX, int mouseY) {
        int x = windowX + PAD;
        int ty = windowY + (HEADER - 8) / 2 + 1;
        class_2561 title = MenuKit.uiBold(field_22785.getString());
        MenuKit.text(context, field_22793, title, x, ty, MenuKit.TEXT);
        x += field_22793.method_27525(title) + 14;

        String[] tabs = headerTabs();
        int limit = headerExtrasLeft() - 6;
        List<int[]> boxes = new ArrayList<>();
        for (int i = 0; i < tabs.length; i++) {
            String badge = headerTabBadge(i);
            // Padding is 8 px each side of the label; a badge adds its text width plus 8 (a 4 px
            // gap and 4 px of badge padding).
            int w = field_22793.method_1727(tabs[i]) + 16 + (badge == null ? 0 : field_22793.method_1727(badge) + 8);
            // A tab that does not fit is dropped along with every tab after it; it gets no box, so
            // it cannot be clicked.
            if (x + w > limit) break;
            int y = windowY + 6;
            boolean active = i == headerTab();
            boolean hover = MenuKit.inside(mouseX, mouseY, x, y, w, 18);
            if (active || hover) {
                VeloDraw.fillRounded(context, x, y, w, 18, 6, active ? 0x1FFFFFFF : 0x0FFFFFFF);
            }
            context.method_25303(field_22793, tabs[i], x + 8, y + 5, active ? MenuKit.TEXT : MenuKit.TEXT_2);
            if (badge != null) {
                int bx = x + 8 + field_22793.method_1727(tabs[i]) + 4;
                VeloDraw.fillRounded(context, bx, y + 4, field_22793.method_1727(badge) + 4, 10, 5, MenuKit.accent());
                context.method_25303(field_22793, badge, bx + 2, y + 5, MenuKit.onAccent());
            }
            boxes.add(new int[]{x, y, w, 18, i});
            x += w + 4;
        }
        tabBoxes = boxes.toArray(new int[0][]);

        renderHeaderExtras(context, mouseX, mouseY);

        int cx = windowX + windowWidth - PAD - CLOSE;
        int cy = windowY + (HEADER - CLOSE) / 2;
        boolean hover = MenuKit.inside(mouseX, mouseY, cx, cy, CLOSE, CLOSE);
        if (hover) VeloDraw.fillRounded(context, cx, cy, CLOSE, CLOSE, 6, 0x1FFFFFFF);
        VeloDraw.cross(context, cx + CLOSE / 2.0F, cy + CLOSE / 2.0F, 3.5F, 1.3F, hover ? MenuKit.TEXT : MenuKit.TEXT_3);
        context.method_25294(windowX + 1, windowY + HEADER, windowX + windowWidth - 1, windowY + HEADER + 1, MenuKit.HAIRLINE);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int mx = (int) click.comp_4798();
        int my = (int) click.comp_4799();
        // The rail takes clicks before anything else.
        if (this instanceof MenuPage page && MenuShell.click(this, rail, page.railId(), click.comp_4798(), click.comp_4799())) {
            return true;
        }
        if (my >= windowY && my < windowY + HEADER && mx >= windowX && mx < windowX + windowWidth) {
            int cx = windowX + windowWidth - PAD - CLOSE;
            // The close button is tested before headerClick, so a subclass cannot take its clicks.
            if (MenuKit.inside(mx, my, cx, windowY + (HEADER - CLOSE) / 2, CLOSE, CLOSE)) {
                requestClose();
                return true;
            }
            if (headerClick(mx, my)) return true;
            for (int[] box : tabBoxes) {
                if (MenuKit.inside(mx, my, box[0], box[1], box[2], box[3])) {
                    // Clicking the tab already selected does not replay the page entrance.
                    if (box[4] != headerTab()) {
                        selectHeaderTab(box[4]);
                        restartPageIn();
                    }
                    return true;
                }
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25419() {
        // Escape goes through requestClose so a subclass's close behaviour (such as saving)
        // applies.
        requestClose();
    }

    private void runCloseHooks() {
        for (Runnable hook : closeHooks) hook.run();
    }
}
