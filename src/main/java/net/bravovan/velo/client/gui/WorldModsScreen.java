/*
 * Shows a fixed 460 by 360 window telling the player that the host's world needs mods they lack or
 * have at other versions, and offers Cancel, Join anyway and, when WorldMods.launchedByVelo() is
 * true, a relaunch button. Each frame, renderContentLayer redraws the intro text, both mod lists,
 * the notices and the buttons. For each button it draws, button() records a Hit in the shared hits
 * list. method_25402 then tests clicks against the hits from the latest frame, so a button reacts
 * only after it has been drawn. The status field carries join or relaunch errors into the next
 * frame.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.hosting.WorldHosting;
import net.bravovan.velo.client.hosting.WorldMods;

/** The host runs mods that change the world. Shows what's missing or different and lets you join anyway, or relaunch with the matching mods if Velo owns the launch. */
@Environment(EnvType.CLIENT)
public final class WorldModsScreen extends VeloWindow {

    private final String worldId;
    private final String hostName;
    private final String version;
    /**
     * Passed unchanged to WorldHosting.relaunchFor when the relaunch button is pressed.
     */
    private final List<WorldMods.Mod> needed;
    /**
     * missing() gives Mod entries; each different() entry is a String array read as name, local
     * version, world version.
     */
    private final WorldMods.Diff diff;

    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Rebuilt on every render in the order Cancel, Join anyway, Relaunch; the rectangles don't
     * overlap, so the first match decides a click.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Empty means no status line is drawn; the join callback and a failed relaunch write into it.
     */
    private String status = "";

    public WorldModsScreen(class_437 parent, String worldId, String hostName, String version,
                           List<WorldMods.Mod> needed, WorldMods.Diff diff) {
        super(class_2561.method_43470("Mods don't match"), 460, 360);
        returnTo(parent);
        this.worldId = worldId;
        this.hostName = hostName;
        this.version = version;
        this.needed = needed;
        this.diff = diff;
    }

    @Override
    protected void layoutContent() {
    }

    @Override
    protected void renderContentLayer(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Cleared first so rectangles from a previous frame, such as a relaunch button no longer
        // shown, cannot catch clicks.
        hits.clear();
        int x = contentX(), y = contentY(), w = contentWidth();

        for (class_2561 line : MenuKit.wrap(field_22793,
                hostName + "'s world uses mods that change the world. Without them you'd be turned away or things would be missing.",
                MenuKit::ui, w)) {
            MenuKit.text(graphics, field_22793, line, x, y, -5003095);
            y += 11;
        }
        y += 6;

        // Reserves 34 pixels at the bottom: the launcher notice at listBottom + 2, status at
        // listBottom + 12 and the buttons at contentBottom() - 20.
        int listBottom = contentBottom() - 34;
        for (WorldMods.Mod missing : diff.missing()) {
            // Stops once another 12-pixel row would cross listBottom, dropping the remaining
            // entries without a count; e.g. at y = contentBottom() - 45, y + 12 exceeds
            // contentBottom() - 34 and the loop breaks.
            if (y + 12 > listBottom) break;
            VeloDraw.fillCircle(graphics, x + 4.0F, y + 4.0F, 2.5F, -42401);
            MenuKit.text(graphics, field_22793, MenuKit.fit(field_22793,
                    MenuKit.ui((missing.name() != null ? missing.name() : missing.id()) + " " + missing.version() + " - you don't have it"),
                    w - 12), x + 12, y, -1186074);
            y += 13;
        }
        for (String[] mismatch : diff.different()) {
            if (y + 12 > listBottom) break;
            VeloDraw.fillCircle(graphics, x + 4.0F, y + 4.0F, 2.5F, -540598);
            MenuKit.text(graphics, field_22793, MenuKit.fit(field_22793,
                    MenuKit.ui(mismatch[0] + " - you have " + mismatch[1] + ", the world uses " + mismatch[2]),
                    w - 12), x + 12, y, -1186074);
            y += 13;
        }

        boolean canRelaunch = WorldMods.launchedByVelo();
        if (!canRelaunch) {
            MenuKit.text(graphics, field_22793, MenuKit.fit(field_22793, MenuKit.small(
                    "START VELO CLIENT FROM THE VELO LAUNCHER TO RELAUNCH WITH THEM"), w), x, listBottom + 2, -7437436);
        }
        if (!status.isEmpty()) {
            MenuKit.text(graphics, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), w), x, listBottom + 12, -34178);
        }

        // Buttons are laid out right to left with a 6-pixel gap; with R = x + w, Cancel starts at
        // R - 64, Join anyway at R - 162 and Relaunch at R - 340.
        int buttonY = contentBottom() - 20;
        int right = x + w;
        right -= 64;
        button(graphics, right, buttonY, 64, 20, "Cancel", false, mouseX, mouseY, this::requestClose);
        right -= 98;
        button(graphics, right, buttonY, 92, 20, "Join anyway", false, mouseX, mouseY,
                () -> WorldHosting.join(worldId, true, error -> status = error == null ? "" : error));
        if (canRelaunch) {
            right -= 178;
            button(graphics, right, buttonY, 172, 20, "Relaunch with matching mods", true, mouseX, mouseY, () -> {
                try {
                    WorldHosting.relaunchFor(worldId, hostName, version, needed);
                } catch (Exception e) {
                    // The exception text is shown in the status line on the next frame instead of
                    // propagating out of the click handler.
                    status = "Couldn't relaunch: " + e.getMessage();
                }
            });
        }
    }

    /**
     * Primary buttons are filled with the accent colour and have no outline; others get a faint
     * white fill and outline that brighten on hover. The label is centred using the font width and
     * an 8-pixel glyph height.
     */
    private void button(class_332 graphics, int x, int y, int w, int h, String label, boolean primary,
                        int mouseX, int mouseY, Runnable action) {
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, w, h);
        VeloDraw.fillRounded(graphics, x, y, w, h, 7,
                primary ? MenuKit.accent() : hovered ? 0x1AFFFFFF : 0x0AFFFFFF);
        if (!primary) {
            VeloDraw.strokeRounded(graphics, x, y, w, h, 7, hovered ? 0x38FFFFFF : 0x17FFFFFF);
        }
        class_2561 text = MenuKit.uiBold(label);
        MenuKit.text(graphics, field_22793, text, x + (w - field_22793.method_27525(text)) / 2, y + (h - 8) / 2,
                primary ? MenuKit.onAccent() : -1186074);
        hits.add(new Hit(x, y, w, h, action));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Iterates over a copy, so an action that changes hits cannot disturb the loop.
        for (Hit hit : List.copyOf(hits)) {
            // Right and bottom edges are exclusive, matching a half-open rectangle.
            if (event.comp_4798() >= hit.x() && event.comp_4798() < hit.x() + hit.w()
                    && event.comp_4799() >= hit.y() && event.comp_4799() < hit.y() + hit.h()) {
                hit.action().run();
                return true;
            }
        }
        // Clicks outside every button fall through to the window's own handling.
        return super.method_25402(event, doubleClick);
    }
}
