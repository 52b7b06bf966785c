/*
 * Ranks the players from the tab list by the level that ServerPacks.level reads from each entry's
 * shown text for the current session's pack. It draws them as a rounded panel with a header row.
 * entries() caches the sorted list for one second. render() picks at most the configured number of
 * rows, always keeping the local player, and records lastRows. height() is derived from lastRows,
 * so it reflects the most recent render rather than computing its own value.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.serverpacks.GameSession;
import net.bravovan.velo.client.serverpacks.ServerData;
import net.bravovan.velo.client.serverpacks.ServerPacks;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Player Levels — a HUD leaderboard of the players in your game, ranked by the stars / level / ELO
 * read from the tab list.
 */
@Environment(EnvType.CLIENT)
public final class PlayerLevelsModule extends AbstractModule implements HudModule, Configurable {

    @Environment(EnvType.CLIENT)
    private record Entry(String name, int level, int ping, boolean you) {}

    private final HudPosition position = new HudPosition(0.80f, 0.30f);
    private double maxRows = 8;
    private double highlightAbove = 300; // levels at or above this are highlighted
    private boolean onlyInGames = true;
    private boolean showPing = false;

    private List<Entry> cached = List.of();
    private long cachedAt;
    /**
     * Until the first render, height() assumes four rows.
     */
    private int lastRows = 4;

    private static final int WIDTH = 150;
    private static final int ROW_H = 10;

    public PlayerLevelsModule() {
        super("player-levels", "Player Levels",
                "Ranks the players in your game by the stars / level / ELO shown in the tab list.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    private List<Entry> entries() {
        long now = System.currentTimeMillis();
        // Unlike a rebuild-on-empty cache, an empty result is also kept for the full second.
        if (now - cachedAt < 1000) return cached;
        cachedAt = now;

        ServerPacks.Pack pack = GameSession.get().pack();
        String me = ServerData.localName();
        List<Entry> out = new ArrayList<>();

        for (ServerData.TabEntry entry : ServerData.tabList()) {
            String shown = entry.shown();
            int level = ServerPacks.level(pack, shown);
            // A negative level means no level could be read from that entry, so the player is left
            // out.
            if (level < 0) continue;
            out.add(new Entry(entry.name(), level, entry.ping(), entry.name().equals(me)));
        }

        // List.sort is stable, so players with equal levels keep their tab-list order.
        out.sort(Comparator.comparingInt(Entry::level).reversed());
        cached = out;
        return out;
    }

    @Override
    public void render(class_332 ctx, int x, int y, float tickDelta) {
        boolean sample = HudSample.active();
        GameSession session = GameSession.get();
        // Outside the HUD editor, show nothing when offline or (optionally) in a lobby.
        if (!sample && (!session.online() || (onlyInGames && session.mode() == ServerPacks.Mode.LOBBY))) {
            return;
        }

        // Fixed sample rows appear only in the HUD editor while offline. When the editor is open
        // online, real entries are used.
        List<Entry> entries = (sample && !session.online())
                ? List.of(new Entry("Technoblade", 812, 40, false),
                          new Entry("You", 230, 25, true),
                          new Entry("Steve", 12, 90, false))
                : entries();
        if (entries.isEmpty()) {
            // Nothing is drawn, but height() then reports a single row so the editor keeps a small
            // box.
            lastRows = 1;
            return;
        }

        int rows = (int) Math.round(maxRows);
        // Keep your own row on-screen even when you're outside the top N.
        int meIndex = -1;
        // If more than one entry were marked you, the last one wins.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).you()) meIndex = i;
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < entries.size() && shown.size() < rows; i++) shown.add(i);
        // The local player replaces the last slot but keeps their real rank. For example, with 8
        // rows and meIndex 11, rows 0 to 6 and 11 are shown, and the last line is labelled "12.".
        if (meIndex >= rows && rows > 0) shown.set(shown.size() - 1, meIndex);

        class_310.method_1551();

        String scoreName = session.pack().levelLabel();
        // One extra row is added for the header, plus 6 px of padding. For example, 8 shown rows
        // give 9 * 10 + 6 = 96.
        int height = (shown.size() + 1) * ROW_H + 6;
        lastRows = shown.size() + 1;

        VeloDraw.fillRounded(ctx, x, y, WIDTH, height, 5, 0x90101016);
        HudLook.draw(ctx, "Players by " + scoreName, x + 5, y + 4, 0xFFFFFFFF);

        int ty = y + 4 + ROW_H;
        for (int i : shown) {
            Entry e = entries.get(i);
            // Your own row takes priority over the highlight colour, which applies to levels at or
            // above highlightAbove.
            int color = e.you() ? 0xFF8FB8FF
                    : e.level() >= highlightAbove ? 0xFFFF5555 : 0xFFDDDDDD;
            // The rank comes from the sorted index, not from the position in the shown list. The
            // name is trimmed to leave room for the stat column.
            String name = (i + 1) + ". " + VeloUi.trim(e.name(), 90);
            HudLook.draw(ctx, name, x + 5, ty, color);

            String stat = e.level() + (showPing ? "  " + e.ping() + "ms" : "");
            int sw = HudLook.measure(stat);
            // The stat is right-aligned 5 px inside the panel's right edge.
            HudLook.draw(ctx, stat, x + WIDTH - 5 - sw, ty, color);
            ty += ROW_H;
        }
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return lastRows * ROW_H + 6;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.SliderField("Players Shown", 3, 16, () -> maxRows,
                        v -> maxRows = Math.round(v), v -> String.valueOf((int) Math.round(v))),
                new ConfigField.SliderField("Highlight Above", 10, 2000, () -> highlightAbove,
                        v -> highlightAbove = Math.round(v / 10.0) * 10, v -> String.valueOf((int) Math.round(v))),
                new ConfigField.ToggleField("Only In Games (not lobbies)", () -> onlyInGames, v -> onlyInGames = v),
                new ConfigField.ToggleField("Show Ping", () -> showPing, v -> showPing = v)
        );
    }
}
