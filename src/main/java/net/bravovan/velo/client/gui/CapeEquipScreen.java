/*
 * Runs the cosmetics locker window: a preview stage with a loadout strip on the left, a column of
 * cosmetic kinds, and a scrolling tile grid for cloaks, wings, auras or bodywear. Three tab flags
 * pick which kind is shown, and layoutContent rebuilds every widget from them after each click, so
 * handlers change state and then call layoutContent instead of editing widgets in place. The
 * static layout helpers measure from a frame that frame() records, so each layout and render pass
 * calls it before using them. Picking an item sets a preview in that kind's manager; tab switches
 * and closing the window clear those previews again.
 */
package net.bravovan.velo.client.gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.cosmetics.CapeUpload;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.gui.store.AuraDetailScreen;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.store.WearDetailScreen;
import net.bravovan.velo.client.gui.store.WingDetailScreen;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloCapeTile;
import net.bravovan.velo.client.gui.widget.VeloColorSwatches;
import net.bravovan.velo.client.gui.widget.VeloContextMenu;
import net.bravovan.velo.client.gui.widget.VeloCosmeticTile;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloToggle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.namestyle.NameStyle;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.skins.SkinLibrary;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * The Locker. A live preview of the local player on the left, a column of
 * cosmetic kinds next to it, and a grid of the selected kind on the right.
 * Clicking a tile previews it on you (and wears it if you own it).
 * Right-click a tile for quick actions. The Wings tab adds a settings panel
 * under the grid, and the Bodywear tab a dye row and position sliders.
 */
@Environment(EnvType.CLIENT)
public final class CapeEquipScreen extends VeloWindow implements MenuPage {

    /**
     * Rail identifier for this page; it is "skins" although the page opens on cloaks and holds
     * several kinds.
     */
    @Override public String railId() { return "skins"; }
    /**
     * Status line shown as a pill at the top of the stage; an empty string hides the pill.
     */
    private class_2561 status = class_2561.method_43470("");
    /**
     * Cloak picked in the grid; null means the next layout falls back to the equipped cloak.
     */
    private String selectedId;
    /**
     * At most one of the three tab flags is set at a time, and when none is set the Cloaks grid is
     * shown.
     */
    private boolean wingsTab;
    /**
     * Wings picked in the grid: null means re-read the equipped pair on the next layout, and an
     * empty string stands for the None tile.
     */
    private String selectedWings;
    private boolean aurasTab;
    /**
     * Same convention as selectedWings: null reloads from the equipped aura, and an empty string
     * is None.
     */
    private String selectedAura;
    private boolean wearTab;
    /**
     * Bodywear slot whose tiles are listed; it must name an entry of WearManager.SLOTS.
     */
    private String wearSlot = "head";
    /**
     * Item picked in the current slot: null reloads the slot's equipped item, and an empty string
     * is None.
     */
    private String selectedWear;

    /**
     * Builds a 940 by 580 window that returns to parent; tab flags stay false, so Cloaks shows
     * unless open() sets one.
     */
    public CapeEquipScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        returnTo(parent);
        // Closing drops every preview so the player model outside the Locker shows only what is
        // really equipped.
        onClosed(() -> { CapeManager.clearPreviewOverride(); WingsManager.clearPreview(); AuraManager.clearPreview(); WearManager.clearPreview(); });
    }

    /**
     * The Locker's left-column tabs. Mods add their own at the end of the list
     * through {@link #registerTab}.
     */
    public static String[] LOCKER_TABS = {"Skin", "Cloaks", "Wings", "Auras", "Name", "Emotes", "Kill FX", "Wear"};
    /** How many of {@link #LOCKER_TABS} the core builds itself; tabs past this are mod-added. */
    public static final int BUILT_IN_TABS = 8;

    /** A Locker tab a mod added: what it shows in the column and where its click goes. */
    @Environment(EnvType.CLIENT)
    public record ExtraTab(String tab, String slotLabel, String icon,
                           Supplier<String> value,
                           Function<class_437, class_437> open) {}
    /**
     * Entry i of this list is tab number BUILT_IN_TABS + i, in the order registerTab was called.
     */
    private static final List<ExtraTab> EXTRA_TABS = new ArrayList<>();

    /**
     * These indexes follow from BUILT_IN_TABS: with 8 built-in tabs they are 5, 6 and 7, matching
     * their names' positions in LOCKER_TABS.
     */
    public static final int EMOTES_TAB = BUILT_IN_TABS - 3;   // "Emotes"
    public static final int KILLFX_TAB = BUILT_IN_TABS - 2;   // "Kill FX"
    public static final int WEAR_TAB = BUILT_IN_TABS - 1;     // "Wear"

    /** Adds a Locker tab a mod provides; returns its index. */
    public static int registerTab(ExtraTab tab) {
        // The tab list is rebuilt as a copy one entry longer, so the first mod tab gets index 8,
        // the next 9, and so on.
        EXTRA_TABS.add(tab);
        String[] tabs = Arrays.copyOf(LOCKER_TABS, LOCKER_TABS.length + 1);
        tabs[tabs.length - 1] = tab.tab();
        LOCKER_TABS = tabs;
        return LOCKER_TABS.length - 1;
    }

    /**
     * Opens the Locker on a given tab; tabs that have a screen of their own
     * (skin, name style, emotes, kill effects, mod tabs) open that screen.
     */
    public static class_437 open(class_437 parent, int tab) {
        // A mod tab index is valid only while it lies inside EXTRA_TABS; with one mod tab, index 9
        // fails this check and falls through to a plain Locker on Cloaks.
        if (tab >= BUILT_IN_TABS && tab - BUILT_IN_TABS < EXTRA_TABS.size()) {
            return EXTRA_TABS.get(tab - BUILT_IN_TABS).open().apply(parent);
        }
        // Skin, name style, emotes and kill effects each have their own screen, and only Cloaks,
        // Wings, Auras and Wear stay inside this screen.
        if (tab == 0) return new VeloSkinsScreen(parent);
        if (tab == 4) return new NameStyleScreen(parent);
        if (tab == EMOTES_TAB) return new EmoteLockerScreen(parent);
        if (tab == KILLFX_TAB) return new KillFxLockerScreen(parent);
        // Any other index leaves all three flags false, so the Locker opens on Cloaks.
        CapeEquipScreen locker = new CapeEquipScreen(parent);
        locker.wingsTab = tab == 2;
        locker.aurasTab = tab == 3;
        locker.wearTab = tab == WEAR_TAB;
        return locker;
    }

    /**
     * Returning no header tabs hides the window's own tab row, because the kind column below takes
     * its place.
     */
    @Override protected String[] headerTabs() { return new String[0]; }
    /**
     * Maps the flags back to a kind-column index, checking wear, then auras, then wings, and
     * otherwise reporting 1 for Cloaks.
     */
    @Override protected int headerTab() { return wearTab ? WEAR_TAB : aurasTab ? 3 : wingsTab ? 2 : 1; }
    @Override protected void selectHeaderTab(int index) {
        // Tabs with a screen of their own replace this screen, built with returnScreen() so that
        // their back action skips the Locker and goes to its parent.
        if (index == 0 || index == 4 || index == EMOTES_TAB || index == KILLFX_TAB || index >= BUILT_IN_TABS) {
            field_22787.method_1507(open(returnScreen(), index));
            return;
        }
        // Switching within the Locker only sets the flags, so the index decides which of the wear,
        // auras and wings layouts runs next.
        wingsTab = index == 2;
        aurasTab = index == 3;
        wearTab = index == WEAR_TAB;
        // Previews of kinds no longer shown are cleared so a tried-on item does not linger on the
        // model while another tab is open.
        if (!wearTab) WearManager.clearPreview();
        if (!wingsTab) WingsManager.clearPreview();
        if (!aurasTab) AuraManager.clearPreview();
        layoutContent();
    }
    /** Tour steps count tabs from Cloaks, so index 0 opens the Cloaks tab. */
    public void showTabForTour(int index) {
        // Adds one to the tour's index: tour step 0 becomes tab 1 (Cloaks), and step 1 becomes tab
        // 2 (Wings).
        selectHeaderTab(index + 1);
    }

    /**
     * Bounds of the Get more button, written while drawing and read by headerClick; before the
     * first draw both are 0, so no click can hit the button.
     */
    private int getMoreX, getMoreW;

    @Override
    protected void renderHeaderExtras(class_332 context, int mouseX, int mouseY) {
        class_2561 label = MenuKit.ui("Get more");
        // The width is 22 for the icon and its left padding, plus the label's text width, plus 8
        // of right padding; the button is then right-aligned to the header.
        getMoreW = 22 + field_22793.method_27525(label) + 8;
        getMoreX = headerRight() - getMoreW;
        int y = windowY + 6;
        // The same 18-pixel-high box is tested for hover here and for clicks in headerClick.
        boolean hovered = MenuKit.inside(mouseX, mouseY, getMoreX, y, getMoreW, 18);
        VeloDraw.fillRounded(context, getMoreX, y, getMoreW, 18, 6,
                hovered ? 0x1AFFFFFF : 0x0DFFFFFF);
        VeloDraw.strokeRounded(context, getMoreX, y, getMoreW, 18, 6,
                hovered ? 0x38FFFFFF : 0x17FFFFFF);
        MenuKit.icon(context, "store",
                getMoreX + 8, y + 4, 10, hovered ? 0xFFEDE6E6 : 0xFFB3A8A9);
        MenuKit.text(context, field_22793, label, getMoreX + 22, y + 5,
                hovered ? 0xFFEDE6E6 : 0xFFB3A8A9);
    }

    @Override
    protected boolean headerClick(int mouseX, int mouseY) {
        int y = windowY + 6;
        // Hit-tests the rectangle cached by the last header render and opens the store with this
        // screen as its parent.
        if (MenuKit.inside(mouseX, mouseY, getMoreX, y, getMoreW, 18)) {
            field_22787.method_1507(new StoreScreen(this));
            return true;
        }
        return false;
    }

    /**
     * Kept as a no-op so each grid layout can call it at the same point.
     */
    private void addTabs(int x) {
        // The Locker draws its own kind column, and headerTabs() is empty, so
        // there is no tab row to add here.
    }

    // ── Layout ─────────────────────────────────────────────────────────
    private static final int TILE_WIDTH = 86, TILE_ICON_HEIGHT = 112, TILE_TOTAL_HEIGHT = 132, TILE_GAP = 8;
    /** Height of a tile in the wings, auras and bodywear grids. */
    private static final int TILE_H = 72;

    /** Height of the wing settings panel under the grid. */
    private static final int SETTINGS_H = 88;

    /**
     * A recolourable pair needs 112 pixels to hold a Colour slider under the three rows of
     * settings; every other case uses the 88-pixel panel.
     */
    private int settingsHeight() {
        return selectedWings != null
                && WingRigs.recolorable(selectedWings)
                ? 112 : SETTINGS_H;
    }

    /**
     * Grid state shared by the layout, scroll and overlay-render code; scrolling re-lays out the
     * grid with these same columns and tile sizes.
     */
    private VeloScrollRegion scrollRegion;
    private int gridColumns = 1;
    private int regionTileW = TILE_WIDTH, regionTileH = TILE_TOTAL_HEIGHT;
    /**
     * Right-click menus keyed by tile object and built lazily, so a menu reads ownership and equip
     * state only when it is opened; layoutContent clears the map on every rebuild.
     */
    private final Map<Object, Supplier<List<VeloContextMenu.Entry>>> menus =
            new HashMap<>();

    private void startTileRegion(int x, int y, int w, int h, int columns, int tileW) {
        // The region is at least one tile tall even when the settings panel leaves less room than
        // that.
        scrollRegion = new VeloScrollRegion(x, y, w, Math.max(TILE_H, h));
        gridColumns = columns; regionTileW = tileW; regionTileH = TILE_H;
    }
    /**
     * Each tile is registered with the screen as well as with the scroll region, so it receives
     * input and also scrolls with the grid.
     */
    private void addTile(class_339 tile) { method_25429(tile); scrollRegion.addRow(tile); }
    /**
     * Positions every row in a grid using the columns and tile size saved by startTileRegion.
     */
    private void finishTileRegion() { scrollRegion.layoutGrid(gridColumns, regionTileW, regionTileH, TILE_GAP); }

    /** Shared gutters. The showcase stage owns its left side, the kind column sits
     *  next to it, then the catalog grid takes the rest. */
    public static final int SHOWCASE_WIDTH = 236;
    /**
     * Records the frame before asking for a position, since the static helpers read whatever frame
     * was set last.
     */
    private int showcaseX() {
        frame(contentX(), contentY(), contentWidth(), contentBottom());
        return stageX();
    }
    private int gridX() {
        frame(contentX(), contentY(), contentWidth(), contentBottom());
        return rightX();
    }

    /**
     * Draws the kind column highlighted on the current tab, then the loadout strip under the
     * stage.
     */
    private void renderSlots(class_332 context, int mouseX, int mouseY) {
        drawSlots(context, field_22793, contentX(), contentY(), headerTab(), mouseX, mouseY);
        drawLoadouts(context, field_22793, contentX(), contentY(), contentBottom(), mouseX, mouseY);
    }

    public static final int SLOTS_W = 150;
    static final int SLOT_H = 38;

    /**
     * The frame values are static, so every Locker and each caller of the static helpers share one
     * frame; the defaults apply only until frame() is first called.
     */
    private static int frameW = 600, frameBottom = 400;

    static final int KIND_COLS = 5;

    static final int KIND_H = 22, KIND_GAP = 5, KINDS_W = 132, KIND_ROW = 24;

    static final int CATALOG_PAD = 10;

    /** Loadout panel under the stage, and the height of one loadout chip. */
    static final int LOADOUT_PANEL_H = 66, LOADOUT_H = 16;

    private static int frameX, frameY;
    /** Records the content frame that the static layout helpers measure from. */
    public static void frame(int contentX, int contentY, int contentWidth, int contentBottom) {
        frameX = contentX; frameY = contentY; frameW = contentWidth; frameBottom = contentBottom;
    }

    /**
     * With a frame at x 0 and 600 wide: kindsX is 0+236+10 = 246, catalogX is 246+132+10 = 388,
     * rightX is 398, and rightW is 600-10-398 = 192.
     */
    public static int stageX() { return frameX; }
    /**
     * The stage stops 74 pixels above the frame bottom, leaving room for the 66-pixel loadout
     * panel and an 8-pixel gap.
     */
    public static int stageBottom() { return frameBottom - LOADOUT_PANEL_H - 8; }
    public static int kindsX() { return frameX + SHOWCASE_WIDTH + CATALOG_PAD; }
    public static int catalogX() { return kindsX() + KINDS_W + CATALOG_PAD; }
    public static int rightX() { return catalogX() + CATALOG_PAD; }
    public static int rightW() { return frameX + frameW - CATALOG_PAD - rightX(); }

    // ── Slot chips ──────────────────────────────────────────────────────
    // Base + the mods' additions.

    public static int rightTop() { return frameY + CATALOG_PAD; }

    /**
     * Counts built-in and mod tabs together, since registerTab appends to LOCKER_TABS.
     */
    private static int kindCount() { return LOCKER_TABS.length; }

    /**
     * Returns x, y, width and height for row i: each row is 24 tall on a 26-pixel pitch and is
     * inset 6 pixels, so row 3 starts at frameY+84 and is 120 wide.
     */
    private static int[] kindBox(int i) {
        return new int[]{kindsX() + 6, frameY + 6 + i * (KIND_ROW + 2), KINDS_W - 12, KIND_ROW};
    }

    public static void drawSlots(class_332 context, class_327 font,
                                 int x, int y, int activeTab, int mouseX, int mouseY) {
        // Clearing this here means the armor toggle answers clicks only if drawArmorToggle ran
        // after the latest kind-column draw.
        armorShown = false;
        // The rows are drawn inside VeloWindow.unshifted, so the positions from kindBox are used
        // as they are.
        VeloWindow.unshifted(context, () -> drawSlotsInPlace(context, font, activeTab, mouseX, mouseY));
    }

    /** Label, current value and icon for each kind row. */
    private static String[][] kindRows() {
        // Each value falls back to "None" when nothing is equipped, and the kind column uses that
        // exact string to dim the row.
        String cape = CapeManager.equipped().map(CapeDefinition::name).orElse("None");
        String wingsId = WingsManager.equippedId();
        // If the equipped id has no catalog entry, the raw id is shown instead of a name.
        String wings = wingsId == null ? "None"
                : WingsManager.type(wingsId).map(WingsManager.WingType::name).orElse(wingsId);
        String auraId = AuraManager.equippedId();
        String aura = auraId == null ? "None"
                : AuraManager.type(auraId).map(AuraManager.AuraType::name).orElse(auraId);
        // The name of the skin you wear, falling back to your username.
        String skin = SkinLibrary.equippedName();
        // A skin library entry with no name shows the username instead.
        if (skin == null || skin.isEmpty()) skin = MenuInfo.username();
        NameStyle nameStyle = NameStyles.own();
        String name = NameStyles.ownEnabled()
                ? nameStyle.effect().label
                : "None";
        int onWheel = 0;
        // Counts filled emote slots among the first eight; an empty wheel reads "None".
        for (int i = 0; i < 8; i++) {
            if (EmoteCatalog.slot(i) != null) onWheel++;
        }
        String emotes = onWheel == 0 ? "None" : onWheel + " on your wheel";
        String killFx = KillFxManager.name(KillFxManager.equippedId());
        int wornCount = 0;
        for (String s : WearManager.SLOTS) {
            if (WearManager.equipped(s) != null) wornCount++;
        }
        // Picks singular or plural, for example "1 item" or "3 items".
        String wear = wornCount == 0 ? "None" : wornCount + (wornCount == 1 ? " item" : " items");
        // The built-in rows; mods append theirs below.
        String[][] rows = {
                {"Skin", skin == null || skin.isEmpty() ? "Your skin" : skin, "skins"},
                {"Cloaks", cape, "capes"},
                {"Wings", wings, "wings"},
                {"Auras", aura, "bolt"},
                {"Name style", name, "theme_editor"},
                {"Emotes", emotes, "emotes"},
                {"Kill effect", killFx, "skull"},
                {"Bodywear", wear, "hat"}};
        // Mod rows follow the built-in ones in registration order, so row index i still equals tab
        // index i.
        if (!EXTRA_TABS.isEmpty()) {
            String[][] all = Arrays.copyOf(rows, rows.length + EXTRA_TABS.size());
            for (int i = 0; i < EXTRA_TABS.size(); i++) {
                ExtraTab extra = EXTRA_TABS.get(i);
                String label = extra.slotLabel();
                // Keeps the first character and lowercases the rest, so "MY TAB" becomes "My tab";
                // an empty label is left empty to avoid charAt failing.
                label = label.isEmpty() ? label
                        : label.charAt(0) + label.substring(1).toLowerCase(Locale.ROOT);
                // The current value comes from the mod's supplier, called on every draw of the
                // column.
                all[rows.length + i] = new String[]{label, extra.value().get(), extra.icon()};
            }
            rows = all;
        }
        return rows;
    }

    private static void drawSlotsInPlace(class_332 context, class_327 font,
                                         int activeTab, int mouseX, int mouseY) {
        String[][] rows = kindRows();
        String tip = null;
        // Both panels run the full frame height: the kind column at kindsX and the catalog panel
        // from catalogX to the frame's right edge.
        int panelH = frameBottom - frameY;
        VeloDraw.fillRounded(context, kindsX(), frameY, KINDS_W, panelH, 10, VeloStyle.glassOr(0xFF141011, 0x14FFFFFF));
        VeloDraw.strokeRounded(context, kindsX(), frameY, KINDS_W, panelH, 10, 0x18FFFFFF);
        VeloDraw.fillRounded(context, catalogX(), frameY, frameX + frameW - catalogX(), panelH, 10, VeloStyle.glassOr(0xFF141011, 0x10FFFFFF));
        VeloDraw.strokeRounded(context, catalogX(), frameY, frameX + frameW - catalogX(), panelH, 10, 0x18FFFFFF);
        // Stops at whichever is shorter, rows or tab names, so a row without a tab name is never
        // drawn.
        for (int i = 0; i < rows.length && i < kindCount(); i++) {
            int[] r = kindBox(i);
            boolean active = activeTab == i;
            boolean hovered = MenuKit.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            if (active) {
                VeloDraw.fillRounded(context, r[0], r[1], r[2], r[3], 7, 0xF0FFFFFF);
            } else if (hovered) {
                VeloDraw.fillRounded(context, r[0], r[1], r[2], r[3], 7, 0x16FFFFFF);
            }
            // "None" is compared as a plain string, so an item whose own name is "None" would also
            // be dimmed.
            boolean none = rows[i][1].equals("None");
            // Ink priority is active first, then hover, then dim for "None", then the normal
            // colour.
            int ink = active ? 0xFF1A0A10 : hovered ? 0xFFEDE6E6 : none ? 0xFF8E8384 : 0xFFC8C2C3;
            MenuKit.icon(context, rows[i][2], r[0] + 8, r[1] + 6, 12, ink);
            MenuKit.text(context, font, MenuKit.fit(font, MenuKit.uiBold(rows[i][0]), r[2] - 30), r[0] + 26, r[1] + 8, ink);
            // Only the hovered row's value is kept, for the tooltip drawn after the loop so it
            // sits above every row.
            if (hovered) tip = rows[i][1];
        }
        if (tip != null) {
            class_2561 t = MenuKit.ui(tip);
            int tw = MenuKit.width(font, t) + 12;
            // The tooltip x is clamped so its right edge stays at or left of the grid's right
            // edge.
            int tx = Math.min(mouseX + 8, rightX() + rightW() - tw);
            int ty = mouseY + 12;
            VeloDraw.fillRounded(context, tx, ty, tw, 16, 4, VeloStyle.glassOr(0xF0141011, 0xF0141418));
            VeloDraw.strokeRounded(context, tx, ty, tw, 16, 4, 0x22FFFFFF);
            MenuKit.text(context, font, t, tx + 6, ty + 4, 0xFFEDE6E6);
        }
    }

    /** Fill the strip row by row; a look that will not fit is left out. */
    private static List<int[]> loadoutChips(class_327 font) {
        // Each chip is {x, y, width, height, loadout index}; the extra pass after the last loadout
        // adds the "+ Save current" chip with index -1.
        List<Loadouts.Loadout> looks = Loadouts.all();
        List<int[]> out = new ArrayList<>();
        // The strip spans the stage width minus 8 pixels on each side, 220 pixels in total, and no
        // chip can be wider than that.
        int left = stageX() + 8, right = stageX() + SHOWCASE_WIDTH - 8;
        // The first row starts 34 pixels below the stage bottom, leaving room for the panel's
        // "Loadouts" heading.
        int x = left, y = stageBottom() + 8 + 26;
        int maxY = frameBottom - 4;
        for (int i = 0; i <= looks.size(); i++) {
            String label = i < looks.size() ? looks.get(i).name() : "+ Save current";
            int w = Math.min(right - left, MenuKit.width(font, MenuKit.uiBold(label)) + 14);
            // A chip that would pass the right edge starts a new row 20 pixels lower, since chips
            // are 16 tall with a gap of 4.
            if (x + w > right) { x = left; y += LOADOUT_H + 4; }
            // Once a row would pass the frame bottom, the loop stops, so this chip and every later
            // one, including "+ Save current", are dropped.
            if (y + LOADOUT_H > maxY) break;
            out.add(new int[]{x, y, w, LOADOUT_H, i < looks.size() ? i : -1});
            x += w + 4;
        }
        return out;
    }

    /** Bottom right of the stage: the toggle that shows or hides armor on the preview. */
    private static int[] armorBox(class_327 font) {
        // Width is the label text plus 30 pixels, leaving room for the switch; the box is
        // right-aligned 8 pixels in from the stage edge, 67 pixels above the stage bottom.
        int w = MenuKit.width(font, MenuKit.uiBold("Armor")) + 30;
        return new int[]{stageX() + SHOWCASE_WIDTH - 8 - w, stageBottom() - 67, w, 18};
    }

    /**
     * Set by drawArmorToggle and cleared by drawSlots, so a screen that draws the column but not
     * the toggle never has it answer clicks.
     */
    private static boolean armorShown;

    public static void drawArmorToggle(class_332 context, class_327 font, int mouseX, int mouseY) {
        armorShown = true;
        int[] r = armorBox(font);
        // The switch shows "on" when armor is visible, the inverse of the preview widget's
        // hideArmor flag.
        boolean on = !EntityPreviewWidget.hideArmor;
        boolean hovered = MenuKit.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
        VeloDraw.fillRounded(context, r[0], r[1], r[2], r[3], 9,
                hovered ? VeloStyle.glassOr(0xFF241D1E, 0x24FFFFFF) : VeloStyle.glassOr(0xFF1A1516, 0x14FFFFFF));
        MenuKit.text(context, font, MenuKit.uiBold("Armor"), r[0] + 8, r[1] + 5,
                on ? 0xFFEDE6E6 : 0xFF8E8384);
        VeloToggle.drawSwitch(context, r[0] + r[2] - 20, r[1] + 5, 14f, 8f,
                on ? 1f : 0f, hovered ? 1f : 0f);
    }

    /**
     * Static callers pass no font, so the box is measured with the client's font, as it was when
     * drawn.
     */
    private static boolean armorToggleClick(double mouseX, double mouseY) {
        if (!armorShown) return false;
        int[] r = armorBox(class_310.method_1551().field_1772);
        if (MenuKit.inside((int) mouseX, (int) mouseY, r[0], r[1], r[2], r[3])) {
            // Flips a static flag on the preview widget, so the change reaches every preview
            // widget and not only this screen's.
            EntityPreviewWidget.hideArmor = !EntityPreviewWidget.hideArmor;
            VeloUiSounds.toggle(!EntityPreviewWidget.hideArmor);
            return true;
        }
        return false;
    }

    /**
     * Draws the loadout panel and its chips; the x, y and bottom arguments go unread because
     * everything is measured from the static frame.
     */
    public static void drawLoadouts(class_332 context, class_327 font, int x, int y, int bottom, int mouseX, int mouseY) {
        List<Loadouts.Loadout> looks = Loadouts.all();
        int px = stageX(), py = stageBottom() + 8;
        VeloDraw.fillRounded(context, px, py, SHOWCASE_WIDTH, frameBottom - py, 8, VeloStyle.glassOr(0xFF100D0D, 0x12FFFFFF));
        VeloDraw.strokeRounded(context, px, py, SHOWCASE_WIDTH, frameBottom - py, 8, 0x10FFFFFF);
        MenuKit.text(context, font, MenuKit.uiBold("Loadouts"), px + 10, py + 9, 0xFFEDE6E6);
        for (int[] c : loadoutChips(font)) {
            boolean hovered = MenuKit.inside(mouseX, mouseY, c[0], c[1], c[2], c[3]);
            // A chip shows as worn when its loadout reports isWorn, so a worn chip keeps its
            // accent border even while hovered.
            boolean worn = c[4] >= 0 && looks.get(c[4]).isWorn();
            String label = c[4] >= 0 ? looks.get(c[4]).name() : "+ Save current";
            VeloDraw.fillRounded(context, c[0], c[1], c[2], c[3], 8,
                    worn ? VeloStyle.glassOr(0xFF2A2324, 0x30FFFFFF)
                            : hovered ? VeloStyle.glassOr(0xFF1E1819, 0x1CFFFFFF) : 0);
            VeloDraw.strokeRounded(context, c[0], c[1], c[2], c[3], 8,
                    worn ? VeloUi.withAlpha(MenuKit.accent(), 0x90)
                            : hovered ? 0x30FFFFFF : 0x1CFFFFFF);
            MenuKit.text(context, font, MenuKit.fit(font, MenuKit.uiBold(label), c[2] - 12),
                    c[0] + 7, c[1] + 4, worn || hovered ? 0xFFEDE6E6 : 0xFFB3A8A9);
        }
    }

    static String loadoutMessage = "";

    /** Wear on left click, refresh on right, delete on middle: three verbs, three buttons. */
    public static boolean loadoutClick(double mouseX, double mouseY, int button, int x, int y, int bottom) {
        // The armor toggle is checked first because it sits on the stage just above the loadout
        // strip.
        if (armorToggleClick(mouseX, mouseY)) return true;
        List<Loadouts.Loadout> looks = Loadouts.all();
        for (int[] c : loadoutChips(class_310.method_1551().field_1772)) {
            if (!MenuKit.inside((int) mouseX, (int) mouseY, c[0], c[1], c[2], c[3])) continue;
            // The "+ Save current" chip saves on any button, and the message quotes the name that
            // saveCurrent returns.
            if (c[4] < 0) {
                loadoutMessage = "Saved \"" + Loadouts.saveCurrent() + "\"";
            } else {
                Loadouts.Loadout look = looks.get(c[4]);
                if (button == 1) {
                    Loadouts.update(look.name());
                    loadoutMessage = "Updated \"" + look.name() + "\"";
                } else if (button == 2) {
                    Loadouts.delete(look.name());
                    loadoutMessage = "Deleted \"" + look.name() + "\"";
                } else {
                    // wear returns the names it could not put on; an empty list means the whole
                    // loadout applied.
                    List<String> missing = Loadouts.wear(look);
                    loadoutMessage = missing.isEmpty() ? "Wearing \"" + look.name() + "\""
                            : "Couldn't put on: " + String.join(", ", missing);
                }
            }
            // Only the first chip under the cursor acts, and the click is consumed even after a
            // delete.
            return true;
        }
        return false;
    }

    /** Which kind row a click landed on, or -1. */
    public static int slotAt(int mouseX, int mouseY, int x, int y) {
        // Scans every row, mod tabs included; a hit also calls VeloWindow.noteSlotClick before
        // returning the row index.
        for (int i = 0; i < kindCount(); i++) {
            int[] r = kindBox(i);
            if (MenuKit.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                VeloWindow.noteSlotClick();
                return i;
            }
        }
        return -1;
    }

    private void renderStage(class_332 context) {
        // The stage runs from the content top down to stageBottom, so its height shrinks when the
        // loadout panel grows.
        int x = showcaseX(), y = contentY(), h = stageBottom() - y;
        // The stage panel the preview stands on.
        VeloDraw.fillRounded(context, x, y, SHOWCASE_WIDTH, h, 8, VeloStyle.glassOr(0xFF100D0D, 0x12FFFFFF));
        VeloDraw.strokeRounded(context, x, y, SHOWCASE_WIDTH, h, 8, 0x10FFFFFF);
        // The glow band sits 46 pixels above the stage bottom and spans 157 pixels starting 39 in,
        // across the middle of the 236-pixel stage.
        int fy = y + h - 46;
        // A soft accent glow under the model, unless the glass style is on.
        if (!VeloStyle.glass()) {
            VeloDraw.fillRoundedGradient(context, x + 39, fy, 157, 18, 9, 0,
                    VeloUi.withAlpha(MenuKit.accent(), 0x18));
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // The frame is refreshed before drawing because the static helpers, and other screens
        // calling them, may have left a different frame.
        frame(contentX(), contentY(), contentWidth(), contentBottom());
        renderStage(context);
        renderSlots(context, mouseX, mouseY);
        drawArmorToggle(context, field_22793, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A context menu that is already open takes the click first, so clicks on its entries
        // never reach the tiles behind it.
        if (VeloContextMenu.click(this, click.comp_4798(), click.comp_4799())) return true;
        // Button 1 over a tile that has a menu opens that menu; the tiles come from a snapshot of
        // the scroll region's rows.
        if (click.method_74245() == 1 && scrollRegion != null) {
            for (class_339 row : scrollRegion.rowsSnapshot()) {
                Supplier<List<VeloContextMenu.Entry>> menu = menus.get(row);
                if (menu != null && row.method_25405(click.comp_4798(), click.comp_4799())) {
                    VeloContextMenu.open(this, click.comp_4798(), click.comp_4799(), menu.get());
                    return true;
                }
            }
        }
        // The loadout strip, with the armor toggle, is tried before the kind column and the
        // widgets.
        if (loadoutClick(click.comp_4798(), click.comp_4799(), click.method_74245(), contentX(), contentY(), contentBottom())) {
            // A preview in hand would overwrite what was just put on.
            selectedId = null;
            selectedWings = null;
            selectedAura = null;
            // Shows the message loadoutClick just set in the stage pill, then rebuilds so tiles
            // reflect the new equip state.
            status = class_2561.method_43470(loadoutMessage);
            layoutContent();
            return true;
        }
        int slot = slotAt((int) click.comp_4798(), (int) click.comp_4799(), contentX(), contentY());
        if (slot >= 0) {
            // Clicking the active row does nothing further but still consumes the click.
            if (slot != headerTab()) {
                selectHeaderTab(slot);
                // restartPageIn runs only after a tab change, and only for tabs that stay inside
                // the Locker, since selectHeaderTab has already left for the others.
                restartPageIn();
            }
            return true;
        }
        return super.method_25402(click, doubled);
    }

    /** Bodywear. A chip per slot, then that slot's tiles. */
    private void layoutWear() {
        // Reads the equipped item once per layout, and the button and tile callbacks below capture
        // this value.
        String equipped = WearManager.equipped(wearSlot);
        // On a fresh slot, the selection starts on whatever is worn there, or on the None tile if
        // the slot is empty.
        if (selectedWear == null) selectedWear = equipped == null ? "" : equipped;
        // The model wears what's picked before you commit.
        WearManager.setPreview(wearSlot, selectedWear.isEmpty() ? null : selectedWear);
        // The preview fills the stage less a 6-pixel inset and zooms to 1.35, so the picked item
        // shows on the model.
        EntityPreviewWidget preview = new EntityPreviewWidget(showcaseX() + 6, contentY() + 6,
                SHOWCASE_WIDTH - 12, stageBottom() - contentY() - 12).noStage().zoom(1.35f);
        method_37063(preview);

        // With None picked, "equipped" means the slot is empty; otherwise the picked id must match
        // the worn one.
        boolean isEquipped = selectedWear.isEmpty() ? equipped == null : selectedWear.equals(equipped);
        boolean owned = selectedWear.isEmpty() || WearManager.owns(selectedWear);
        Optional<WearManager.WearType> selectedType = WearManager.type(selectedWear);
        // The button label has five cases: empty pick with nothing worn, taking off, wearing, and
        // sending an unowned item to the store.
        VeloButton equip = new VeloButton(showcaseX() + 8, stageBottom() - 28,
                SHOWCASE_WIDTH - 16, 20,
                class_2561.method_43470(selectedWear.isEmpty()
                        ? (equipped == null ? "Nothing here" : "Take it off")
                        : isEquipped ? "Take it off"
                        : owned ? "Wear it" : "Get in the Store"),
                b -> {
                    // An unowned item never gets equipped; the button opens its store page, and
                    // does nothing if the id has no catalog type.
                    if (!owned) {
                        // A locked item's button opens its store page.
                        selectedType.ifPresent(t -> field_22787.method_1507(new WearDetailScreen(this, t)));
                        return;
                    }
                    // Equips a new owned pick; otherwise, whether None is picked or the pick is
                    // already worn, it empties the slot and resets the pick to None.
                    if (!selectedWear.isEmpty() && !isEquipped) {
                        WearManager.equip(wearSlot, selectedWear);
                        status = class_2561.method_43470("Wearing "
                                + selectedType.map(WearManager.WearType::name).orElse(selectedWear));
                    } else {
                        WearManager.equip(wearSlot, null);
                        selectedWear = "";
                        status = class_2561.method_43470("Taken off");
                    }
                    layoutContent();
                });
        // The button is highlighted only when the pick would change what is worn.
        if (!isEquipped && !selectedWear.isEmpty()) equip.primary();

        int gridX = rightX(), rw = rightW();
        addTabs(gridX);
        int y = rightTop() + 20;
        // The slot chips get the full row width and wrap when they run out.
        int chipX = gridX;
        // Label i is shown for WearManager.SLOTS entry i, so the two lists must stay in the same
        // order.
        String[] labels = {"Head", "Ears", "Face", "Masks", "Neck", "Wrist", "Feet", "Back"};
        for (int i = 0; i < labels.length; i++) {
            String slot = WearManager.SLOTS.get(i);
            class_2561 label = class_2561.method_43470(labels[i]);
            int w = field_22793.method_27525(label) + 12;
            // A chip wraps only when it is not already first in its row, so a label wider than the
            // grid still gets placed.
            if (chipX > gridX && chipX + w > gridX + rw) { chipX = gridX; y += 20; }
            VeloButton chip = new VeloButton(chipX, y, w, 16, label, b -> {
                wearSlot = slot;
                // Resetting the pick to null makes the next layout load what is worn in the newly
                // chosen slot.
                selectedWear = null;
                layoutContent();
            });
            if (slot.equals(wearSlot)) chip.primary();
            method_37063(chip);
            chipX += w + 4;
        }
        // The grid starts 24 pixels below the last chip row, however many rows the chips wrapped
        // onto.
        y += 24;

        // Columns are at least 128 wide including the gap, with a minimum of three: rw 392 gives
        // 400/128 = 3 columns, each (392-16)/3 = 125 wide.
        int columns = Math.max(3, (rw + TILE_GAP) / 128);
        int tileW = (rw - (columns - 1) * TILE_GAP) / columns;
        List<String[]> tiles = new ArrayList<>();
        tiles.add(new String[]{"", "None"});
        List<WearManager.WearType> items = new ArrayList<>();
        for (WearManager.WearType t : WearManager.all()) {
            // Lists items for this slot that are owned or for sale; unowned items not in the store
            // are hidden.
            if (t.slot().equals(wearSlot) && (WearManager.owns(t.id()) || t.inStore())) items.add(t);
        }
        // Sorting on "not owned" puts owned items first, since false sorts before true, then
        // orders each group by name.
        items.sort(Comparator.comparing((WearManager.WearType t) -> !WearManager.owns(t.id()))
                .thenComparing(WearManager.WearType::name));
        for (WearManager.WearType t : items) tiles.add(new String[]{t.id(), t.name()});

        // A picked item that's yours to tint earns a dye row under the grid.
        boolean tintable = !selectedWear.isEmpty() && owned
                && selectedType.map(WearManager.WearType::tintable).orElse(false);

        // Some slots take a height offset, and some of those a depth offset too.
        boolean height = !selectedWear.isEmpty() && owned && WearManager.adjustable(wearSlot);
        boolean depth = height && WearManager.depthAdjustable(wearSlot);
        // The settings area takes room from the bottom: the swatch height plus 8 when tinting, and
        // 26 more for the slider row.
        int settingsTop = contentBottom()
                - (tintable ? 8 + VeloColorSwatches.heightFor(rw) : 0)
                - (height ? 26 : 0);
        // The grid stops 10 pixels above the settings area.
        startTileRegion(gridX, y, rw, settingsTop - 10 - y, columns, tileW);
        for (String[] t : tiles) {
            final String id = t[0];
            // The None tile always counts as owned, so clicking it empties the slot.
            boolean tileOwned = id.isEmpty() || WearManager.owns(id);
            VeloCosmeticTile tile = new VeloCosmeticTile(0, 0, tileW, TILE_H,
                    VeloCosmeticTile.Kind.WEAR, id, t[1],
                    id.equals(selectedWear), id.equals(equipped == null ? "" : equipped), tileOwned,
                    () -> {
                        // Any tile click becomes the pick, so the preview shows it after the
                        // rebuild even when it is locked.
                        selectedWear = id;
                        // A locked item is only previewed: the model tries it, you don't own it.
                        if (tileOwned) {
                            // Owned picks are equipped at once, and None unequips the slot.
                            WearManager.equip(wearSlot, id.isEmpty() ? null : id);
                            status = class_2561.method_43470(id.isEmpty() ? "Taken off" : "Wearing " + t[1]);
                        }
                        layoutContent();
                    });
            addTile(tile);
            // Captures the slot at build time so the menu entry equips into the slot this tile
            // belongs to, even if wearSlot changes first.
            String slotNow = wearSlot;
            menus.put(tile, () -> {
                List<VeloContextMenu.Entry> items2 = new ArrayList<>();
                // Checks against the equipped value read during this layout, not at the moment the
                // menu opens.
                boolean on = id.equals(equipped == null ? "" : equipped);
                if (id.isEmpty()) return items2;
                if (tileOwned) {
                    items2.add(new VeloContextMenu.Entry(on ? "Take it off" : "Wear it", false, () -> {
                        // The entry toggles: it takes the item off if it is worn and wears it
                        // otherwise, and keeps the pick in step.
                        WearManager.equip(slotNow, on ? null : id);
                        selectedWear = on ? "" : id;
                        layoutContent();
                    }));
                } else {
                    // Unowned items link to their store page.
                    WearManager.type(id).ifPresent(type -> items2.add(new VeloContextMenu.Entry(
                            "Get it in the Store", false,
                            () -> field_22787.method_1507(new WearDetailScreen(this, type)))));
                }
                return items2;
            });
        }
        finishTileRegion();
        // The swatches read and write the colour of the item picked at build time.
        if (tintable) {
            final String id = selectedWear;
            method_37063(new VeloColorSwatches(gridX, settingsTop + 4, rw,
                    () -> WearManager.color(id),
                    c -> WearManager.setColor(id, c)));
        }

        // One slider, or a pair: lift (Y) and set-forward (Z).
        if (height) {
            if (depth) {
                // With two sliders, each gets half the width less the gap: rw 392 gives 192 for
                // height and 192 for distance.
                int half = (rw - TILE_GAP) / 2;
                method_37063(heightSlider(gridX, contentBottom() - 20, half, selectedWear));
                method_37063(depthSlider(gridX + half + TILE_GAP, contentBottom() - 20,
                        rw - half - TILE_GAP, selectedWear));
            } else {
                method_37063(heightSlider(gridX, contentBottom() - 20, rw, selectedWear));
            }
        }
    }

    /**
     * DISTANCE: moves a worn item nearer to or further from the body, in
     * quarter-pixel steps. Centre is as-made.
     */
    public static VeloSlider depthSlider(int x, int y, int width, String id) {
        // 8 quarter-pixel steps each way.
        int max = 8;
        // The stored depth is an integer count of quarter pixels, and the slider works in pixels
        // from -2 to 2; dragging to 0.6 stores round(2.4) = 2 and snaps back to "+0.5 px".
        return new VeloSlider(x, y, width, 20, "Distance",
                -max / 4.0, max / 4.0,
                () -> WearManager.depth(id) / 4.0,
                v -> WearManager.setDepth(id, (int) Math.round(v * 4)),
                v -> Math.round(v * 4) / 4.0,
                v -> v == 0 ? "As made" : (v > 0 ? "+" : "") + v + " px");
    }

    /** HEIGHT: lifts or lowers a worn item in quarter-pixel steps. Centre is as-made. */
    public static VeloSlider heightSlider(int x, int y, int width, String id) {
        // Same range and quarter-pixel snapping as depthSlider, with up as positive on the slider.
        int max = 8;
        // The sign is flipped both ways: a slider value of +1 px stores -4, and a stored -4 reads
        // back as +1.
        return new VeloSlider(x, y, width, 20, "Height",
                // The stored offset counts the other way (up is negative).
                -max / 4.0, max / 4.0,
                () -> -WearManager.offset(id) / 4.0,
                v -> WearManager.setOffset(id, (int) -Math.round(v * 4)),
                v -> Math.round(v * 4) / 4.0,
                v -> v == 0 ? "As made" : (v > 0 ? "+" : "") + v + " px");
    }

    /** Auras. Preview is free; equip is gated by ownership. */
    private void layoutAuras() {
        // Reads the equipped aura once per layout, and the button, tiles and menus compare against
        // this value.
        String equipped = AuraManager.equippedId();
        // A null pick starts on the equipped aura, or on None when no aura is equipped.
        if (selectedAura == null) selectedAura = equipped == null ? "" : equipped;
        // Preview the picked aura without changing the saved one.
        AuraManager.setPreview(selectedAura.isEmpty() ? null : selectedAura);
        EntityPreviewWidget preview = new EntityPreviewWidget(showcaseX() + 6, contentY() + 6,
                SHOWCASE_WIDTH - 12, stageBottom() - contentY() - 12).noStage().zoom(1.35f);
        method_37063(preview);

        // With None picked this counts as equipped when no aura is on; otherwise the ids must
        // match.
        boolean isEquipped = selectedAura.isEmpty() ? equipped == null : selectedAura.equals(equipped);
        boolean owned = selectedAura.isEmpty() || AuraManager.owns(selectedAura);
        // The label has five cases: no aura, taking off the current one, unequip, equip, or a
        // store trip when it is not owned.
        VeloButton equip = new VeloButton(showcaseX() + 8, stageBottom() - 28,
                SHOWCASE_WIDTH - 16, 20,
                class_2561.method_43470(selectedAura.isEmpty() ? (equipped == null ? "No aura" : "Take aura off")
                        : isEquipped ? "Unequip" : owned ? "Equip" : "Get in the Store"),
                b -> {
                    // Previewable yours or not; the button knows which errand it sends you on.
                    var type = AuraManager.type(selectedAura);
                    // An unowned aura opens its store page and is never equipped; a pick with no
                    // catalog type does nothing.
                    if (!owned) {
                        type.ifPresent(t -> field_22787.method_1507(new AuraDetailScreen(this, t)));
                        return;
                    }
                    // Equips a new owned pick; a None pick or an already-equipped pick turns the
                    // aura off and resets the pick to None.
                    if (!selectedAura.isEmpty() && !isEquipped) {
                        AuraManager.equip(selectedAura);
                        status = class_2561.method_43470("Equipped "
                                + type.map(AuraManager.AuraType::name).orElse(selectedAura));
                    } else {
                        AuraManager.equip(null);
                        selectedAura = "";
                        status = class_2561.method_43470("Aura off");
                    }
                    layoutContent();
                });
        // The button is highlighted only when the pick differs from what is equipped.
        if (!isEquipped && !selectedAura.isEmpty()) equip.primary();

        int gridX = rightX(), rw = rightW();
        addTabs(gridX);
        int y = rightTop() + 20;
        // The column count follows the wear grid's rule, but here the tile width also gives up 6
        // more pixels of the row: rw 392 gives (392-6-16)/3 = 123.
        int columns = Math.max(3, (rw + TILE_GAP) / 128);
        int tileW = (rw - 6 - (columns - 1) * TILE_GAP) / columns;
        List<String[]> tiles = new ArrayList<>();
        tiles.add(new String[]{"", "None"});
        // Tiles appear in catalog order, hiding unowned auras that are not in the store.
        for (AuraManager.AuraType t : AuraManager.catalog())
            if (AuraManager.owns(t.id()) || t.inStore()) tiles.add(new String[]{t.id(), t.name()});
        // The aura grid runs to the content bottom, since this tab has no settings panel.
        startTileRegion(gridX, y, rw, contentBottom() - y, columns, tileW);
        for (int i = 0; i < tiles.size(); i++) {
            final String id = tiles.get(i)[0];
            // The None tile counts as owned so that clicking it turns the aura off.
            boolean tileOwned = id.isEmpty() || AuraManager.owns(id);
            String auraName = tiles.get(i)[1];
            VeloCosmeticTile tile = new VeloCosmeticTile(0, 0, tileW, TILE_H,
                    VeloCosmeticTile.Kind.AURA, id, auraName,
                    id.equals(selectedAura), id.equals(equipped == null ? "" : equipped), tileOwned,
                    () -> { selectedAura = id; // locked auras preview on you
                            // Only owned auras get equipped; previewing one you don't own stays free.
                            if (tileOwned) {
                                // Only owned tiles equip on click; None equips null, which turns
                                // the aura off.
                                AuraManager.equip(id.isEmpty() ? null : id);
                                status = class_2561.method_43470(id.isEmpty() ? "Aura off" : "Equipped " + auraName);
                            }
                            layoutContent(); });
            addTile(tile);
            menus.put(tile, () -> {
                List<VeloContextMenu.Entry> items = new ArrayList<>();
                // The None tile has no menu entries.
                if (id.isEmpty()) return items;
                var type = AuraManager.type(id);
                boolean on = id.equals(equipped == null ? "" : equipped);
                if (tileOwned) {
                    // Toggles the aura on or off and keeps the pick in step with the result.
                    items.add(new VeloContextMenu.Entry(on ? "Take it off" : "Equip", false, () -> {
                        AuraManager.equip(on ? null : id);
                        selectedAura = on ? "" : id;
                        layoutContent();
                    }));
                    // Owned auras also get a Customize entry that opens the same detail screen the
                    // store entry uses.
                    type.ifPresent(t -> items.add(new VeloContextMenu.Entry(
                            "Customize (size, speed, colour)", false,
                            () -> field_22787.method_1507(new AuraDetailScreen(this, t)))));
                } else {
                    // Unowned auras link to their store page.
                    type.ifPresent(t -> items.add(new VeloContextMenu.Entry("Get it in the Store", false,
                            () -> field_22787.method_1507(new AuraDetailScreen(this, t)))));
                }
                return items;
            });
        }
        finishTileRegion();
    }

    /** Wings: the tile grid plus a settings panel for the picked pair. */
    private void layoutWings() {
        // Reads the equipped pair once per layout, and all callbacks below capture this value.
        String equipped = WingsManager.equippedId();
        // A null pick starts on the equipped pair, or on None when no wings are worn.
        if (selectedWings == null) selectedWings = equipped == null ? "" : equipped;
        // Same rule as cloaks: the model shows what you picked, even before you own it.
        WingsManager.setPreview(selectedWings.isEmpty() ? null : selectedWings);
        EntityPreviewWidget preview = new EntityPreviewWidget(showcaseX() + 6, contentY() + 6,
                SHOWCASE_WIDTH - 12, stageBottom() - contentY() - 12).noStage().zoom(1.35f);
        method_37063(preview);

        // Same equip test as the other kinds: None matches an empty slot, and any other pick must
        // equal the equipped id.
        boolean isEquipped = selectedWings.isEmpty() ? equipped == null : selectedWings.equals(equipped);
        boolean owned = selectedWings.isEmpty() || WingsManager.owns(selectedWings);
        // Five label cases, mirroring the aura button: none, take off, unequip, equip, or store.
        VeloButton equip = new VeloButton(showcaseX() + 8, stageBottom() - 28,
                SHOWCASE_WIDTH - 16, 20,
                class_2561.method_43470(selectedWings.isEmpty() ? (equipped == null ? "No wings" : "Take wings off")
                        : isEquipped ? "Unequip" : owned ? "Equip" : "Get in the Store"),
                b -> {
                    // Previewable yours or not; the button knows which errand it sends you on.
                    if (!owned) {
                        // An unowned pick opens its store page; it is looked up by id and skipped
                        // if the catalog has no entry.
                        WingsManager.type(selectedWings)
                                .ifPresent(t -> field_22787.method_1507(new WingDetailScreen(this, t)));
                        return;
                    }
                    // Equips a new owned pick; otherwise it takes the wings off and resets the
                    // pick to None.
                    if (!selectedWings.isEmpty() && !isEquipped) {
                        WingsManager.equip(selectedWings);
                        status = class_2561.method_43470("Equipped "
                                + WingsManager.type(selectedWings).map(WingsManager.WingType::name).orElse(selectedWings));
                    } else {
                        WingsManager.equip(null);
                        selectedWings = "";
                        status = class_2561.method_43470("Wings off");
                    }
                    layoutContent();
                });
        // Highlighted only when the press would equip something new.
        if (!isEquipped && !selectedWings.isEmpty()) equip.primary();

        int gridX = rightX(), rw = rightW();
        addTabs(gridX);
        int y = rightTop() + 20;
        int columns = Math.max(3, (rw + TILE_GAP) / 128);
        // Same sizing as the aura grid: at least three columns, with 6 pixels held back from the
        // row.
        int tileW = (rw - 6 - (columns - 1) * TILE_GAP) / columns;
        List<String[]> tiles = new ArrayList<>();
        tiles.add(new String[]{"", "None"});
        // Owned pairs first, then the ones in the store you don't own yet.
        List<WingsManager.WingType> wings = WingsManager.catalog();
        // Two passes over the catalog keep catalog order inside each group: owned pairs first,
        // then unowned pairs that are for sale.
        for (WingsManager.WingType t : wings) if (WingsManager.owns(t.id()))
            tiles.add(new String[]{t.id(), t.name()});
        for (WingsManager.WingType t : wings) if (t.inStore() && !WingsManager.owns(t.id()))
            tiles.add(new String[]{t.id(), t.name()});
        // The settings panel height depends on whether the picked pair is recolourable.
        int settingsTop = contentBottom() - settingsHeight();
        startTileRegion(gridX, y, rw, settingsTop - 10 - y, columns, tileW);
        for (int i = 0; i < tiles.size(); i++) {
            final String id = tiles.get(i)[0];
            // The None tile counts as owned so a click takes the wings off.
            boolean tileOwned = id.isEmpty() || WingsManager.owns(id);
            String wingName = tiles.get(i)[1];
            VeloCosmeticTile tile = new VeloCosmeticTile(0, 0, tileW, TILE_H,
                    VeloCosmeticTile.Kind.WINGS, id, wingName,
                    id.equals(selectedWings), id.equals(equipped == null ? "" : equipped), tileOwned,
                    () -> { selectedWings = id;
                            // Locked wings preview on you without being equipped.
                            if (tileOwned) {
                                // Owned tiles equip at once; a locked pair stays a preview only.
                                WingsManager.equip(id.isEmpty() ? null : id);
                                status = class_2561.method_43470(id.isEmpty() ? "Wings off" : "Equipped " + wingName);
                            }
                            layoutContent(); });
            addTile(tile);
            menus.put(tile, () -> {
                List<VeloContextMenu.Entry> items = new ArrayList<>();
                // The None tile opens with no menu entries.
                if (id.isEmpty()) return items;
                // Compares against the pair equipped when this layout was built.
                boolean on = id.equals(equipped == null ? "" : equipped);
                if (tileOwned) {
                    // Toggles the pair on or off and moves the pick to match.
                    items.add(new VeloContextMenu.Entry(on ? "Take them off" : "Equip", false, () -> {
                        WingsManager.equip(on ? null : id);
                        selectedWings = on ? "" : id;
                        layoutContent();
                    }));
                } else {
                    // Unowned wings link to their store page.
                    WingsManager.type(id).ifPresent(t -> items.add(new VeloContextMenu.Entry(
                            "Get them in the Store", false,
                            () -> field_22787.method_1507(new WingDetailScreen(this, t)))));
                }
                return items;
            });
        }
        finishTileRegion();
        // Six sliders in two columns under the grid: size, height, distance from
        // back, spread, flap speed, flap strength. Each row's index picks the
        // setting field it edits.
        y = settingsTop + 16;
        // Two slider columns split the width with a 12-pixel gap: rw 392 gives (392-12)/2 = 190
        // each.
        int half = (rw - 12) / 2;
        // Each row holds label, minimum, maximum, setting field index and value formatter; Height
        // and Distance show the value times 16 as pixels, so 0.5 reads "+8 px".
        List<Object[]> sr = List.of(
                new Object[]{"Size", 0.4, 2.0, 0, (DoubleFunction<String>) f -> Math.round(f * 100) + "%"},
                new Object[]{"Height", -0.5, 0.5, 1, (DoubleFunction<String>) f -> String.format(Locale.ROOT, "%+d px", Math.round(f * 16))},
                new Object[]{"Distance from back", -0.2, 0.5, 2, (DoubleFunction<String>) f -> String.format(Locale.ROOT, "%+d px", Math.round(f * 16))},
                new Object[]{"Spread", -30.0, 60.0, 3, (DoubleFunction<String>) f -> Math.round(f) + "°"},
                new Object[]{"Flap speed", 0.25, 3.0, 4, (DoubleFunction<String>) f -> Math.round(f * 100) + "%"},
                new Object[]{"Flap strength", 0.0, 2.0, 5, (DoubleFunction<String>) f -> Math.round(f * 100) + "%"});
        // Slider i goes in column i % 2 and row i / 2, so the six sliders fill three rows at 0, 24
        // and 48 pixels below the panel heading.
        for (int i = 0; i < sr.size(); i++) {
            var row = sr.get(i);
            // The field index is captured on its own so each slider's getter and setter edit only
            // their own setting.
            int field = (int) row[3];
            var fmt = (DoubleFunction<String>) row[4];
            // Values snap to hundredths before being stored, for example 1.234 becomes 1.23.
            method_37063(new VeloSlider(gridX + (i % 2) * (half + 12), y + (i / 2) * 24,
                    half, 20, (String) row[0], (double) row[1], (double) row[2],
                    () -> wingSetting(field), v -> setWingSetting(field, (float) v),
                    v -> Math.round(v * 100) / 100.0,
                    fmt));
        }

        // Recolourable wings get a colour row: your own colours, a hue, white or rainbow.
        if (WingRigs.recolorable(selectedWings)) {
            // Pairs with their own tint can go down to 0 ("Own"); others start at 1, the first
            // hue.
            boolean own = WingRigs.ownTint(selectedWings) >= 0;
            method_37063(new VeloSlider(gridX, y + 72, rw, 20, "Colour",
                    own ? 0.0 : 1.0, 362.0, // 0 = your colours; 361 = white; 362 = rainbow
                    () -> {
                        // A stored code of 0 or less shows as 0 when the pair has its own colours,
                        // and as 361 (white) otherwise.
                        int code = WingsManager.settings(selectedWings).color();
                        return code <= 0 ? (own ? 0.0 : 361.0) : code;
                    },
                    v -> WingsManager.setSettings(selectedWings,
                            WingsManager.settings(selectedWings).withColor((int) Math.round(v))),
                    v -> Math.round(v),
                    v -> v >= 362 ? "Rainbow" : v >= 361 ? "White"
                            : v < 0.5 ? "Own" : Math.round(v - 1) + "°"));
        }

        // Everything back to the defaults.
        class_2561 reset = class_2561.method_43470("Reset");
        // The button is as wide as its text plus 20 and right-aligned on the panel heading row.
        int resetW = field_22793.method_27525(reset) + 20;
        method_37063(new VeloButton(gridX + rw - resetW, settingsTop - 2, resetW, 14, reset,
                b -> {
                    // Replaces every setting of the picked pair with the defaults, colour
                    // included, then rebuilds so the sliders show them.
                    WingsManager.setSettings(selectedWings, WingsManager.Settings.DEFAULT);
                    layoutContent();
                }));
    }

    /**
     * The switch follows the field indexes in the slider table; index 5 and any index above it
     * read flap strength.
     */
    private double wingSetting(int field) {
        var s = WingsManager.settings(selectedWings);
        return switch (field) {
            case 0 -> s.scale();
            // Height is stored with the opposite sign, so it is negated for the slider;
            // setWingSetting negates it back.
            case 1 -> -s.offsetY();
            case 2 -> s.offsetZ();
            case 3 -> s.spread();
            case 4 -> s.flapSpeed();
            default -> s.flapStrength();
        };
    }

    private void setWingSetting(int field, float v) {
        // With no pair picked, or None picked, slider moves change nothing.
        if (selectedWings == null || selectedWings.isEmpty()) return;
        var s = WingsManager.settings(selectedWings);
        // Rebuilds the whole settings record, replacing only the chosen field and keeping the
        // colour as it was.
        WingsManager.setSettings(selectedWings, new WingsManager.Settings(
                field == 0 ? v : s.scale(),
                field == 1 ? -v : s.offsetY(),
                field == 2 ? v : s.offsetZ(),
                field == 3 ? v : s.spread(),
                field == 4 ? v : s.flapSpeed(),
                field == 5 ? v : s.flapStrength(),
                s.color()));
    }

    @Override
    protected void layoutContent() {
        // Every rebuild starts by refreshing the frame, dropping old menus and widgets, and
        // forgetting the scroll region, so each layout below starts empty.
        frame(contentX(), contentY(), contentWidth(), contentBottom());
        menus.clear();
        method_37067();
        scrollRegion = null;
        // Cloak preview overrides are dropped before any non-cloak layout, so a cloak tried on
        // earlier does not stay on the model.
        if (aurasTab) { CapeManager.clearPreviewOverride(); layoutAuras(); return; }
        if (wearTab) { CapeManager.clearPreviewOverride(); layoutWear(); return; }
        if (wingsTab) { CapeManager.clearPreviewOverride(); layoutWings(); return; }
        // The cloak path runs when no tab flag is set; the library is loaded before selectedId is
        // checked against it.
        CapeManager.loadLibrary();
        String equippedId = CapeManager.equipped().map(CapeDefinition::id).orElse(null);
        // A pick that is no longer in the library, for example after a delete, falls back to the
        // equipped cloak.
        if (selectedId == null || !CapeManager.library().containsKey(selectedId)) selectedId = equippedId;
        CapeDefinition selected = selectedId == null ? null : CapeManager.library().get(selectedId);

        // Preview the selected cape on you when it isn't the one you wear.
        if (selected != null && !selected.id().equals(equippedId)) {
            CapeManager.setPreviewOverride(selected);
        } else {
            CapeManager.clearPreviewOverride();
        }

        EntityPreviewWidget preview = new EntityPreviewWidget(showcaseX() + 6, contentY() + 6,
                SHOWCASE_WIDTH - 12, stageBottom() - contentY() - 12).noStage().zoom(1.35f);
        method_37063(preview);

        // Cloak tiles pack tighter than the other kinds' tiles.
        int gridX = rightX(), rw = rightW();
        int gridTop = rightTop() + 20;
        int gridH = contentBottom() - gridTop - 14;
        // Cloak tiles are sized at 112 per column with a minimum of three: rw 392 gives 400/112 =
        // 3 columns and (392-6-16)/3 = 123-pixel tiles.
        gridColumns = Math.max(3, (rw + TILE_GAP) / 112);
        int capeTileW = (rw - 6 - (gridColumns - 1) * TILE_GAP) / gridColumns;
        // The icon is five-quarters of the tile width, so a 123-wide tile has a 153-high icon and,
        // with 16 more for its label, a 169-pixel cell.
        int capeIconH = capeTileW * 5 / 4;
        scrollRegion = new VeloScrollRegion(gridX, gridTop, rw, gridH);
        regionTileW = capeTileW;
        regionTileH = capeIconH + 16;

        addTabs(gridX);

        // Tiles follow the order in which the library yields its values.
        for (CapeDefinition definition : CapeManager.library().values()) {
            boolean equipped = definition.id().equals(equippedId);
            VeloCapeTile tile = new VeloCapeTile(0, 0, capeTileW, capeIconH, definition, equipped,
                    () -> field_22787.method_1507(new CapeEditScreen(this, definition)),
                    () -> {
                        selectedId = definition.id();
                        // Clicking the equipped cloak only selects it; any other cloak is equipped
                        // at once.
                        if (!equipped) {
                            CapeManager.equip(definition.id());
                            status = class_2561.method_43470("Equipped \"" + definition.name() + "\"");
                        }
                        layoutContent();
                    },
                    this::confirmDelete)
                    .selected(definition.id().equals(selectedId));
            method_25429(tile);
            scrollRegion.addRow(tile);
            // Each cloak's menu is built fresh when opened: take off or equip, edit name and
            // physics, and a delete entry flagged true.
            menus.put(tile, () -> List.of(
                    new VeloContextMenu.Entry(equipped ? "Take it off" : "Equip", false, () -> {
                        // Unequip or equip depending on the state captured at layout time, then
                        // select this cloak either way.
                        if (equipped) {
                            CapeManager.unequip();
                            status = class_2561.method_43470("Unequipped \"" + definition.name() + "\"");
                        } else {
                            CapeManager.equip(definition.id());
                            status = class_2561.method_43470("Equipped \"" + definition.name() + "\"");
                        }
                        selectedId = definition.id();
                        layoutContent();
                    }),
                    new VeloContextMenu.Entry("Edit name & physics", false,
                            () -> field_22787.method_1507(new CapeEditScreen(this, definition))),
                    new VeloContextMenu.Entry("Delete", true, () -> confirmDelete(definition))));
        }
        // The import tile is always added last in the grid and uses the same cell size as the
        // cloaks.
        VeloButton importTile = new VeloButton(0, 0, capeTileW, regionTileH, class_2561.method_43470("+ Your own cloak"),
                b -> pickFile());
        method_25429(importTile);
        scrollRegion.addRow(importTile);
        // Lays out the grid directly with the cloak tile sizes stored above.
        scrollRegion.layoutGrid(gridColumns, regionTileW, regionTileH, TILE_GAP);
    }

    /**
     * Deletion runs only if the user confirms; the status message is set after CapeManager.delete
     * returns.
     */
    private void confirmDelete(CapeDefinition definition) {
        field_22787.method_1507(new VeloConfirmScreen(this, "Delete cloak",
                "Delete \"" + definition.name() + "\" from your cloak library?", "Delete", () -> {
                    CapeManager.delete(definition.id());
                    status = class_2561.method_43470("Deleted \"" + definition.name() + "\"");
                }));
    }

    private void pickFile() {
        status = class_2561.method_43470("Opening file picker...");
        // The picker and image preparation run on a virtual thread, and every status or library
        // change is posted back through class_310.method_1551().execute.
        Executors.newVirtualThreadPerTaskExecutor().submit(() -> {
            try {
                // The plus flag is read once before the dialog opens and then passed to
                // CapeUpload.prepare.
                boolean plus = NameStyles.plus();
                Path file = NativeFileDialog.pickPictureFile(
                        "Upload your own cloak - a cloak texture or any picture");
                // A cancelled pick returns null and just clears the status.
                if (file == null) {
                    class_310.method_1551().execute(() -> status = class_2561.method_43470(""));
                    return;
                }
                class_310.method_1551()
                        .execute(() -> status = class_2561.method_43470("Making your cloak..."));
                String fileName = file.getFileName().toString();
                int dot = fileName.lastIndexOf('.');
                // Strips only the last extension: "my.cape.png" gives "my.cape", while ".png"
                // keeps its leading-dot name whole because the dot is at index 0.
                String name = dot > 0 ? fileName.substring(0, dot) : fileName;
                final CapeUpload.Prepared prepared;
                try {
                    // A preparation failure reports its message and stops before anything is
                    // imported.
                    prepared = CapeUpload.prepare(file, plus);
                } catch (IOException e) {
                    class_310.method_1551()
                            .execute(() -> status = class_2561.method_43470("Upload failed: " + e.getMessage()));
                    return;
                }
                class_310.method_1551().execute(() -> {
                    try {
                        // An animated result is imported from its GIF bytes; otherwise the
                        // prepared PNG file is imported and then deleted.
                        if (prepared.gif() != null) {
                            CapeManager.importAnimatedGif(name, new ByteArrayInputStream(prepared.gif()),
                                    CapePhysicsPreset.defaults());
                        } else {
                            CapeManager.importCape(name, prepared.png(), CapePhysicsPreset.defaults());
                            Files.deleteIfExists(prepared.png());
                        }
                        // Shows the message from preparation and rebuilds so the new cloak appears
                        // in the grid.
                        status = class_2561.method_43470(prepared.message());
                        layoutContent();
                    } catch (IOException e) {
                        status = class_2561.method_43470("Upload failed: " + e.getMessage());
                    }
                });
            } catch (Throwable t) {
                BravoVan.LOGGER.error("Cloak file picker failed to open", t);
                String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                class_310.method_1551().execute(() -> status =
                        class_2561.method_43470("File picker failed: " + message));
            }
        });
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling only affects the current grid; after a scroll the rows are laid out again with
        // the saved columns and tile size.
        if (scrollRegion != null && scrollRegion.scroll(mouseX, mouseY, verticalAmount)) {
            scrollRegion.layoutGrid(gridColumns, regionTileW, regionTileH, TILE_GAP);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
        if (scrollRegion != null) {
            // Grid rows are drawn in the overlay layer, above the panels drawn in the content
            // layer.
            scrollRegion.renderRows(context, mouseX, mouseY, delta);
            scrollRegion.renderScrollbarGrid(context, gridColumns, regionTileH, TILE_GAP);
        }

        int gridX = gridX();
        // Heading with an owned count, and a hint reworded per tab.
        String name = aurasTab ? "Auras" : wingsTab ? "Wings" : "Cloaks";
        // The owned count comes from owned catalog auras, the owned wings list, or the size of the
        // cloak library.
        int count = aurasTab
                ? (int) AuraManager.catalog().stream().filter(t -> AuraManager.owns(t.id())).count()
                : wingsTab ? WingsManager.owned().size() : CapeManager.library().size();
        class_2561 heading = MenuKit.display(name);
        MenuKit.text(context, field_22793, heading, gridX, rightTop() + 1, 0xFFEDE6E6);
        class_2561 countText = MenuKit.small(count + " OWNED");
        // The count sits 8 pixels after the heading, on a baseline 3 pixels lower.
        int hx = gridX + field_22793.method_27525(heading) + 8;
        MenuKit.text(context, field_22793, countText, hx, rightTop() + 4, 0xFF8E8384);
        // The wing panel heading appears only while a concrete pair is picked, at the top of the
        // settings area.
        if (wingsTab && selectedWings != null && !selectedWings.isEmpty())
            MenuKit.text(context, field_22793, MenuKit.small("HOW YOU WEAR THIS PAIR"), gridX,
                    contentBottom() - settingsHeight() + 1, 0xFF8E8384);
        String hint = (aurasTab || wingsTab || wearTab) ? "click to wear  \u00B7  right-click for more"
                : "click to wear  \u00B7  right-click: edit, delete";
        class_2561 hintText = MenuKit.ui(hint);
        int right = rightX() + rightW();
        // The hint is drawn right-aligned, and only when it fits after the count with at least 16
        // pixels to spare.
        if (hx + field_22793.method_27525(countText) + 16 + field_22793.method_27525(hintText) <= right)
            MenuKit.text(context, field_22793, hintText, right - field_22793.method_27525(hintText),
                    rightTop() + 2, 0xFF8E8384);

        // The picked cloak's name is shown on the stage, 70 pixels above its bottom and fitted to
        // 220 pixels.
        if (!aurasTab && !wingsTab) {
            CapeDefinition selected = selectedId == null ? null : CapeManager.library().get(selectedId);
            if (selected != null) {
                MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.displaySm(selected.name()), 220),
                        showcaseX() + 8, stageBottom() - 70, 0xFFEDE6E6);
            }
        }
        // Status sits in a pill at the top of the stage.
        if (!status.getString().isEmpty()) {
            // Long status text is fitted to the stage width less 20, and the pill adds 14 pixels
            // and is centred: a 100-pixel line makes a 114-pixel pill starting 61 pixels in.
            class_2561 line = MenuKit.fit(field_22793, MenuKit.ui(status.getString()), SHOWCASE_WIDTH - 20);
            int lw = field_22793.method_27525(line) + 14;
            int lx = showcaseX() + (SHOWCASE_WIDTH - lw) / 2;
            VeloDraw.fillRounded(context, lx, contentY() + 8,
                    lw, 14, 7, 0x263DDC97);
            MenuKit.text(context, field_22793, line, lx + 7, contentY() + 11, 0xFF3DDC97);
        }
    }
}
