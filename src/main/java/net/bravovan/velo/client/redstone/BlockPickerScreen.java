/*
 * Shows a filterable grid of block ids, plus an optional "auto" entry, and passes the clicked id
 * to onPick. It then closes either to the game or back to a parent set by backTo. Each frame the
 * render pass rebuilds the clickable hit areas, and clicks are resolved against that list, so a
 * click acts on what was last drawn. The search text survives layout rebuilds, and the wheel
 * scroll offset is clamped during rendering.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** A searchable grid of placeable blocks. */
@Environment(EnvType.CLIENT)
public final class BlockPickerScreen extends VeloWindow {

    /**
     * Shared by all picker instances and filled once, on first use.
     */
    private static List<String> allIds;

    private final Consumer<String> onPick;
    private final boolean allowAuto;

    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private class_342 search;
    /** Persisted so a rebuilt layout keeps the filter. */
    private String query = "";
    private double scroll;
    /** Return to the parent window after a pick instead of dropping to the game. */
    private boolean backOnPick;

    public BlockPickerScreen(String title, boolean allowAuto, Consumer<String> onPick) {
        super(class_2561.method_43470(title), 360, 300);
        this.onPick = onPick;
        this.allowAuto = allowAuto;
    }

    /** After a pick, close back to {@code parent} rather than to the game. */
    public BlockPickerScreen backTo(class_437 parent) {
        returnTo(parent);
        backOnPick = true;
        return this;
    }

    /** Every placeable block id, harvested once from the loaded block registry. */
    private static List<String> ids() {
        // Keeps ids whose state parses, is not air and whose block item fails the method_7960
        // check, so each listed id has an item to draw.
        if (allIds == null) {
            List<String> ids = new ArrayList<>();
            for (String id : RmWorld.allBlockIds()) {
                Object state = RmWorld.parse(id, java.util.Map.of());
                if (state != null && !RmWorld.isAir(state)
                        && !((class_1799) RmWorld.blockItem(state)).method_7960()) {
                    ids.add(id);
                }
            }
            allIds = ids;
        }
        return allIds;
    }

    @Override
    protected void layoutContent() {
        if (search != null) {
            // Reads the text out of the old field before a new one replaces it, so a relayout
            // keeps the filter.
            query = search.method_1882();
        }
        method_37067();
        search = new class_342(field_22793, contentX(), contentY(), contentWidth(), 16,
                class_2561.method_43470("Search"));
        search.method_47404(VeloUi.placeholder("Search blocks..."));
        search.method_1852(query);
        // Each text change reported by the field resets scroll to the top.
        search.method_1863(q -> scroll = 0);
        method_37063(search);
        method_48265(search);
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        String q = search == null ? "" : search.method_1882().toLowerCase(Locale.ROOT).strip();

        List<String> shown = new ArrayList<>();
        // "auto" is offered when the query is empty or is part of that word, such as "au".
        if (allowAuto && (q.isEmpty() || "auto".contains(q))) {
            shown.add("auto");
        }
        for (String id : ids()) {
            // Spaces in the query become underscores, so "stone brick" matches
            // "minecraft:stone_bricks".
            if (q.isEmpty() || id.contains(q.replace(' ', '_'))) {
                shown.add(id);
            }
        }

        int cell = 22;
        int x = contentX();
        int top = contentY() + 22;
        int bottom = contentBottom();
        // Example: width 330 gives 15 columns, and 300 shown ids need 20 rows, or 440 px. With 250
        // px of list height, scroll is capped at 190.
        int columns = Math.max(1, contentWidth() / cell);
        int rows = (shown.size() + columns - 1) / columns;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows * cell - (bottom - top))));

        context.method_44379(x, top, x + contentWidth(), bottom);
        String hovered = null;
        for (int i = 0; i < shown.size(); i++) {
            int cx = x + (i % columns) * cell;
            int cy = top + (i / columns) * cell - (int) scroll;
            // Cells wholly above or below the list band are skipped.
            if (cy + cell < top || cy > bottom) {
                continue;
            }
            String id = shown.get(i);
            // The extra bounds check stops a cell that sits partly outside the band from
            // highlighting when the pointer is over its hidden part.
            boolean hover = VeloUi.inside(mouseX, mouseY, cx, cy, cell - 2, cell - 2)
                    && mouseY >= top && mouseY < bottom;
            VeloDraw.fillRounded(context, cx, cy, cell - 2, cell - 2, 3,
                    hover ? 0xFF3A3A48 : 0xFF22222A);
            if (id.equals("auto")) {
                context.method_25303(field_22793, "A", cx + 7, cy + 6, 0xFFFFD84A);
            } else {
                context.method_51445((class_1799) RmWorld.blockItem(RmWorld.parse(id, java.util.Map.of())),
                        cx + 2, cy + 2);
            }
            if (hover) {
                hovered = id;
            }

            // Only the part of the cell inside the clipped area is clickable.
            int clipTop = Math.max(cy, top);
            // Example: a cell starting 10 px above top gets a hit area that starts at top and is
            // 10 px tall instead of 20.
            int clipBottom = Math.min(cy + cell - 2, bottom);
            if (clipBottom > clipTop) {
                final String picked = id;
                hits.add(new VeloUi.Hit(cx, clipTop, cell - 2, clipBottom - clipTop, () -> {
                    onPick.accept(picked);
                    if (backOnPick) {
                        requestClose();
                    } else {
                        closeToGame();
                    }
                }));
            }
        }
        context.method_44380();

        if (hovered != null) {
            String label = hovered.equals("auto") ? "Auto (detected from what's already built)"
                    : hovered.replace("minecraft:", "");
            context.method_25303(field_22793, VeloUi.trim(label, contentWidth()), x,
                    bottom + 4, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubled) {
        // Iterates a copy, so an action that alters hits cannot disturb the loop; the first hit
        // containing the click takes it.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount,
                               double verticalAmount) {
        // One wheel unit moves one cell row. The value may leave its range here and is clamped on
        // the next render, and the event is always reported as handled.
        scroll -= verticalAmount * 22;
        return true;
    }
}
