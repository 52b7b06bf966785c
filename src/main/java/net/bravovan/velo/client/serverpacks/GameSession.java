package net.bravovan.velo.client.serverpacks;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * One source of truth for "what game is happening on the server right now" -
 * the detected mode, the live scoreboard parsed out, and the session's stats
 * (kills, finals, beds, deaths, wins, losses and streaks).
 *
 * <p>The kill/bed counters only move on chat lines that name the local
 * player, and the per-game counters reset when a new game starts or the
 * lobby is detected. All of it runs off ticks and chat.
 */
@Environment(EnvType.CLIENT)
public final class GameSession {

    /** A bedwars-style team line: "R Red: ✗" (letter, name, status char). */
    @Environment(EnvType.CLIENT)
    public record Team(String letter, String name, String status, boolean you) {
        public boolean alive() {
            // Dead when the status is a cross mark or a player count of exactly "0"; check marks
            // and other counts count as alive.
            return !status.equals("✗") && !status.equals("✘") && !status.equals("0");
        }
    }

    /** A countdown the sidebar is showing, normalized to an end time. */
    @Environment(EnvType.CLIENT)
    public record Timer(String label, long endsAtMillis) {
        public int secondsLeft() {
            // Rounds up so a timer shows 1 until it truly hits zero: 1500 ms left gives (1500 +
            // 999) / 1000 = 2, and it never goes below 0.
            return (int) Math.max(0, (endsAtMillis - System.currentTimeMillis() + 999) / 1000);
        }
    }

    /** An in-world resource-generator hologram with its distance from the player. */
    @Environment(EnvType.CLIENT)
    public record Generator(String kind, String tier, int seconds, double distance) {
    }

    /** Team rows: letter, team name, status mark or count, optional "YOU". */
    private static final Pattern TEAM = Pattern.compile(
            "^([A-Z])\\s+([A-Za-z]+):?\\s+(✔|✓|✗|✘|\\d+)(\\s+YOU)?.*$");
    /** Sidebar lines that look like "Name: 1:23" or "Name in 1:23". */
    private static final Pattern TIMER = Pattern.compile(
            "^(.*?[A-Za-z].*?)[:\\s]+(?:in\\s+)?(\\d{1,2}):(\\d{2})\\s*$");
    /** "Spawns in 23" generator holograms. */
    private static final Pattern SPAWNS_IN = Pattern.compile("(?i)spawns?\\s+in\\s+(\\d+)");
    private static final Pattern TIER = Pattern.compile("(?i)tier\\s+([IVX]+|\\d)");
    private static final Pattern NUMBER_LINE = Pattern.compile("^(.*?):\\s*(\\d+)\\s*$");

    /**
     * Guarded by the class lock through onModeChange; fireModeChange iterates a copy so listeners
     * may register more listeners.
     */
    private static final java.util.List<java.util.function.Consumer<GameSession>> MODE_LISTENERS =
            new java.util.ArrayList<>();

    private static final GameSession INSTANCE = new GameSession();

    public static GameSession get() {
        return INSTANCE;
    }

    public static void register() {
        // Every chat line this client can see, folded into the session stats.
        net.bravovan.velo.client.pvp.PvpCompat.onChatText(text ->
                INSTANCE.onChat(ServerData.plain(text)));
    }

    /** Run whenever the detected game mode changes. */
    public static synchronized void onModeChange(java.util.function.Consumer<GameSession> listener) {
        MODE_LISTENERS.add(listener);
    }

    private String address;
    private ServerPacks.Pack pack = ServerPacks.forHost(null);
    private ServerPacks.Mode mode = ServerPacks.Mode.OTHER;

    private java.util.List<String> sidebar = java.util.List.of();
    private java.util.List<Team> teams = java.util.List.of();
    /** Label -> live timer; rows the sidebar no longer lists are dropped. */
    private final java.util.Map<String, Timer> timers = new java.util.LinkedHashMap<>();
    /** Per-timer history: label -> {last seconds, counts down (1) / up (-1) / unknown (0)}. */
    private final java.util.Map<String, int[]> timerHistory = new java.util.LinkedHashMap<>();
    private java.util.List<Generator> generators = java.util.List.of();
    /** "Other" sidebar lines, cached so other code can look values up cheaply. */
    private final java.util.Map<String, String> sidebarValues = new java.util.LinkedHashMap<>();

    private int ticks;

    // Current-game stats: they mean "since this match started", not the session.
    private int kills;
    private int finals;
    private int beds;
    private int deaths;
    private long gameStartedAt;

    // Cross-game stats: they survive games but reset when you leave the server
    // (see tick()).
    private int wins;
    private int losses;
    private int streak;
    private int bestStreak;

    // Session-lifetime stats: the same readouts, but they keep counting across
    // games and only reset when you leave a server.
    private int sessionKills;
    private int sessionFinals;
    private int sessionBeds;
    private int sessionDeaths;

    /** A game has ended; further win/loss lines are ignored until the next one starts. */
    private boolean gameOver;

    private GameSession() {
    }

    /**
     * Called every tick: tracks the server, refreshes the sidebar and mode
     * every 10 ticks, and parses the sidebar only when an overlay is on.
     */
    public synchronized void tick(boolean anyOverlayOn) {
        String addr = ClientCompat.currentServerAddress();
        // Only when both the address and the player are gone is the client treated as off a
        // server; singleplayer has a player but a null address and still counts as online.
        if (addr == null && PvpCompat.localPlayer() == null) {
            if (address != null) {
                address = null;
                mode = ServerPacks.Mode.OTHER;
                fireModeChange();
            }
            return;
        }

        if (!Objects.equals(addr, address)) {
            address = addr;
            pack = ServerPacks.forHost(addr);
            // "Session" means this server session, so re-joining resets it.
            bestStreak = 0;
            streak = 0;
            losses = wins = sessionDeaths = sessionBeds = sessionFinals = sessionKills = 0;
            resetGame();
        }

        // The sidebar and mode are only re-read every 10th tick, and generators every 20th, to
        // keep the parsing cheap.
        if (++ticks % 10 != 0) {
            return;
        }

        sidebar = ServerData.sidebar();
        ServerPacks.Mode detected = ServerPacks.detect(sidebar);
        if (detected != mode) {
            mode = detected;
            // Entering the lobby clears the per-game counters, timers, teams and generators but
            // keeps wins, losses and streaks.
            if (mode == ServerPacks.Mode.LOBBY) {
                resetGame();
            }
            fireModeChange();
        }

        if (!anyOverlayOn) {
            return;
        }
        parseSidebar();
        if (mode == ServerPacks.Mode.BEDWARS && ticks % 20 == 0) {
            readGenerators();
        }
    }

    private void fireModeChange() {
        for (java.util.function.Consumer<GameSession> listener : java.util.List.copyOf(MODE_LISTENERS)) {
            try {
                listener.accept(this);
            } catch (RuntimeException e) {
                net.bravovan.velo.BravoVan.LOGGER.warn("Game mode listener failed", e);
            }
        }
    }

    private void resetGame() {
        kills = finals = beds = deaths = 0;
        gameStartedAt = 0;
        gameOver = false;
        timers.clear();
        timerHistory.clear();
        teams = java.util.List.of();
        generators = java.util.List.of();
    }

    private void parseSidebar() {
        java.util.List<Team> teamList = new java.util.ArrayList<>();
        sidebarValues.clear();
        long now = System.currentTimeMillis();
        java.util.Set<String> seen = new java.util.HashSet<>();

        // Starts at 1 so the first sidebar line, the title, is never parsed as a team, timer or
        // value.
        for (int i = 1; i < sidebar.size(); i++) {
            String line = sidebar.get(i);
            Matcher team = TEAM.matcher(line);
            if (team.matches()) {
                teamList.add(new Team(team.group(1), team.group(2), team.group(3),
                        team.group(4) != null || line.endsWith("YOU")));
                continue;
            }

            Matcher timer = TIMER.matcher(line);
            if (timer.matches()) {
                // Label is cleaned of trailing colons and spaces so "Diamond II in 1:23" and
                // "Diamond II: 1:23" share a key; 1:23 gives 83 seconds.
                String label = timer.group(1).strip().replaceFirst("[:\\s]+$", "");
                int secs = Integer.parseInt(timer.group(2)) * 60 + Integer.parseInt(timer.group(3));
                seen.add(label);
                // Direction from the last reading: down is 1, up is -1, and an
                // unchanged value keeps the previous direction.
                int[] hist = timerHistory.get(label);
                boolean down = hist != null && secs < hist[0];
                boolean up = hist != null && secs > hist[0];
                timerHistory.put(label, new int[] {
                        secs, down ? 1 : up ? -1 : (hist == null ? 0 : hist[1])});
                int dir = timerHistory.get(label)[1];
                // Keep only countdowns; counting-up and elapsed-time rows are dropped.
                if (dir >= 0
                        && !label.toLowerCase(java.util.Locale.ROOT).matches(".*\\b(time|duration|elapsed|played)\\b.*")) {
                    // The end time is re-based on every parse, so a sidebar that pauses keeps the
                    // timer from drifting.
                    timers.put(label, new Timer(label, now + secs * 1000L));
                } else {
                    timers.remove(label);
                }
                continue;
            }

            Matcher number = NUMBER_LINE.matcher(line);
            if (number.matches()) {
                sidebarValues.put(number.group(1).strip(), number.group(2));
            } else if (line.contains(":")) {
                // Split on the first colon only, so a value like "12:30" keeps its own colons.
                String[] kv = line.split(":", 2);
                sidebarValues.put(kv[0].strip(), kv[1].strip());
            }
        }
        // Never show a countdown the sidebar stopped listing.
        timers.keySet().retainAll(seen);
        teams = teamList;
    }

    /**
     * Scan nearby holograms for generator spawn timers, pairing each with the
     * generator name and tier floating next to it. Sorted nearest first.
     */
    private void readGenerators() {
        java.util.List<ServerData.Hologram> holos = ServerData.holograms(48);
        java.util.List<Generator> found = new java.util.ArrayList<>();
        // The scan needs the player's position for distances; without a player the previous
        // generator list is kept.
        net.minecraft.class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            return;
        }
        double sx = PvpCompat.x(self);
        double sz = PvpCompat.z(self);
        for (ServerData.Hologram timer : holos) {
            Matcher spawn = SPAWNS_IN.matcher(timer.text());
            if (!spawn.find()) {
                continue;
            }
            // The timer only means something with a generator card attached.
            String kind = null;
            String tier = "";
            for (ServerData.Hologram other : holos) {
                // A label card counts as part of the same generator when within 1.5 blocks
                // sideways and 2.5 blocks vertically of the timer hologram; the timer itself is
                // included in this scan.
                if (Math.abs(other.x() - timer.x()) > 1.5
                        || Math.abs(other.z() - timer.z()) > 1.5
                        || Math.abs(other.y() - timer.y()) > 2.5) {
                    continue;
                }
                String t = other.text().toLowerCase(java.util.Locale.ROOT);
                if (t.contains("diamond")) {
                    kind = "Diamond";
                } else if (t.contains("emerald")) {
                    kind = "Emerald";
                }
                Matcher tm = TIER.matcher(other.text());
                if (tm.find()) {
                    tier = tm.group(1);
                }
            }
            // Only diamond and emerald generators are reported; other timers with "spawns in" text
            // are skipped.
            if (kind == null) {
                continue;
            }
            found.add(new Generator(kind, tier, Integer.parseInt(spawn.group(1)),
                    Math.hypot(timer.x() - sx, timer.z() - sz)));
        }
        found.sort(java.util.Comparator.comparingDouble(Generator::distance));
        generators = found;
    }

    /**
     * Fold one chat line into the stats. Only lines naming the local player
     * count towards kills, finals, beds and deaths.
     */
    synchronized void onChat(String text) {
        // Chat from before the first tick on a server is dropped, since no address is known yet.
        if (text.isEmpty() || address == null) {
            return;
        }
        String me = ServerData.localName();
        if (me.isEmpty()) {
            return;
        }
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        boolean hasColon = text.contains(": ");
        // Player chat ("Name: ...") is ignored unless it carries a final-kill,
        // bed-destruction or winner marker.
        if (hasColon && !lower.contains("final kill") && !lower.startsWith("bed destruction")
                && !lower.startsWith("winner")) {
            return;
        }

        // A round begins - reset the previous match's counters if it ended
        // or never started.
        if (lower.contains("protect your bed") || lower.contains("cages opened")
                || lower.contains("the game has started") || lower.contains("the game starts in 1 second")
                || lower.contains("game started") || lower.matches(".*\\bfight!?\\s*$")) {
            // Several start messages may arrive for one round; counters only reset if the last
            // game ended or none had started, but the start time always moves.
            if (gameStartedAt == 0 || gameOver) {
                kills = finals = beds = deaths = 0;
                gameOver = false;
            }
            gameStartedAt = System.currentTimeMillis();
            return;
        }

        boolean involvesMe = containsName(text, me);

        // Bed lines come before the death check: "X destroyed your bed" is
        // a bed message, not a kill on you.
        if (lower.startsWith("bed destruction") || lower.contains("bed was destroyed")
                || lower.contains("bed has been destroyed")) {
            // Your name plus "your bed" means your own bed was lost, which must not count as a bed
            // broken by you.
            if (involvesMe && !lower.contains("your bed")) {
                beds++;
                sessionBeds++;
            }
            return;
        }

        // Win/loss lines: "victory"/"game over" are the local player's own
        // result; "WINNER -" names people and counts as a win only when
        // you're among them.
        if (isWin(lower, text, me)) {
            endGame(true);
            return;
        }
        if (isLoss(lower, text, me)) {
            endGame(false);
            return;
        }

        // Death/kill lines naming you: starting with your name means you died,
        // otherwise the kill (or final kill) is credited to you.
        if (involvesMe && looksLikeDeath(lower)) {
            boolean fk = lower.contains("final kill");
            // Leading [rank] tags are stripped first, so "[MVP] Me was slain by X" is a death and
            // "X was slain by Me" a kill.
            if (startsWithName(text, me)) {
                deaths++;
                sessionDeaths++;
                // In bedwars a final death is already covered by the game's own win/loss lines, so
                // only other modes end the game here.
                if (fk && mode != ServerPacks.Mode.BEDWARS) {
                    // Outside bedwars a final death ends the game.
                    endGame(false);
                }
            } else if (fk) {
                finals++;
                sessionFinals++;
            } else {
                kills++;
                sessionKills++;
            }
        }
    }

    /** Words typical of death and kill messages. */
    private static boolean looksLikeDeath(String lower) {
        // "by" alone counts, so many lines naming you with "by" in them will be treated as a kill
        // or death.
        return lower.matches(".*\\b(killed|slain|died|was shot|knocked|void|fell|blown up|pummeled|eliminated"
                + "|murdered|destroyed|struck|thrown|squashed|burnt|burned|by|final kill|meet|doomed|tried to)\\b.*");
    }

    private boolean isWin(String lower, String text, String me) {
        return lower.matches("^\\s*(victory!?|you won.*|you win.*|#1 victory.*)$")
                || (lower.matches("^\\s*winners?\\s*[-:].*") && containsName(text, me))
                || (startsWithName(text, me) && lower.matches(".*\\bwon (the )?(game|duel|match|round).*"));
    }

    private boolean isLoss(String lower, String text, String me) {
        return lower.matches("^\\s*(game over!?|you lost.*|you died!.*|defeat!?)$")
                || (lower.matches("^\\s*winners?\\s*[-:].*") && !containsName(text, me));
    }

    private void endGame(boolean won) {
        // Only the first result of a game counts; repeated win or loss lines are ignored until a
        // start message clears gameOver.
        if (gameOver) {
            return;
        }
        gameOver = true;
        if (won) {
            wins++;
            streak++;
            // bestStreak only grows; a loss resets streak but leaves the best.
            bestStreak = Math.max(bestStreak, streak);
        } else {
            losses++;
            streak = 0;
        }
    }

    private static boolean containsName(String text, String name) {
        // The name is quoted and bounded by non-name characters, so "Me" does not match inside
        // "Meow" or "xMe".
        return Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])")
                .matcher(text).find();
    }

    private static boolean startsWithName(String text, String name) {
        String t = text.replaceFirst("^(\\[[^\\]]*\\]\\s*)+", "").strip();
        // Requires a space or apostrophe after the name, so a longer name that begins with yours
        // does not count.
        return t.startsWith(name + " ") || t.startsWith(name + "'");
    }

    public synchronized ServerPacks.Pack pack() {
        return pack;
    }

    public synchronized ServerPacks.Mode mode() {
        return mode;
    }

    public synchronized boolean online() {
        return address != null;
    }

    public synchronized java.util.List<Team> teams() {
        return teams;
    }

    public synchronized java.util.List<Timer> timers() {
        // Copied because the map is mutated on the tick thread; the team and generator lists are
        // replaced, never mutated, so they can be handed out directly.
        return java.util.List.copyOf(timers.values());
    }

    public synchronized java.util.List<Generator> generators() {
        return generators;
    }

    /** A sidebar value by label, case-insensitive (e.g. "Bed", "Beds", "Kills"). */
    public synchronized String sidebarValue(String... labels) {
        // Labels are tried in the order given, so the first label found wins even if a later one
        // also exists.
        for (String label : labels) {
            for (java.util.Map.Entry<String, String> e : sidebarValues.entrySet()) {
                if (e.getKey().equalsIgnoreCase(label)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    public synchronized int kills() {
        return kills;
    }

    public synchronized int finals() {
        return finals;
    }

    public synchronized int beds() {
        return beds;
    }

    public synchronized int deaths() {
        return deaths;
    }

    public synchronized long gameStartedAt() {
        return gameStartedAt;
    }

    public synchronized int wins() {
        return wins;
    }

    public synchronized int losses() {
        return losses;
    }

    public synchronized int streak() {
        return streak;
    }

    public synchronized int bestStreak() {
        return bestStreak;
    }

    /** Session equivalents of the readouts above - reset on leaving a server. */
    public synchronized int sessionKills() {
        return sessionKills;
    }

    public synchronized int sessionFinals() {
        return sessionFinals;
    }

    public synchronized int sessionBeds() {
        return sessionBeds;
    }

    public synchronized int sessionDeaths() {
        return sessionDeaths;
    }

    public synchronized String serverName() {
        return pack.name();
    }
}
