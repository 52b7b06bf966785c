/*
 * A locker page that lets the player pick, wear or put away a pet, registered both as a store page
 * of pet cards and as an extra tab of CapeEquipScreen. Each frame it draws the shared slots and
 * loadouts, a large stage preview, a header, and a scrollable grid of tiles on the right.
 * Clickable rectangles are rebuilt every frame into hits, and clicks are matched against them.
 * Hover state is carried from one frame to the next so the stage can preview the hovered tile.
 * Picking an owned pet toggles it on or off, while picking an unowned one opens its detail screen.
 */
package net.bravovan.velo.dev.pets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;

@Environment(EnvType.CLIENT)
public final class PetsLockerScreen extends VeloWindow implements MenuPage {

    @Override public String railId() { return "skins"; }

    /**
     * Each grid row takes TILE + TILE_GAP + 14 pixels vertically; the extra 14 leave room for the
     * name under the tile.
     */
    private static final int TILE = 64;
    private static final int TILE_GAP = 8;

    /**
     * Set by register from CapeEquipScreen.registerTab and stays -1 until then; it serves as this
     * page's header tab index.
     */
    static int tabIndex = -1;

    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open test: with x = 10 and w = 64, points from 10 up to but not including 74 count.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared at the start of each render and refilled by drawTile and button, so clicks use the
     * rectangles from the last drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Pet id, with "" meaning no pet; it can differ from the worn pet after an unowned tile is
     * picked.
     */
    private String selected;
    private String status = "";
    /**
     * Pixel offset of the grid, changed by the mouse wheel and clamped only when the grid is next
     * drawn.
     */
    private double scroll;
    private String hoveredId;

    public PetsLockerScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        this.returnTo(parent);
        this.selected = PetsModule.pet();
    }

    /**
     * Each call of the store page factory builds one VeloPetCard per currently shown item, and a
     * card click opens that item's detail screen. The tab summary reads "None" when no pet is worn
     * or the worn id is unknown.
     */
    public static void register() {
        StoreScreen.registerPage("Pets", null, (store, w, h) -> {
            List<class_339> cards = new ArrayList<>();
            for (CosmeticsCatalog.Item item : PetStore.shown()) {
                cards.add(new VeloPetCard(w, h, item,
                        () -> class_310.method_1551().method_1507(
                                new PetDetailScreen(store, item))));
            }
            return cards;
        });
        tabIndex = CapeEquipScreen.registerTab(new CapeEquipScreen.ExtraTab(
                "Pets", "PET", "paw",
                () -> PetsModule.pet().isEmpty()
                        ? "None" : PetsModule.PETS.getOrDefault(
                                PetsModule.pet(), "None"),
                PetsLockerScreen::new));
    }

    @Override protected String[] headerTabs() { return new String[0]; }
    @Override protected int headerTab() { return tabIndex; }

    @Override
    protected void selectHeaderTab(int index) {
        // Picking this page's own tab does nothing; any other index reopens CapeEquipScreen on
        // that tab with the same return screen.
        if (index == tabIndex) return;
        this.field_22787.method_1507(
                CapeEquipScreen.open(this.returnScreen(), index));
    }

    private int stageX() {
        // frame must run first so the stage and right column positions match the current content
        // bounds; panelX depends on this by calling stageX before rightX.
        CapeEquipScreen.frame(this.contentX(), this.contentY(),
                this.contentWidth(), this.contentBottom());
        return CapeEquipScreen.stageX();
    }

    private int panelX() {
        this.stageX();
        return CapeEquipScreen.rightX();
    }

    @Override
    protected void layoutContent() {
        this.method_37067();
    }

    private static class_2960 thumb(String id) {
        // For example, id "fox" resolves to velo-client:textures/pets/thumb/fox.png.
        return class_2960.method_60655("velo-client",
                "textures/pets/thumb/" + id + ".png");
    }

    private static String name(String id) {
        // An id missing from PETS shows as the raw id.
        return id.isEmpty() ? "None"
                : PetsModule.PETS.getOrDefault(id, id);
    }

    @Override
    protected void renderContentLayer(class_332 context,
            int mouseX, int mouseY, float delta) {
        this.hits.clear();
        CapeEquipScreen.drawSlots(context, this.field_22793, this.contentX(),
                this.contentY(), tabIndex, mouseX, mouseY);
        CapeEquipScreen.drawLoadouts(context, this.field_22793,
                this.contentX(), this.contentY(), this.contentBottom(),
                mouseX, mouseY);
        // The stage previews the tile hovered in the previous frame, otherwise the selection.
        this.renderStage(context,
                this.hoveredId != null ? this.hoveredId : this.selected);
        // Cleared so that only a tile hovered in this frame's grid pass sets it again.
        this.hoveredId = null;
        int px = this.panelX();
        // Panel width runs from the panel's left edge to the right edge of the content area.
        int pw = this.contentX() + this.contentWidth() - px;
        int y = CapeEquipScreen.rightTop();
        long owned = PetsModule.PETS.keySet().stream()
                .filter(PetsModule::owns).count();
        class_2561 heading = MenuKit.display("Pets");
        MenuKit.text(context, this.field_22793, heading, px, y + 1,
                0xFFEDE6E6);
        MenuKit.text(context, this.field_22793,
                MenuKit.small(owned + " OWNED"),
                px + this.field_22793.method_27525(heading) + 8, y + 4,
                0xFF8E8384);
        // The default hint is replaced by the message of the last pick.
        String hint = this.status.isEmpty()
                ? "Size, tricks and hit reactions: the Pets module"
                : this.status;
        class_2561 hintText = MenuKit.ui(hint);
        MenuKit.text(context, this.field_22793,
                MenuKit.fit(this.field_22793, hintText, pw / 2),
                px + pw - Math.min(pw / 2,
                        this.field_22793.method_27525(hintText)),
                y + 2, 0xFF8E8384);
        this.renderGrid(context, px, pw, y + 20, mouseX, mouseY);
    }

    private void pick(String id) {
        this.selected = id;
        // Picking an unowned pet only opens its detail screen, but selected still changes; without
        // a catalog item nothing opens.
        if (!id.isEmpty() && !PetsModule.owns(id)) {
            PetStore.item(id).ifPresent(item ->
                    class_310.method_1551().method_1507(
                            new PetDetailScreen(this, item)));
            return;
        }
        // Picking the worn pet puts it away; picking the empty id always takes the else branch and
        // clears the pet.
        if (id.equals(PetsModule.pet()) && !id.isEmpty()) {
            PetsModule.setPet("");
            this.status = name(id) + " put away";
        } else {
            PetsModule.setPet(id);
            this.status = id.isEmpty() ? "Pet put away"
                    : name(id) + " follows you now";
        }
    }

    private void renderStage(class_332 context, String selected) {
        int x = this.stageX();
        int y = this.contentY();
        int w = 236;
        int h = CapeEquipScreen.stageBottom() - y;
        VeloDraw.fillRounded(context, x, y, w, h, 8, 0xFF100D0D);
        VeloDraw.strokeRounded(context, x, y, w, h, 8, 0x10FFFFFF);
        if (selected.isEmpty()) {
            String line = "No pet";
            String hint = "Pick one on the right";
            MenuKit.icon(context, "paw", x + w / 2 - 12,
                    y + h / 2 - 30, 24, 0xFF8E8384);
            MenuKit.text(context, this.field_22793, MenuKit.uiBold(line),
                    x + (w - this.field_22793.method_27525(
                            MenuKit.uiBold(line))) / 2, y + h / 2 + 2,
                    0xFFB3A8A9);
            MenuKit.text(context, this.field_22793, MenuKit.ui(hint),
                    x + (w - this.field_22793.method_27525(
                            MenuKit.ui(hint))) / 2, y + h / 2 + 14,
                    0xFF8E8384);
            return;
        }
        // The preview leaves 20 px horizontal and 40 px vertical margin, e.g. w = 236 and h = 300
        // give size 216; it is raised 8 px to clear the name drawn near the bottom.
        int size = Math.min(w - 20, h - 40);
        // When PetPreviews.draw returns false, the static thumbnail is drawn at the same spot
        // instead.
        if (!PetPreviews.draw(context, selected,
                x + (w - size) / 2, y + (h - size) / 2 - 8, size)) {
            MenuKit.texture(context, thumb(selected),
                    x + (w - size) / 2, y + (h - size) / 2 - 8, size, 256);
        }
        String label = name(selected);
        MenuKit.text(context, this.field_22793, MenuKit.uiBold(label),
                x + (w - this.field_22793.method_27525(
                        MenuKit.uiBold(label))) / 2, y + h - 22, 0xFFEDE6E6);
    }

    private void renderGrid(class_332 context, int px, int pw, int gy,
            int mouseX, int mouseY) {
        List<String> ids = new ArrayList<>();
        // The first tile stands for "no pet".
        ids.add("");
        ids.addAll(PetsModule.PETS.keySet());
        // With pw = 300, (300 + 8) / 72 gives 4 columns, which use 4 * 64 + 3 * 8 = 280 px; narrow
        // panels still get one column.
        int columns = Math.max(1, (pw + TILE_GAP) / (TILE + TILE_GAP));
        // Ceiling division: 9 ids in 4 columns give 3 rows.
        int rows = (ids.size() + columns - 1) / columns;
        // Total grid height minus the visible height: 3 rows of 86 px in a 200 px area give a
        // limit of 58.
        int maxScroll = Math.max(0,
                rows * (TILE + TILE_GAP + 14) - (this.contentBottom() - gy));
        // Wheel scrolling is unbounded, and the grid can also shrink, so the offset is clamped
        // here before use.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll));
        // The rectangle passed is the visible grid area, and the call after the loop closes this
        // pairing.
        context.method_44379(px, gy, px + pw, this.contentBottom());
        for (int i = 0; i < ids.size(); i++) {
            int tx = px + (i % columns) * (TILE + TILE_GAP);
            int ty = gy + (i / columns) * (TILE + TILE_GAP + 14)
                    - (int) this.scroll;
            // Only tiles lying wholly above or below the area are skipped; partly visible ones are
            // still drawn.
            if (ty + TILE + 14 < gy || ty > this.contentBottom()) continue;
            this.drawTile(context, ids.get(i), tx, ty, mouseX, mouseY, gy);
        }
        context.method_44380();
    }

    private void drawTile(class_332 context, String id, int x, int y,
            int mouseX, int mouseY, int clipTop) {
        // The hover area includes the 14 px label strip, and mouseY >= clipTop keeps tiles
        // scrolled above the grid from reacting.
        boolean hovered = mouseX >= x && mouseX < x + TILE
                && mouseY >= y && mouseY < y + TILE + 14 && mouseY >= clipTop;
        if (hovered) this.hoveredId = id;
        boolean active = id.equals(this.selected);
        boolean worn = id.equals(PetsModule.pet());
        int accent = MenuKit.accent();
        VeloDraw.fillRounded(context, x, y, TILE, TILE, 8,
                active ? VeloUi.withAlpha(accent, 0x40)
                        : (hovered ? 0xFF1E1E26 : 0xFF15151B));
        if (id.isEmpty()) {
            MenuKit.icon(context, "close", x + TILE / 2 - 9,
                    y + TILE / 2 - 9, 18, 0xFF8E8384);
        } else {
            MenuKit.texture(context, thumb(id), x + 2, y + 2,
                    TILE - 4, 256);
        }
        VeloDraw.strokeRounded(context, x, y, TILE, TILE, 8,
                active ? VeloUi.withAlpha(accent, 0xC0) : 0x17FFFFFF);
        if (worn) {
            VeloDraw.fillCircle(context, x + 8.0F, y + 8.0F, 3.0F, 0xFF3DDC97);
        }
        // Unowned pets get a dimming overlay and a price badge; a price of 0 or a missing item
        // shows "Store", and 1500 is formatted as "1,500".
        if (!id.isEmpty() && !PetsModule.owns(id)) {
            VeloDraw.fillRounded(context, x, y, TILE, TILE, 8, 0x8C0B0B10);
            int price = PetStore.item(id).map(PetStore::price).orElse(0);
            String cost = price > 0
                    ? VeloUi.trim(String.format(Locale.ROOT, "%,d", price), TILE)
                    : "Store";
            // The badge is the text width plus 8 px padding, centred on the tile.
            int cw = this.field_22793.method_1727(cost) + 8;
            VeloDraw.fillRounded(context, x + (TILE - cw) / 2,
                    y + TILE - 14, cw, 11, 4, 0xE0101016);
            context.method_25303(this.field_22793, cost,
                    x + (TILE - cw) / 2 + 4, y + TILE - 12, 0xFFF4C542);
        }
        String label = MenuKit.fit(this.field_22793,
                MenuKit.ui(name(id)), TILE).getString();
        context.method_25303(this.field_22793, label,
                x + (TILE - this.field_22793.method_1727(label)) / 2,
                y + TILE + 3, 0xFFE8E8F0);
        // The clickable area is clipped at the grid top: a tile at y = gy - 30 gets top = gy and
        // height 78 - 30 = 48, never below 0.
        int top = Math.max(y, clipTop);
        this.hits.add(new Hit(x, top, TILE,
                Math.max(0, y + TILE + 14 - top), () -> this.pick(id)));
    }

    private void button(class_332 context, int x, int y, int w, String label,
            int mouseX, int mouseY, Runnable action) {
        // Fixed 18 px height; the hit is registered with the same rectangle that is drawn.
        boolean hovered = mouseX >= x && mouseX < x + w
                && mouseY >= y && mouseY < y + 18;
        VeloDraw.fillRounded(context, x, y, w, 18, 6,
                hovered ? 0x1AFFFFFF : 0x0DFFFFFF);
        VeloDraw.strokeRounded(context, x, y, w, 18, 6,
                hovered ? 0x38FFFFFF : 0x17FFFFFF);
        MenuKit.text(context, this.field_22793, MenuKit.ui(label),
                x + (w - this.field_22793.method_27525(MenuKit.ui(label))) / 2,
                y + 5, hovered ? 0xFFEDE6E6 : 0xFFB3A8A9);
        this.hits.add(new Hit(x, y, w, 18, action));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Loadout clicks take priority, then the slot tabs, then the recorded tile hits, and
        // finally the default handling.
        if (CapeEquipScreen.loadoutClick(click.comp_4798(), click.comp_4799(),
                click.method_74245(), this.contentX(), this.contentY(),
                this.contentBottom())) {
            return true;
        }
        int slot = CapeEquipScreen.slotAt((int) click.comp_4798(),
                (int) click.comp_4799(), this.contentX(), this.contentY());
        if (slot >= 0) {
            this.selectHeaderTab(slot);
            return true;
        }
        // The first hit containing the point wins; iterating a copy keeps the loop stable if an
        // action changes hits.
        for (Hit hit : List.copyOf(this.hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
            double horizontal, double vertical) {
        // Only the grid side scrolls, by 24 px per wheel step, and upward wheel input lowers the
        // offset; the limits are applied in renderGrid.
        if (mouseX >= this.panelX()) {
            this.scroll -= vertical * 24.0;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }
}
