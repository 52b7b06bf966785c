/*
 * Shows every skybox name as a card with a thumbnail in a three-column, wheel-scrolled grid, and
 * passes the clicked name to the caller's pick callback. Each frame, render lays out the cards,
 * draws them clipped to the content area and records their clickable rectangles. The click handler
 * then tests those rectangles. Preset thumbnails come straight from the caller. Thumbnails for
 * imported skyboxes are loaded lazily on a background thread and cached in static maps shared by
 * all instances.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * One card per skybox in a scrolling grid, each with a thumbnail; clicking a card picks that skybox.
 */
@Environment(EnvType.CLIENT)
public final class SkyboxPickerScreen extends VeloWindow {
    private static final int COLUMNS = 3;

    /**
     * Static, so textures loaded once are reused each time the picker opens; keyed by skybox name.
     */
    private static final Map<String, class_2960> IMPORTED_THUMBS = new ConcurrentHashMap<>();

    /**
     * Marks names whose load has started; a name is requested at most once while the class is
     * loaded, even if its thumbnail came back null.
     */
    private static final Map<String, Boolean> REQUESTED = new ConcurrentHashMap<>();

    private final List<String> names;
    private final Function<String, class_2960> presetPreview;
    private final Function<String, byte[]> importedThumbnail;
    private final Supplier<String> current;
    private final Consumer<String> pick;
    /**
     * Rebuilt on every render; clicks are tested against the rectangles from the last frame drawn.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Pixel offset from the top of the grid, clamped into range during render.
     */
    private double scroll;

    public SkyboxPickerScreen(List<String> names, Function<String, class_2960> presetPreview,
            Function<String, byte[]> importedThumbnail, Supplier<String> current, Consumer<String> pick) {
        super(class_2561.method_43470("Choose a Skybox"), 560, 400);
        // Copied so later changes to the caller's list do not affect the grid.
        this.names = List.copyOf(names);
        this.presetPreview = presetPreview;
        this.importedThumbnail = importedThumbnail;
        this.current = current;
        this.pick = pick;
    }

    @Override
    protected void layoutContent() {
        // The screen has no widgets; every card is drawn and hit-tested by hand.
        method_37067();
    }

    /**
     * A preset preview wins; otherwise returns the cached imported texture, or null until it has
     * loaded.
     */
    private class_2960 thumbnail(String name) {
        class_2960 preset = presetPreview.apply(name);
        if (preset != null) {
            return preset;
        }
        class_2960 made = IMPORTED_THUMBS.get(name);
        // putIfAbsent returns null only for the first caller, so concurrent frames cannot start
        // two loads for one name.
        if (made == null && REQUESTED.putIfAbsent(name, true) == null) {
            Thread.ofVirtual().start(() -> {
                byte[] png = importedThumbnail.apply(name);
                if (png != null) {
                    RemoteTextureLoader.fromBytes("skybox-thumb-" + name, png, false, id -> IMPORTED_THUMBS.put(name, id));
                }
            });
        }
        return made;
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int top = contentY();
        int bottom = contentBottom();
        int gap = 8;
        // With a 540 px content width: (540 - 16) / 3 = 174 px cards, a 174 × 9 / 16 = 97 px
        // thumbnail, and a 115 px card height.
        int cardW = (contentWidth() - gap * (COLUMNS - 1)) / COLUMNS;
        int thumbH = cardW * 9 / 16;
        int cardH = thumbH + 18;

        // Ceiling division: 7 names give 3 rows.
        int rows = (names.size() + COLUMNS - 1) / COLUMNS;
        int viewport = bottom - top;
        // The maximum offset is the grid height minus the viewport: 3 rows give 3 × 123 - 8 = 361,
        // so a 350 px viewport allows 11 px of scroll.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows * (cardH + gap) - gap - viewport)));

        String selected = current.get();
        // The scissor keeps cards that are partly scrolled out from drawing outside the content
        // area; it is released after the loop.
        context.method_44379(x, top, x + contentWidth(), bottom);
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int cx = x + (i % COLUMNS) * (cardW + gap);
            int cy = top + (i / COLUMNS) * (cardH + gap) - (int) scroll;
            // Cards entirely above or below the viewport are neither drawn nor clickable.
            if (cy + cardH < top || cy > bottom) {
                continue;
            }
            // The extra bounds check keeps hover off when the pointer is over a clipped-away part
            // of a card.
            boolean hover = VeloUi.inside(mouseX, mouseY, cx, cy, cardW, cardH) && mouseY >= top && mouseY < bottom;
            boolean active = name.equals(selected);

            VeloDraw.fillRounded(context, cx, cy, cardW, cardH, 6, hover ? 0xFF2C2A30 : 0xFF1C1A1E);
            class_2960 thumb = thumbnail(name);
            if (thumb != null) {
                boolean preset = presetPreview.apply(name) != null;
                // Preset and imported thumbnails use different texture sizes.
                context.method_25302(class_10799.field_56883, thumb, cx + 3, cy + 3, 0, 0, cardW - 6,
                        thumbH - 3, preset ? 320 : 288, preset ? 180 : 162, 320, preset ? 180 : 160);
            }
            else {
                context.method_25300(field_22793, "...", cx + cardW / 2, cy + thumbH / 2 - 4, 0xFF9A9098);
            }
            if (active || hover) {
                VeloDraw.strokeRounded(context, cx, cy, cardW, cardH, 6, active ? 0xFFD7262D : 0x55FFFFFF);
            }
            context.method_25303(field_22793, VeloUi.trim(name, cardW - 10), cx + 6, cy + thumbH + 5,
                    active ? 0xFFFFFFFF : 0xFFCFC6C4);
            // Hits are clipped to the viewport so a card half scrolled out cannot be clicked outside it.
            int clipTop = Math.max(cy, top);
            int clipBottom = Math.min(cy + cardH, bottom);
            if (clipBottom > clipTop) {
                hits.add(new VeloUi.Hit(cx, clipTop, cardW, clipBottom - clipTop, () -> pick.accept(name)));
            }
        }
        context.method_44380();
    }

    /**
     * Runs the action of the first recorded rectangle that contains the click and consumes it;
     * otherwise the click goes to the parent.
     */
    @Override public boolean method_25402(class_11909 click, boolean doubled) { for (VeloUi.Hit hit : java.util.List.copyOf(hits)) { if (hit.contains(click.comp_4798(), click.comp_4799())) { hit.action().run(); return true; } } return super.method_25402(click, doubled); }

    /**
     * Each wheel notch moves 24 px, and scrolling up lowers the offset. The event is always
     * consumed, and the range is only enforced on the next render.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { scroll -= verticalAmount * 24; return true; }
}
