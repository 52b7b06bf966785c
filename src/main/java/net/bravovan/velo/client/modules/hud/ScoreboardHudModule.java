/*
 * Draws the world's sidebar scoreboard objective as a movable HUD box. sidebarTitle and
 * sidebarRows read the objective in the sidebar slot and turn its scores into name and score
 * texts, with the names carrying team formatting, sorted and capped at fifteen. render lays the
 * rows out under a centred title on a translucent background. It records its width and row count
 * so that width and height can report them. With no world, or while HudSample is active, a fixed
 * sample board is drawn instead.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_8646;
import net.minecraft.class_9011;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The server's sidebar scoreboard as a movable HUD element (the vanilla one is hidden while this
 * is on), optionally without the red score numbers.
 */
@Environment(EnvType.CLIENT)
public final class ScoreboardHudModule extends AbstractModule implements HudModule, Configurable {
    /**
     * The cap on rows taken from the sidebar, applied after sorting.
     */
    private static final int MAX_ROWS = 15;
    /** Highest score first, then by holder name, as the game orders the sidebar. */
    private static final Comparator<class_9011> ORDER = Comparator.comparingInt(class_9011::comp_2128).reversed()
            .thenComparing(class_9011::comp_2127, String.CASE_INSENSITIVE_ORDER);

    private final HudPosition position = new HudPosition(0.99F, 0.50F);
    private boolean hideNumbers = true;
    private double opacity = 0.3;
    /**
     * Width and row count from the last render, which width and height report; the defaults apply
     * until a board is drawn.
     */
    private int lastWidth = 110;
    private int lastRows = 7;

    public ScoreboardHudModule() {
        super("scoreboard-hud", "Scoreboard", "Move and restyle the sidebar scoreboard, without the red numbers if you like.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    /** The sidebar objective's title; null when no sidebar is shown. */
    public static class_2561 sidebarTitle(class_269 scoreboard) {
        // A null scoreboard, or an empty sidebar slot, gives null.
        class_266 objective = scoreboard == null ? null : scoreboard.method_1189(class_8646.field_45157);
        return objective == null ? null : objective.method_1114();
    }

    /** The visible sidebar rows in order, each {name, score}; at most 15. */
    public static Iterable<class_2561[]> sidebarRows(class_269 scoreboard) {
        List<class_2561[]> rows = new ArrayList<>();
        class_266 objective = scoreboard == null ? null : scoreboard.method_1189(class_8646.field_45157);
        if (objective == null) return rows;
        // Entries that method_55385 flags are dropped, the rest are sorted by ORDER, and then the
        // list is cut to 15, so the cap keeps the highest scores.
        scoreboard.method_1184(objective).stream()
                .filter(entry -> !entry.method_55385())
                .sorted(ORDER)
                .limit(MAX_ROWS)
                .forEach(entry -> {
                    // The holder's team, looked up by name, formats the display name; the score
                    // becomes plain text.
                    class_268 team = scoreboard.method_1164(entry.comp_2127());
                    rows.add(new class_2561[] {class_268.method_1142(team, entry.method_55387()),
                            class_2561.method_43470(String.valueOf(entry.comp_2128()))});
                });
        return rows;
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_2561 title;
        List<class_2561[]> rows = new ArrayList<>();
        class_638 world = class_310.method_1551().field_1687;
        if (world != null && !HudSample.active()) {
            class_269 scoreboard = world.method_8428();
            title = sidebarTitle(scoreboard);
            // With no sidebar objective nothing is drawn, and width and height keep their last
            // values.
            if (title == null) return;
            sidebarRows(scoreboard).forEach(rows::add);
        } else {
            title = class_2561.method_43470("Scoreboard");
            for (String[] r : new String[][] {{"Kills: 12", "3"}, {"Coins: 4,210", "2"}, {"play.example.net", "1"}}) {
                rows.add(new class_2561[] {class_2561.method_43470(r[0]), class_2561.method_43470(r[1])});
            }
        }
        int line = HudLook.lineHeight() + 1;
        // The width is the widest of the title and the rows, plus 6 pixels of padding. When
        // numbers are shown, a row also adds its score width and an 8-pixel gap; for example, a
        // name of 50 and a score of 6 give 50 + 6 + 6 + 8 = 70.
        int w = HudLook.width(title) + 6;
        for (class_2561[] row : rows) {
            int rw = HudLook.width(row[0]) + 6 + (hideNumbers ? 0 : HudLook.width(row[1]) + 8);
            w = Math.max(w, rw);
        }
        lastWidth = w;
        lastRows = rows.size();
        // Opacity from 0 to 1 becomes the alpha byte of a black fill; for example, 0.3 gives
        // round(76.5) = 77, so 0x4D000000.
        int alpha = (int) Math.round(opacity * 255) << 24;
        // The title band is one line plus one pixel tall; the band below spans every row plus one
        // pixel.
        context.method_25294(x, y, x + w, y + line + 1, alpha);
        HudLook.text(context, title, x + (w - HudLook.width(title)) / 2, y + 1, 0xFFFFFFFF);
        context.method_25294(x, y + line + 1, x + w, y + line + 1 + rows.size() * line + 1, alpha);
        int ty = y + line + 2;
        for (class_2561[] row : rows) {
            HudLook.text(context, row[0], x + 3, ty, 0xFFFFFFFF);
            // Scores are drawn in red, right-aligned 3 pixels from the edge.
            if (!hideNumbers) HudLook.text(context, row[1], x + w - 3 - HudLook.width(row[1]), ty, 0xFFFF5555);
            ty += line;
        }
    }

    @Override
    public int width() {
        return lastWidth;
    }

    @Override
    public int height() {
        // The title line plus one line per row, each line being the line height plus 1, plus 2
        // pixels, which matches the two bands drawn in render.
        return (HudLook.lineHeight() + 1) * (lastRows + 1) + 2;
    }

    @Override
    public List<ConfigField> configFields() {
        // Opacity is stored rounded to two decimals and shown as a whole percentage.
        return List.of(
                new ConfigField.ToggleField("Hide Numbers", () -> hideNumbers, v -> hideNumbers = v),
                new ConfigField.SliderField("Background Opacity", 0, 1, () -> opacity, v -> opacity = Math.round(v * 100) / 100.0,
                        v -> Math.round(v * 100) + "%"));
    }
}
