/*
 * Lists the game modes in a two-column grid, each row showing which profile GameModePresetsModule
 * loads for that mode. Clicking a row steps that mode to the next option. Every frame,
 * renderContentLayer redraws the grid and rebuilds the hits list, and method_25402 runs the first
 * hit containing the click.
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
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.modules.servertools.GameModePresetsModule;
import net.bravovan.velo.client.serverpacks.ServerPacks;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.profile.VeloProfileManager;

/** Per-game-mode profile picker. */
@Environment(EnvType.CLIENT)
public final class ModePresetsScreen extends VeloWindow {
    /** The modes offered a preset, in display order. */
    private static final ServerPacks.Mode[] MODES = {
            ServerPacks.Mode.BEDWARS, ServerPacks.Mode.SKYWARS, ServerPacks.Mode.DUELS,
            ServerPacks.Mode.PRACTICE, ServerPacks.Mode.BRIDGE, ServerPacks.Mode.KITPVP,
            ServerPacks.Mode.UHC, ServerPacks.Mode.EGGWARS, ServerPacks.Mode.BUILD_BATTLE,
            ServerPacks.Mode.MURDER_MYSTERY, ServerPacks.Mode.PIT, ServerPacks.Mode.SKYBLOCK,
            ServerPacks.Mode.PARKOUR, ServerPacks.Mode.LOBBY
    };

    /**
     * Refilled on every frame so that clicks only match rows drawn by the latest render.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();

    public ModePresetsScreen(class_437 parent) {
        super(class_2561.method_43470("Game Mode Presets"), 420, 360);
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        // The page has no widgets, so layout only clears earlier children.
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        GameModePresetsModule module = GameModePresetsModule.instance();
        int x = contentX();
        int y = contentY();
        int width = contentWidth();

        context.method_25303(field_22793, "Click a game mode to pick the profile it loads.",
                x, y, VeloUi.muted());
        int rowY = y + 16;
        // Two columns with an 8 px gap: i % 2 picks the column and i / 2 the row, with rows 22 px
        // tall on a 26 px pitch. For width 400 each column is 196 px, and mode 3 lands in the
        // right column of the second row.
        int columnW = (width - 8) / 2;
        for (int i = 0; i < MODES.length; i++) {
            ServerPacks.Mode mode = MODES[i];
            int rx = x + (i % 2) * (columnW + 8);
            int ry = rowY + (i / 2) * 26;
            boolean hover = VeloUi.inside(mouseX, mouseY, rx, ry, columnW, 22);
            VeloDraw.fillRounded(context, rx, ry, columnW, 22, 5,
                    hover ? VeloUi.withAlpha(ThemeManager.active().accentStart(), 0x40) : VeloStyle.card());
            context.method_25303(field_22793, mode.label, rx + 6, ry + 7,
                    ThemeManager.active().text());

            // The right side of the row shows the chosen profile, trimmed to the space left.
            String preset = module.presetFor(mode);
            // The preset text gets the row width minus the mode label and 20 px of padding.
            String shown = VeloUi.trim(preset, columnW - 20 - field_22793.method_1727(mode.label));
            // "Don't switch" is muted, so it stands apart from a real profile name.
            int color = preset.equals("Don't switch") ? VeloUi.muted() : 0xFF8FB8FF;
            context.method_25303(field_22793, shown, rx + columnW - 6 - field_22793.method_1727(shown),
                    ry + 7, color);
            hits.add(new VeloUi.Hit(rx, ry, columnW, 22, () -> cycle(module, mode)));
        }
    }

    /** Steps to the next option, wrapping: "Don't switch" first, then each saved profile. */
    private static void cycle(GameModePresetsModule module, ServerPacks.Mode mode) {
        List<String> options = new ArrayList<>();
        options.add("Don't switch");
        options.addAll(VeloProfileManager.listProfileNames());
        // indexOf returns -1 for a preset that is no longer among the profile names, so (−1 + 1) %
        // size resets it to "Don't switch"; the last option also wraps back to index 0.
        int index = options.indexOf(module.presetFor(mode));
        module.setPreset(mode, options.get((index + 1) % options.size()));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The loop walks a snapshot, and the first row containing the click handles it.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
