/*
 * Shows one of two header tabs: Keyboard draws a KeyboardMapView with a search box and a status
 * line, and Interface has toggles bound to UiPrefs plus a pill that opens the theme screen. The
 * screen acts as the view's Host: the view calls listen to arm a rebind, status to report a
 * message and query to read the search text. While a binding is armed, the next key press is
 * turned into a key id and bound through BindingAccess instead of reaching the window. Pills are
 * collected into hits on each render and matched on click.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.glass.ThemeScreen;
import net.bravovan.velo.client.gui.widget.VeloToggle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.keybind.BindingAccess;
import net.bravovan.velo.client.sound.UiPrefs;
import org.lwjgl.glfw.GLFW;

/**
 * Velo's settings: the keyboard map (every binding by key, conflicts, rebind and unbind) and the
 * interface preferences (menu sounds, title music, guides, theme).
 */
@Environment(EnvType.CLIENT)
public final class SettingsTabScreen extends VeloWindow implements MenuPage, KeyboardMapView.Host {
    /**
     * Header tab labels; the tab field indexes this array, 0 for Keyboard and 1 for Interface.
     */
    private static final String[] TABS = {"Keyboard", "Interface"};

    private final KeyboardMapView keyboard = new KeyboardMapView();
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private int tab;
    private class_342 search;
    /**
     * Search text carried across layouts, because layoutContent replaces the search box with a new
     * widget.
     */
    private String query = "";
    /** The binding waiting for its new key, or null. */
    private class_304 listening;
    /**
     * Message shown under the keyboard map whenever no binding is armed.
     */
    private String status = "";

    public SettingsTabScreen(class_437 parent) {
        super(class_2561.method_43470("Settings"), 760, 520);
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "settings";
    }

    @Override
    protected String[] headerTabs() {
        return TABS;
    }

    @Override
    protected int headerTab() {
        return tab;
    }

    @Override
    protected void selectHeaderTab(int index) {
        tab = index;
        // Dropping an armed rebind on tab change keeps a later key press on the Interface tab from
        // rebinding it.
        listening = null;
        layoutContent();
    }

    @Override
    protected void layoutContent() {
        // Saves the old box's text before the widgets are cleared and sets it into the new box, so
        // a relayout keeps what was typed.
        if (search != null) query = search.method_1882();
        method_37067();
        int x = contentX();
        int y = contentY();
        if (tab == 0) {
            search = new class_342(field_22793, x + contentWidth() - 180, y, 180, 16, class_2561.method_43470("Search"));
            search.method_47404(VeloUi.placeholder("Find an action..."));
            search.method_1852(query);
            method_37063(search);
        } else {
            // With search null, query() returns an empty string on this tab.
            search = null;
            method_37063(new VeloToggle(x, y, 260, class_2561.method_43470("Menu sounds"), UiPrefs::sounds, UiPrefs::setSounds));
            method_37063(new VeloToggle(x, y + 26, 260, class_2561.method_43470("Title screen music"),
                    UiPrefs::titleMusic, UiPrefs::setTitleMusic));
            method_37063(new VeloToggle(x, y + 52, 260, class_2561.method_43470("Guides"), UiPrefs::guides, UiPrefs::setGuides));
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        if (tab == 0) {
            // The map takes the space below the search row and leaves 36 px at the bottom for the
            // line drawn at contentBottom - 8.
            keyboard.render(context, field_22793, x, y + 22, contentWidth(), contentBottom() - y - 36, mouseX, mouseY, hits, this);
            String line = listening != null ? "Press a key for \"" + BindingAccess.name(listening) + "\" (Esc cancels)" : status;
            context.method_25303(field_22793, line, x, contentBottom() - 8, VeloUi.muted());
        } else {
            hits.add(VeloUi.pill(context, x, y + 84, 120, 18, "Theme...", 1, mouseX, mouseY,
                    () -> field_22787.method_1507(new ThemeScreen(this))));
        }
    }

    // ---- KeyboardMapView.Host ----

    @Override
    public void listen(class_304 binding) {
        listening = binding;
    }

    @Override
    public void status(String message) {
        status = message;
    }

    @Override
    public String query() {
        // Reads the live box rather than the cached query field, which changes only on layout.
        return search == null ? "" : search.method_1882();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (listening != null) {
            // Cleared before the key is handled, so any key ends listening; Escape leaves the
            // binding as it was and is consumed, so the window stays open.
            class_304 binding = listening;
            listening = null;
            if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) return true;
            // Turns the pressed key code into a key id string, which is both bound and selected on
            // the map.
            String keyId = class_3675.class_307.field_1668.method_1447(input.comp_4795()).method_1441();
            BindingAccess.bindKeyId(binding, keyId);
            // Moves the map's selection to the key just bound.
            keyboard.select(keyId);
            status = "\"" + BindingAccess.name(binding) + "\" is now on " + BindingAccess.keyText(binding);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Same hit dispatch as the other Velo windows: a copy is iterated, and the first match
        // runs and consumes the click.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
