/*
 * Shows a grid of module cards in a scrollable region, rebuilt whenever the tab, the search text
 * or the layout changes. layoutContent recreates the search box and then calls layoutCards, which
 * computes the column count from the width and adds one card per module that shown() lets through.
 * shown() filters the registry by the addons flag, the header tab and the lowercase query.
 * Scrolling moves the region and lays the grid out again with the stored column count and card
 * width. Clicking a card opens its settings screen, which returns here.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloModuleCard;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.ModuleConfigScreen;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.plus.PlusAccess;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * The Velo menu the open-menu key shows: every module as a card (switch on the right, settings on
 * a click), filtered by category tab and a search box. The addons view lists the addons' modules.
 */
@Environment(EnvType.CLIENT)
public final class ModMenuScreen extends VeloWindow implements MenuPage {
    /** Header tabs of the main view; index 0 shows every category. */
    private static final String[] TABS = {"All", "HUD", "PvP", "QoL", "Rendering", "Performance", "Servers", "Cosmetics"};
    /**
     * Matches TABS by index; the empty row at index 0 means no category filter, and "Servers"
     * covers two categories.
     */
    private static final ModuleCategory[][] TAB_CATEGORIES = {
            {}, {ModuleCategory.HUD}, {ModuleCategory.PVP}, {ModuleCategory.QOL}, {ModuleCategory.RENDERING},
            {ModuleCategory.PERFORMANCE}, {ModuleCategory.SERVER_TOOLS, ModuleCategory.DEBUG}, {ModuleCategory.COSMETICS}
    };
    private static final int GAP = 8;
    private static final int MIN_CARD_W = 200;

    /**
     * Fixed for the screen's life; addon modules show only when it is true, and the rest only when
     * it is false.
     */
    private final boolean addons;
    private int tab;
    private String query = "";
    private class_342 search;
    private VeloScrollRegion region;
    private final List<VeloModuleCard> cards = new ArrayList<>();
    /**
     * Stored with cardW so a scroll can lay the grid out again without working them out anew.
     */
    private int columns = 1;
    private int cardW;

    private ModMenuScreen(boolean addons) {
        super(class_2561.method_43470(addons ? "Addons" : "Modules"), 760, 520);
        this.addons = addons;
    }

    /** The main view (false) or the addons' modules (true). */
    public static class_437 forView(boolean addons) {
        // Each call makes a new screen, so tab and query start from scratch.
        return new ModMenuScreen(addons);
    }

    /** The Addons entry shows only when addon modules are registered and Velo+ allows addons. */
    public static boolean addonsAvailable() {
        // Both conditions must hold: a permitted addon module that is not registered still hides
        // the entry.
        return PlusAccess.addonsAllowed()
                && ModuleRegistry.all().stream().anyMatch(m -> m.category() == ModuleCategory.ADDONS);
    }

    @Override
    public String railId() {
        return addons ? "addons" : "modules";
    }

    @Override
    protected String[] headerTabs() {
        // The addons view has no tabs, so tab stays 0 there.
        return addons ? new String[0] : TABS;
    }

    @Override
    protected int headerTab() {
        return tab;
    }

    @Override
    protected void selectHeaderTab(int index) {
        // Changing tabs rebuilds the whole content, search box included.
        tab = index;
        layoutContent();
    }

    /** The modules this view lists, in registration order. */
    List<Module> shown() {
        List<Module> out = new ArrayList<>();
        // The query is lowercased with the root locale and stripped, so "  HUD " matches "hud".
        String q = query.toLowerCase(Locale.ROOT).strip();
        for (Module module : ModuleRegistry.all()) {
            boolean addon = module.category() == ModuleCategory.ADDONS;
            if (addon != addons) continue;
            // Filters by category only on the main view and when a tab other than "All" is picked.
            if (!addons && tab > 0 && !List.of(TAB_CATEGORIES[tab]).contains(module.category())) continue;
            // A module stays if its name or description contains the query; an empty query keeps
            // everything.
            if (!q.isEmpty() && !module.displayName().toLowerCase(Locale.ROOT).contains(q)
                    && !module.description().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(module);
        }
        return out;
    }

    @Override
    protected void layoutContent() {
        // The typed text survives the rebuild.
        if (search != null) query = search.method_1882();
        // Everything is rebuilt from here, so the query is read first.
        method_37067();
        cards.clear();
        search = new class_342(field_22793, contentX(), contentY(), Math.min(260, contentWidth()), 16,
                class_2561.method_43470("Search"));
        search.method_47404(VeloUi.placeholder("Search modules..."));
        search.method_1852(query);
        search.method_1863(text -> {
            // Only a real change rebuilds the cards, and the search box itself is left alone while
            // typing.
            if (!text.equals(query)) {
                query = text;
                layoutCards();
            }
        });
        method_37063(search);
        layoutCards();
    }

    /** The cards of the modules shown, in a grid that fills the content width. */
    private void layoutCards() {
        // Old cards are removed from the screen's listeners before new ones take their place.
        for (VeloModuleCard card : cards) method_37066(card);
        cards.clear();
        int top = contentY() + 24;
        region = new VeloScrollRegion(contentX(), top, contentWidth(), contentBottom() - top);
        int room = region.viewportWidth();
        // Example: a 632-pixel room gives (632 + 8) / 208 = 3 columns and cards (632 - 16) / 3 =
        // 205 wide; anything narrower than 200 still gets one column.
        columns = Math.max(1, (room + GAP) / (MIN_CARD_W + GAP));
        cardW = (room - GAP * (columns - 1)) / columns;
        int order = 0;
        for (Module module : shown()) {
            // order counts cards in list order; a click on the card body opens that module's
            // settings.
            VeloModuleCard card = new VeloModuleCard(cardW, module, MenuKit.accent(), order++,
                    () -> false, () -> { }, () -> openSettings(module));
            method_25429(card);
            cards.add(card);
            region.addRow(card);
        }
        region.layoutGrid(columns, cardW, VeloModuleCard.HEIGHT, GAP);
    }

    private void openSettings(Module module) {
        // The callback reopens this same screen, so tab and query are kept.
        ModuleConfigScreen config = new ModuleConfigScreen(module, () -> field_22787.method_1507(this));
        config.returnTo(this);
        field_22787.method_1507(config);
    }

    @Override
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // No region exists until the first layout.
        if (region == null) return;
        // When nothing is listed, a message takes the place of the grid and its scrollbar.
        if (shown().isEmpty()) {
            String empty = addons ? "No addon modules are installed." : "No modules match.";
            context.method_25303(field_22793, empty, contentX(), contentY() + 30, VeloUi.muted());
            return;
        }
        region.renderRows(context, mouseX, mouseY, delta);
        region.renderScrollbarGrid(context, columns, VeloModuleCard.HEIGHT, GAP);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // After a scroll that moved the region, the grid is laid out again so the cards follow the
        // new offset.
        if (region != null && region.scroll(mouseX, mouseY, vertical)) {
            region.layoutGrid(columns, cardW, VeloModuleCard.HEIGHT, GAP);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }
}
