/*
 * Builds a list of label/value rows from the shared GameSession each frame and draws them as a
 * fixed-width, right-aligned two-column HUD panel. rows() chooses the rows from the session's mode
 * and the toggle fields, and render() draws them and records their count. height() reports the
 * size from that last render, so layout follows what was last drawn. A static flag set in
 * onEnable/onDisable lets other code ask whether the module is on without holding an instance.
 * While the HUD sample preview is active and there is no online session, rows() returns a fixed
 * Bed Wars-style sample instead of live data.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import net.bravovan.velo.client.serverpacks.ServerPacks;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * In-game HUD overlays built from the game state in {@link GameSession}. The
 * rows shown adapt to the current server's game mode.
 */
@Environment(EnvType.CLIENT)
public final class ServerOverlaysModule extends AbstractModule implements HudModule, Configurable {

    /**
     * Static so it can be queried through active() without an instance; volatile so a change made
     * in onEnable/onDisable is seen by readers on other threads.
     */
    private static volatile boolean active = false;

    /** Whether the overlays module is enabled. */
    public static boolean active() {
        return active;
    }

    @Override
    public void onEnable() {
        active = true;
    }

    @Override
    public void onDisable() {
        active = false;
    }

    @Environment(EnvType.CLIENT)
    private record Row(String label, String value, int color) {}

    private final HudPosition position = new HudPosition(0.01f, 0.40f);
    private boolean showHeader = true;
    private boolean showGame = true;
    private boolean showTeams = true;
    private boolean showGenerators = true;
    private boolean showTimers = true;
    private boolean showSession = true;
    private boolean showInLobby = false;
    private boolean background = false;
    /**
     * Row count from the most recent render, used by height(); starts at 6, giving a height of 6 *
     * 11 + 6 = 72 before the first frame.
     */
    private int lastRows = 6;

    private static final int WIDTH = 150;
    private static final int ROW_H = 11;

    public ServerOverlaysModule() {
        super("server-overlays", "Server Overlays",
                "Bed Wars teams & generator timers, final kills, event timers, win streak - adapts to the server and game.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    /**
     * Returns an empty list when offline and not editing, or in a lobby with showInLobby off;
     * render() then draws nothing.
     */
    private List<Row> rows(boolean editing) {
        GameSession session = GameSession.get();
        List<Row> rows = new ArrayList<>();
        if (!session.online() && !editing) {
            return rows;
        }
        // Offline editing previews as Bed Wars so the sample rows below match a real mode.
        ServerPacks.Mode mode = editing && !session.online() ? ServerPacks.Mode.BEDWARS : session.mode();
        if (mode == ServerPacks.Mode.LOBBY && !showInLobby && !editing) {
            return rows;
        }

        if (showHeader) {
            // A blank server name shows as "Server"; the mode's label is the header's value.
            String server = session.serverName().isBlank() ? "Server" : session.serverName();
            rows.add(new Row(server, mode.label, 0xFFFFFFFF));
        }

        if (editing && !session.online()) {
            // Placeholder preview shown only while editing the HUD.
            rows.add(new Row("Kills / Finals", "3 / 2", 0xFFFFFFFF));
            rows.add(new Row("Beds", "1", 0xFFFFFFFF));
            rows.add(new Row("R Red", "\u2714 YOU", 0xFFFF5555));
            rows.add(new Row("Diamond II", "0:12", 0xFF55FFFF));
            rows.add(new Row("Win streak", "4", 0xFF6FE39A));
            // Returns early so the sample is never mixed with live session rows.
            return rows;
        }

        // Per-mode in-game numbers.
        if (showGame && mode != ServerPacks.Mode.LOBBY) {
            switch (mode) {
                case BEDWARS -> {
                    rows.add(new Row("Kills / Finals", session.kills() + " / " + session.finals(), 0xFFFFFFFF));
                    rows.add(new Row("Beds broken", String.valueOf(session.beds()), 0xFFFFFFFF));
                    rows.add(new Row("Deaths", String.valueOf(session.deaths()), 0xFFB8B8C8));
                }
                case SKYWARS, EGGWARS, UHC -> {
                    // Takes the larger of the tracked kills plus finals and the sidebar's Kills
                    // number; for example, tracked 3 + 1 = 4 against a sidebar "6" shows 6.
                    rows.add(new Row("Kills", String.valueOf(Math.max(session.kills() + session.finals(),
                            parse(session.sidebarValue("Kills")))), 0xFFFFFFFF));
                    // A null result means none of these sidebar labels was found, and the row is
                    // left out.
                    String left = session.sidebarValue("Players left", "Players", "Alive", "Remaining");
                    if (left != null) {
                        rows.add(new Row("Players left", left, 0xFFFFC53D));
                    }
                }
                case DUELS, BRIDGE, PRACTICE -> {
                    // Opponent and their ping, when the sidebar shows them.
                    String opp = session.sidebarValue("Opponent", "Opponents", "Fighting", "Against");
                    if (opp != null) {
                        rows.add(new Row("Opponent", opp, 0xFFFF7777));
                    }
                    String theirPing = session.sidebarValue("Their Ping", "Opponent Ping", "Their ping");
                    if (theirPing != null) {
                        rows.add(new Row("Their ping", theirPing, 0xFFB8B8C8));
                    }
                    rows.add(new Row("Kills", String.valueOf(session.kills() + session.finals()), 0xFFFFFFFF));
                }
                default -> rows.add(new Row("Kills / Deaths", session.kills() + session.finals() + " / "
                        + session.deaths(), 0xFFFFFFFF));
            }
            // A start time of 0 or less means no game start is known, so no timer row is added;
            // 125 elapsed seconds format as "2:05".
            if (session.gameStartedAt() > 0 && mode != ServerPacks.Mode.LOBBY) {
                long s = (System.currentTimeMillis() - session.gameStartedAt()) / 1000L;
                rows.add(new Row("Game time",
                        String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60), 0xFFB8B8C8));
            }
        }

        // Bed Wars teams: bed status, or what is left once the bed is gone.
        if (showTeams && mode == ServerPacks.Mode.BEDWARS) {
            for (GameSession.Team team : session.teams()) {
                int color = teamColor(team.name());
                // A check-mark status (either glyph) means the bed still stands; otherwise an
                // alive team shows its status plus " left", for example "3 left", and an
                // eliminated team shows "out" in a dim colour.
                String status = team.status().equals("\u2714") || team.status().equals("\u2713")
                        ? "bed \u2714" : (team.alive() ? team.status() + " left" : "out");
                rows.add(new Row(team.letter() + " " + team.name() + (team.you() ? " (you)" : ""),
                        status, team.alive() ? color : 0xFF6A6A72));
            }
        }

        // Generator refills of the first diamond and emerald generators.
        if (showGenerators && mode == ServerPacks.Mode.BEDWARS) {
            // Only the first Diamond and the first Emerald generator in the session's list are
            // shown; later ones of the same kind are skipped.
            GameSession.Generator diamond = null, emerald = null;
            for (GameSession.Generator generator : session.generators()) {
                if (generator.kind().equals("Diamond") && diamond == null) {
                    diamond = generator;
                } else if (generator.kind().equals("Emerald") && emerald == null) {
                    emerald = generator;
                }
            }
            if (diamond != null) {
                rows.add(new Row("Diamond " + diamond.tier(), diamond.seconds() + "s", 0xFF55FFFF));
            }
            if (emerald != null) {
                rows.add(new Row("Emerald " + emerald.tier(), emerald.seconds() + "s", 0xFF55FF55));
            }
        }

        // Event timers, red in the last ten seconds.
        if (showTimers) {
            for (GameSession.Timer t : session.timers()) {
                // Formatted as minutes:seconds, for example 75 gives "1:15", with a different
                // colour once 10 seconds or fewer remain.
                int s = t.secondsLeft();
                rows.add(new Row(t.label(), String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60),
                        s <= 10 ? 0xFFFF5555 : 0xFFFFC53D));
            }
        }

        // Session record.
        if (showSession && (session.wins() + session.losses() > 0 || session.sessionKills()
                + session.sessionFinals() > 0)) {
            rows.add(new Row("Session W / L", session.wins() + " / " + session.losses(), 0xFFB8B8C8));
            if (session.streak() > 0 || session.bestStreak() > 0) {
                rows.add(new Row("Win streak", session.streak()
                        + (session.bestStreak() > session.streak() ? " (best " + session.bestStreak() + ")" : ""),
                        0xFF6FE39A));
            }
            if (mode == ServerPacks.Mode.BEDWARS) {
                // Deaths are floored at 1 to avoid dividing by zero; 5 finals with 0 deaths shows
                // "5.00", and 5 finals with 2 deaths shows "2.50".
                int deaths = Math.max(1, session.sessionDeaths());
                rows.add(new Row("Session FKDR", String.format(java.util.Locale.ROOT, "%.2f",
                        (double) session.sessionFinals() / deaths), 0xFFB8B8C8));
            }
        }
        return rows;
    }

    /**
     * Keeps only the digits, so "12 kills" parses to 12; null, a string with no digits, or a
     * number too large for an int all give 0.
     */
    private static int parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int teamColor(String name) {
        // Matches are case-insensitive through lowercasing in the root locale; unknown team names
        // get the default colour.
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "red" -> 0xFFFF5555;
            case "blue" -> 0xFF5599FF;
            case "green" -> 0xFF55FF55;
            case "yellow" -> 0xFFFFFF55;
            case "aqua", "cyan" -> 0xFF55FFFF;
            case "white" -> 0xFFFFFFFF;
            case "pink" -> 0xFFFF88CC;
            case "gray", "grey" -> 0xFFAAAAAA;
            case "orange" -> 0xFFFFAA33;
            case "purple" -> 0xFFAA55FF;
            default -> 0xFFDDDDDD;
        };
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        boolean editing = HudSample.active();
        List<Row> rows = rows(editing);
        // Updated before the empty check and floored at 1, so height() never reports zero rows
        // even when nothing is drawn.
        lastRows = Math.max(1, rows.size());
        if (rows.isEmpty()) {
            return;
        }
        class_310.method_1551();
        // Eleven pixels per row plus 6 of padding; for example, 6 rows give 72, matching height().
        int height = rows.size() * ROW_H + 6;
        if (background) {
            VeloDraw.fillRounded(context, x, y, WIDTH, height, 5, 0x90101016);
        }
        int ry = y + 4;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // The first row is only styled as the header when showHeader is on; otherwise it is an
            // ordinary row.
            boolean header = i == 0 && showHeader;
            // The label is trimmed to 150 - 65 = 85 px so it leaves room for the right-aligned
            // value.
            String label = VeloUi.trim(row.label(), WIDTH - 65);
            HudLook.draw(context, label, x + 5, ry, header ? 0xFFFFFFFF : 0xFFB8B8C8);
            int w = HudLook.measure(row.value());
            // The value is right-aligned 5 px in from the panel's right edge by subtracting its
            // measured width.
            HudLook.draw(context, row.value(), x + WIDTH - 5 - w, ry, header ? 0xFF8FB8FF : row.color());
            if (header && rows.size() > 1) {
                // A thin divider is drawn under the header only when other rows follow it.
                context.method_25294(x + 4, ry + ROW_H - 1, x + WIDTH - 4, ry + ROW_H, 0x30FFFFFF);
            }
            ry += ROW_H;
        }
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        // Based on the row count from the previous render, so after a change in rows the size
        // catches up one frame later.
        return lastRows * ROW_H + 6;
    }

    @Override
    public List<ConfigField> configFields() {
        // Each toggle reads and writes its field directly, and rows() rereads the fields on every
        // frame.
        return List.of(
                new ConfigField.ToggleField("Server & Mode Header", () -> showHeader, v -> showHeader = v),
                new ConfigField.ToggleField("Kills, Finals, Beds, Deaths", () -> showGame, v -> showGame = v),
                new ConfigField.ToggleField("Bed Wars Teams", () -> showTeams, v -> showTeams = v),
                new ConfigField.ToggleField("Generator Timers", () -> showGenerators, v -> showGenerators = v),
                new ConfigField.ToggleField("Event Timers", () -> showTimers, v -> showTimers = v),
                new ConfigField.ToggleField("Session Wins & Streak", () -> showSession, v -> showSession = v),
                new ConfigField.ToggleField("Show In Lobbies", () -> showInLobby, v -> showInLobby = v),
                new ConfigField.ToggleField("Background", () -> background, v -> background = v));
    }
}
