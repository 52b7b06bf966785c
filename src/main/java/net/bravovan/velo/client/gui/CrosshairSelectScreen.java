/*
 * Shows the crosshair library as a grid of tiles, with vanilla first, followed by each crosshair
 * in library order. Clicking a tile equips it, and hovering a custom tile shows an "x" button that
 * deletes it. Tiles and buttons are drawn by hand on each frame, and their hit areas are recorded
 * in hits, which the click handler tests from first to last. Equipping goes through
 * CrosshairManager, switches the custom-crosshair module on or off to match, and saves the active
 * profile.
 */
package net.bravovan.velo.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.crosshair.CrosshairDefinition;
import net.bravovan.velo.client.crosshair.CrosshairManager;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * The crosshair library: pick one to wear it (the Custom Crosshair module is switched on with it),
 * go back to the vanilla one, import a PNG, or delete one.
 */
@Environment(EnvType.CLIENT)
public final class CrosshairSelectScreen extends VeloWindow {
    /**
     * A tile is 64 px square. Each grid row is 84 px tall, made of the tile and 20 px for its
     * name.
     */
    private static final int TILE = 64;
    private static final int GAP = 8;

    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private String status = "";

    public CrosshairSelectScreen(class_437 parent) {
        super(class_2561.method_43470("Crosshairs"), 520, 400);
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        hits.add(VeloUi.pill(context, x, y, 100, 18, "Import PNG", 1, mouseX, mouseY, this::importPng));
        String equipped = CrosshairManager.equipped().map(CrosshairDefinition::id).orElse(null);
        // The column count is how many 64 px tiles with 8 px gaps fit in the width, and never less
        // than 1. For example, w = 480 gives (488) / 72 = 6 columns.
        int columns = Math.max(1, (w + GAP) / (TILE + GAP));
        int i = 0;
        // The vanilla crosshair comes first.
        tile(context, x, y + 28, 0, "Vanilla", null, equipped == null, mouseX, mouseY);
        for (CrosshairDefinition def : CrosshairManager.library().values()) {
            // The index is incremented before use because index 0 belongs to the vanilla tile. The
            // first library entry therefore lands in column 1 of row 0.
            i++;
            int tx = x + (i % columns) * (TILE + GAP);
            int ty = y + 28 + (i / columns) * (TILE + 20);
            // A tile that would reach into the status line stops the loop. Any crosshairs after it
            // are neither shown nor clickable.
            if (ty + TILE > contentBottom() - 12) break;
            tile(context, tx, ty, i, def.name(), def, def.id().equals(equipped), mouseX, mouseY);
        }
        if (!status.isEmpty()) context.method_25303(field_22793, status, x, contentBottom() - 8, VeloUi.muted());
    }

    private void tile(class_332 context, int x, int y, int index, String name, CrosshairDefinition def, boolean on,
                      int mouseX, int mouseY) {
        boolean hover = VeloUi.inside(mouseX, mouseY, x, y, TILE, TILE);
        VeloDraw.fillRounded(context, x, y, TILE, TILE, 6, hover ? 0x24FFFFFF : VeloStyle.card());
        if (on) VeloDraw.strokeRounded(context, x, y, TILE, TILE, 6, VeloStyle.accent());
        if (def == null) {
            // For the vanilla tile, these two 11 px bars draw a plus sign centred on the tile.
            context.method_25294(x + TILE / 2 - 5, y + TILE / 2, x + TILE / 2 + 6, y + TILE / 2 + 1, 0xFFFFFFFF);
            context.method_25294(x + TILE / 2, y + TILE / 2 - 5, x + TILE / 2 + 1, y + TILE / 2 + 6, 0xFFFFFFFF);
        } else {
            class_2960 texture = CrosshairManager.textureIdentifier(def.id(), false);
            // The preview is twice the canvas size, clamped to between 16 and 48 px. A 15 px
            // canvas shows at 30, a 5 px canvas at 16, and a 40 px canvas at 48. It is then
            // centred, so a 30 px preview is inset by 17 px.
            int s = Math.min(TILE - 16, Math.max(16, def.canvasSize() * 2));
            // A crosshair whose picture failed to load still gets a tile and a name, but shows no
            // image.
            if (texture != null) {
                context.method_25293(class_10799.field_56883, texture, x + (TILE - s) / 2, y + (TILE - s) / 2,
                        0, 0, s, s, s, s, s, s, 0xFFFFFFFF);
            }
        }
        context.method_25303(field_22793, VeloUi.trim(name, TILE), x, y + TILE + 3, on ? VeloStyle.text() : VeloUi.muted());
        hits.add(new VeloUi.Hit(x, y, TILE, TILE, () -> equip(def)));
        if (def != null && hover) {
            // The delete button goes to the front of the list because the click handler stops at
            // the first match. Without that, the tile's own equip hit, which covers the same spot,
            // would catch the click.
            hits.add(0, VeloUi.pill(context, x + TILE - 16, y + 2, 14, 12, "x", 3, mouseX, mouseY, () -> {
                CrosshairManager.delete(def.id());
                status = "Deleted \"" + def.name() + "\".";
            }));
        }
    }

    /** Wears the crosshair (null: the vanilla one). */
    void equip(CrosshairDefinition def) {
        // Passing a null id makes CrosshairManager go back to the vanilla crosshair.
        CrosshairManager.equip(def == null ? null : def.id());
        // The module is switched on for a custom crosshair and off for vanilla.
        ModuleRegistry.get("custom-crosshair").ifPresent(m -> m.setEnabled(def != null));
        VeloProfileStore.saveActive();
        status = def == null ? "Back to the vanilla crosshair." : "Wearing \"" + def.name() + "\".";
    }

    private void importPng() {
        Path file = NativeFileDialog.pickPngFile("Import a crosshair (PNG)");
        if (file == null) return;
        try {
            // Only a trailing ".png", in any case, is removed. CrosshairManager turns the name
            // into a file-safe id and makes it unique.
            String name = file.getFileName().toString().replaceFirst("(?i)\\.png$", "");
            // A successful import is equipped straight away.
            equip(CrosshairManager.importFromPng(name, file));
        } catch (Exception e) {
            status = "Couldn't import that picture: " + e.getMessage();
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The copy means an action such as delete cannot disturb this loop.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
