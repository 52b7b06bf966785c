/*
 * Builds a grid of module cards filtered by the current tab, shown either in a panel at the right
 * edge or in a centred expanded panel; when expanded and a module is selected, a detail pane is
 * drawn beside the grid. method_25426 computes the panel rectangle and rebuilds the scroll list
 * and cards from shown(), and every change of tab, size or profile calls relayout to run it again.
 * Rendering records the tab and profile hit boxes that the click handler reads back, so clicks act
 * on what was last drawn. The test* methods drive the same state that clicks change.
 */
package net.bravovan.velo.client.gui.drawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.ModuleTags;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloModuleCard;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.ModuleConfigScreen;
import net.bravovan.velo.client.gui.window.ModulePreview;
import net.bravovan.velo.client.gui.window.ModuleScenes;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.profile.VeloProfileManager;

/**
 * The module drawer: a panel at the right edge over the game, or expanded into the full menu.
 * A row of category tabs filters the registered modules shown as cards (the card's switch
 * toggles its module, the card opens its settings); a module picked from a card shows its preview
 * and description. The profile menu switches the active profile. Panel or full is remembered
 * ({@link DrawerPrefs}).
 */
@Environment(EnvType.CLIENT)
public final class VeloDrawerScreen extends class_437 {

    /** Benchmarks turn the backdrop blur off. */
    public static boolean benchNoBlur;

    /**
     * The two fixed tabs always come first in tabs(); shown() lists every module under HOME and
     * only enabled ones under FEATURES.
     */
    private static final String HOME = "All";
    private static final String FEATURES = "Active";
    private static final int TAB_H = 18;
    private static final int PAD = 12;

    /**
     * Starts in whichever mode DrawerPrefs last remembered.
     */
    private boolean expanded = DrawerPrefs.startFull();
    /**
     * While false nothing is drawn at all; only testOpen changes it.
     */
    private boolean open = true;
    private boolean profileMenu;
    /** The tab shown: {@link #HOME}, {@link #FEATURES} or a category label. */
    private String tab = HOME;
    private Module selected;
    /**
     * Each entry is {x, y, w, h, index into tabs()} and is refilled every frame; a tab that
     * doesn't fit the panel width gets no entry.
     */
    private final List<int[]> tabBoxes = new ArrayList<>();
    /**
     * Each entry is {x, y, w, h, index into listProfileNames()}, refilled whenever the menu is
     * drawn.
     */
    private final List<int[]> profileBoxes = new ArrayList<>();
    /**
     * Null until the first layout; the scroll handler checks for that.
     */
    private VeloScrollRegion list;
    /**
     * columns and cardW are kept so the scroll handler can re-lay the grid with the same values.
     */
    private int columns = 1;
    private int cardW;
    private int panelX, panelY, panelW, panelH;
    /** Where the picked module's shortcut link was drawn ({x, y, w, h}), or null. */
    private int[] shortcutBox;

    public VeloDrawerScreen() {
        super(class_2561.method_43470("Velo"));
    }

    /** Opens as the full menu. */
    public class_437 full() {
        testExpanded(true);
        return this;
    }

    /** The backdrop blur radius for this drawer. */
    public int blurRadius() {
        // Returns 0 when benchNoBlur is set; otherwise GlassPrefs.blurRadius is given 12 when
        // expanded or 8 in panel mode.
        return benchNoBlur ? 0 : GlassPrefs.blurRadius(expanded ? 12 : 8);
    }

    // ---- tour hooks (the screenshot tours drive the drawer through these) ----

    public void testExpanded(boolean full) {
        // Remembering the choice makes the next drawer open the same way; the relayout then
        // resizes the panel.
        expanded = full;
        DrawerPrefs.rememberFull(full);
        relayout();
    }

    public void testOpen(boolean value) {
        open = value;
    }

    public void testCategory(String label) {
        // Matching ignores case, so "pvp" selects PvP. If nothing matches, the tab stays the same,
        // but the selection is still cleared.
        for (String t : tabs()) {
            if (t.equalsIgnoreCase(label)) tab = t;
        }
        selected = null;
        relayout();
    }

    public void testFeatures() {
        tab = FEATURES;
        selected = null;
        relayout();
    }

    public void testHome() {
        tab = HOME;
        selected = null;
        relayout();
    }

    public void testModule(String id) {
        // An unknown id leaves the selection as it was. No relayout is needed because cards read
        // the selection through their supplier.
        ModuleRegistry.get(id).ifPresent(module -> selected = module);
    }

    public void testProfileMenu(boolean value) {
        profileMenu = value;
    }

    /** Steps to the next tab (wrapping). */
    public void testTourNext() {
        List<String> all = tabs();
        // The modulo wraps from the last tab back to HOME. If the current tab is no longer listed,
        // indexOf returns -1 and this also lands on HOME.
        tab = all.get((all.indexOf(tab) + 1) % all.size());
        selected = null;
        relayout();
    }

    // ---- content ----

    /** Tab labels: everything, the modules switched on, then each category that has modules. */
    private List<String> tabs() {
        List<String> out = new ArrayList<>();
        out.add(HOME);
        out.add(FEATURES);
        for (ModuleCategory category : ModuleCategory.values()) {
            // A category is listed only if at least one registered module belongs to it, and
            // categories appear in enum order.
            boolean any = ModuleRegistry.all().stream().anyMatch(m -> m.category() == category);
            if (any) out.add(label(category));
        }
        return out;
    }

    static String label(ModuleCategory category) {
        return switch (category) {
            case HUD -> "HUD";
            case QOL -> "QoL";
            case PVP -> "PvP";
            case SERVER_TOOLS -> "Server tools";
            // Other categories keep their first letter and lower-case the rest, so a constant
            // named MOVEMENT would show as Movement.
            default -> category.name().charAt(0) + category.name().substring(1).toLowerCase(Locale.ROOT);
        };
    }

    /** The modules the current tab lists. */
    List<Module> shown() {
        List<Module> out = new ArrayList<>();
        for (Module module : ModuleRegistry.all()) {
            // HOME matches every module. Otherwise, FEATURES matches enabled modules and any other
            // tab matches modules whose category label equals it.
            boolean match = tab.equals(HOME) || (tab.equals(FEATURES) ? module.isEnabled() : label(module.category()).equals(tab));
            if (match) out.add(module);
        }
        return out;
    }

    private void relayout() {
        // The rebuild is skipped only before the screen has a client and a width; the first init
        // builds everything then.
        if (field_22787 != null && field_22789 > 0) method_25426();
    }

    @Override
    protected void method_25426() {
        method_37067();
        float size = DrawerPrefs.size();
        if (expanded) {
            // Expanded mode uses 760 by 480 scaled by DrawerPrefs.size(), kept at least 8 pixels
            // from each window edge, and centred. At size 1.0 in an 854x480 window the panel is
            // 760 by 464 at (47, 8).
            panelW = Math.min(Math.round(760 * size), field_22789 - 16);
            panelH = Math.min(Math.round(480 * size), field_22790 - 16);
            panelX = (field_22789 - panelW) / 2;
            panelY = (field_22790 - panelH) / 2;
        } else {
            // Panel mode is 290 wide scaled, the full height less 16, and anchored 8 pixels from
            // the right and top edges.
            panelW = Math.min(Math.round(290 * size), field_22789 - 16);
            panelH = field_22790 - 16;
            panelX = field_22789 - panelW - 8;
            panelY = 8;
        }
        int gridX = panelX + PAD;
        // The grid starts below the 30-pixel title strip, the tab row and an 8-pixel gap;
        // renderDetail starts at the same y.
        int gridY = panelY + 30 + TAB_H + 8;
        // When expanded, the grid takes the left three fifths of the panel and the detail pane
        // uses the rest.
        int gridW = (expanded ? panelW * 3 / 5 : panelW) - PAD * 2;
        list = new VeloScrollRegion(gridX, gridY, gridW, panelY + panelH - PAD - gridY);
        int inner = list.viewportWidth();
        // Expanded mode fits one column per 150 pixels of viewport, from 1 to 3, with 6-pixel
        // gaps. A 420-wide viewport gives 2 columns of (420 - 6) / 2 = 207 pixels.
        columns = expanded ? Math.max(1, Math.min(3, inner / 150)) : 1;
        cardW = (inner - (columns - 1) * 6) / columns;
        int order = 0;
        for (Module module : shown()) {
            // A card takes its addon group's colour when it has one and the accent otherwise. Its
            // suppliers test and set this screen's selection, and the settings screen it opens
            // returns to this drawer.
            VeloModuleCard card = new VeloModuleCard(cardW, module, ModuleTags.addonGroup(module.id()) != null
                    ? ModuleTags.addonGroup(module.id()).color() : MenuKit.accent(), order++,
                    () -> module == selected, () -> selected = module,
                    () -> field_22787.method_1507(new ModuleConfigScreen(module, () -> field_22787.method_1507(this))));
            method_25429(card);
            list.addRow(card);
        }
        list.layoutGrid(columns, cardW, VeloModuleCard.HEIGHT, 6);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Children are drawn only through list.renderRows below, so a closed drawer shows nothing.
        if (!open) return;
        MenuKit.panel(context, panelX, panelY, panelW, panelH, 12);
        MenuKit.text(context, field_22793, MenuKit.uiBold("Velo"), panelX + PAD, panelY + 11, MenuKit.TEXT);
        String profile = VeloProfileManager.activeName();
        // The profile button's width is the text width plus 16; method_25402 repeats this sum to
        // hit-test it, so the two must stay in step.
        int pw = field_22793.method_1727(profile) + 16;
        int px = panelX + panelW - PAD - pw;
        VeloDraw.fillRounded(context, px, panelY + 7, pw, 16, 8, profileMenu ? 0x2EFFFFFF : 0x14FFFFFF);
        context.method_25303(field_22793, profile, px + 8, panelY + 11, MenuKit.TEXT_2);

        tabBoxes.clear();
        int tx = panelX + PAD;
        int ty = panelY + 30;
        List<String> all = tabs();
        for (int i = 0; i < all.size(); i++) {
            String t = all.get(i);
            int w = field_22793.method_1727(t) + 14;
            // The tab row stops at the first tab that doesn't fit. Tabs after it get no box and
            // can't be clicked, though testTourNext still reaches them.
            if (tx + w > panelX + panelW - PAD) break;
            boolean active = t.equals(tab);
            VeloDraw.fillRounded(context, tx, ty, w, TAB_H, TAB_H / 2.0F, active ? MenuKit.accent() : 0x14FFFFFF);
            context.method_25303(field_22793, t, tx + 7, ty + 5, active ? MenuKit.onAccent() : MenuKit.TEXT_2);
            tabBoxes.add(new int[]{tx, ty, w, TAB_H, i});
            tx += w + 4;
        }

        list.renderRows(context, mouseX, mouseY, delta);
        list.renderScrollbarGrid(context, columns, VeloModuleCard.HEIGHT, 6);
        // shown() is checked again each frame here, separately from the cards built at layout.
        if (shown().isEmpty()) {
            context.method_25303(field_22793, "No modules here yet.", panelX + PAD, panelY + 64, MenuKit.TEXT_3);
        }
        // Cleared every frame and set only when the detail pane draws a shortcut link, so a box
        // from an earlier frame can't be clicked after collapsing or deselecting.
        shortcutBox = null;
        if (expanded && selected != null) renderDetail(context, delta);
        if (profileMenu) renderProfiles(context, px, mouseX, mouseY);
    }

    /** The picked module: its preview, name, description and shortcut. */
    private void renderDetail(class_332 context, float delta) {
        int x = panelX + panelW * 3 / 5 + 4;
        int y = panelY + 30 + TAB_H + 8;
        int w = panelX + panelW - PAD - x;
        // The preview is two thirds of the width, capped at 160: a 270-wide pane gives 160, and a
        // 200-wide pane gives 133.
        int h = Math.min(160, w * 2 / 3);
        ModulePreview.Kind kind = ModulePreview.kind(selected);
        // Only kinds that have a preview get the backdrop; for NONE the name starts 10 pixels
        // below the empty preview area.
        if (kind != ModulePreview.Kind.NONE) ModulePreview.backdrop(context, x, y, w, h);
        switch (kind) {
            case HUD -> ModulePreview.drawHud(context, (HudModule) selected, x, y, w, h, delta);
            case CROSSHAIR -> ModulePreview.drawCrosshair(context, x, y, w, h);
            case SCENE -> {
                ModuleScenes.drawUnder(context, selected, x, y, w, h);
                ModuleScenes.drawOver(context, selected, x, y, w, h);
            }
            default -> { }
        }
        int ty = y + h + 10;
        MenuKit.text(context, field_22793, MenuKit.uiBold(selected.displayName()), x, ty, MenuKit.TEXT);
        String state = selected.isEnabled() ? "On" : "Off";
        context.method_25303(field_22793, state, x + w - field_22793.method_1727(state), ty,
                selected.isEnabled() ? MenuKit.GREEN : MenuKit.TEXT_3);
        ty += 14;
        // The description wraps to the pane width at 11 pixels per line, and the shortcut link
        // goes below the last line.
        for (String line : VeloUi.wrap(selected.description(), w)) {
            context.method_25303(field_22793, line, x, ty, MenuKit.TEXT_2);
            ty += 11;
        }
        if (selected instanceof ModuleShortcut shortcut) {
            String link = shortcut.shortcutLabel() + " >";
            context.method_25303(field_22793, link, x, ty + 6, MenuKit.accentText());
            // The box starts 2 pixels above the text and is 12 tall, so it covers the drawn link.
            shortcutBox = new int[]{x, ty + 4, field_22793.method_1727(link), 12};
        }
    }

    private void renderProfiles(class_332 context, int px, int mouseX, int mouseY) {
        profileBoxes.clear();
        List<String> names = VeloProfileManager.listProfileNames();
        int w = 140;
        int x = panelX + panelW - PAD - w;
        int y = panelY + 26;
        // The menu is 16 pixels per name plus 4 pixels of padding at the top and bottom, and is
        // right-aligned under the profile button.
        VeloDraw.fillRounded(context, x, y, w, names.size() * 16 + 8, 8, 0xF0141418);
        for (int i = 0; i < names.size(); i++) {
            int ry = y + 4 + i * 16;
            boolean hover = VeloUi.inside(mouseX, mouseY, x, ry, w, 16);
            if (hover) VeloDraw.fillRounded(context, x + 2, ry, w - 4, 16, 6, 0x1AFFFFFF);
            context.method_25303(field_22793, VeloUi.trim(names.get(i), w - 16), x + 8, ry + 4,
                    names.get(i).equals(VeloProfileManager.activeName()) ? MenuKit.accentText() : MenuKit.TEXT);
            profileBoxes.add(new int[]{x, ry, w, 16, i});
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798();
        double my = click.comp_4799();
        // While the menu is open, every click is consumed: a click on a row switches profile, and
        // the menu closes either way. The names are read again and the index is bounds-checked
        // against them.
        if (profileMenu) {
            List<String> names = VeloProfileManager.listProfileNames();
            for (int[] box : profileBoxes) {
                if (VeloUi.inside(mx, my, box[0], box[1], box[2], box[3]) && box[4] < names.size()) {
                    switchProfile(names.get(box[4]));
                    break;
                }
            }
            profileMenu = false;
            return true;
        }
        // Rebuilds the same profile button rectangle that rendering drew.
        String profile = VeloProfileManager.activeName();
        int pw = field_22793.method_1727(profile) + 16;
        if (VeloUi.inside(mx, my, panelX + panelW - PAD - pw, panelY + 7, pw, 16)) {
            profileMenu = true;
            return true;
        }
        List<String> all = tabs();
        for (int[] box : tabBoxes) {
            if (VeloUi.inside(mx, my, box[0], box[1], box[2], box[3])) {
                // Takes the tab by index from a fresh tabs(), which is in the same order as the
                // list that was drawn.
                tab = all.get(box[4]);
                selected = null;
                relayout();
                return true;
            }
        }
        if (shortcutBox != null && selected instanceof ModuleShortcut shortcut
                && VeloUi.inside(mx, my, shortcutBox[0], shortcutBox[1], shortcutBox[2], shortcutBox[3])) {
            shortcut.openShortcut(this);
            return true;
        }
        // Cards and other children get the click before the outside check, so a click on a card
        // never closes the drawer.
        if (super.method_25402(click, doubled)) return true;
        // A click outside the panel closes the drawer.
        if (!VeloUi.inside(mx, my, panelX, panelY, panelW, panelH)) {
            method_25419();
            return true;
        }
        return false;
    }

    /** Saves the live settings into the current profile, then loads the other one. */
    private void switchProfile(String name) {
        // Choosing the active profile does nothing. Otherwise the live settings are saved into the
        // current profile first; if loadByName finds nothing, the name still changes but the live
        // settings stay as they were.
        if (name.equals(VeloProfileManager.activeName())) return;
        VeloProfileStore.saveActive();
        VeloProfileManager.setActiveName(name);
        VeloProfileManager.loadByName(name).ifPresent(VeloProfileStore::applyToLive);
        // The cards are rebuilt because the loaded settings can change which modules are enabled.
        relayout();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The grid is re-laid only when the list takes the wheel movement, so the cards move to
        // the new offset.
        if (list != null && list.scroll(mouseX, mouseY, vertical)) {
            list.layoutGrid(columns, cardW, VeloModuleCard.HEIGHT, 6);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
