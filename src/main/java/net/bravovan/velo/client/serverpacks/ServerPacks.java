package net.bravovan.velo.client.serverpacks;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Server-aware "data packs": knowledge about how networks present their data so
 * progression values and game modes can be read off the sidebar and tab list.
 *
 * <p>This class holds the data: known networks and the regexes their rank
 * prefixes follow. Pack detection goes by the connected host.
 */
@Environment(EnvType.CLIENT)
public final class ServerPacks {

    private ServerPacks() {
    }

    /** The game mode the player is currently in, whatever the pack. */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        BEDWARS("Bed Wars"),
        SKYWARS("SkyWars"),
        DUELS("Duels"),
        PRACTICE("Practice"),
        BRIDGE("The Bridge"),
        BUILD_BATTLE("Build Battle"),
        MURDER_MYSTERY("Murder Mystery"),
        UHC("UHC"),
        PIT("The Pit"),
        SKYBLOCK("SkyBlock"),
        EGGWARS("EggWars"),
        KITPVP("KitPvP"),
        PARKOUR("Parkour"),
        LOBBY("Lobby"),
        OTHER("In game");

        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    /** A known network: host matchers plus how to read its progression value. */
    @Environment(EnvType.CLIENT)
    public record Pack(String id, String name, List<String> hosts, Pattern levelPattern, String levelLabel) {

        boolean matches(String host) {
            for (String h : hosts) {
                // Suffix matching needs the leading dot: "mc.hypixel.net" matches "hypixel.net",
                // but "nothypixel.net" does not.
                if (host.equals(h) || host.endsWith("." + h)) return true;
            }
            return false;
        }
    }

    // Progression values come in a few shapes across networks; each pack uses
    // the pattern its rank prefixes follow, e.g. "[144\u2605" or "Lv42".
    private static final Pattern STARS = Pattern.compile("\\[(\\d{1,4})\\s?[\u272b\u272a\u269d\u2725\u2726\u2605\u2606\u2742\u273f]");
    private static final Pattern BRACKET_NUMBER = Pattern.compile("\\[(\\d{1,4})\\]");
    /**
     * Two alternatives each capture the number, so the value may sit in group 1 or group 2;
     * level() takes whichever group matched.
     */
    private static final Pattern ELO = Pattern.compile("(?:\\[|\\()?(\\d{3,4})(?:\\]|\\))?\\s*(?:ELO|Elo|elo)|(?:ELO|Elo)[: ]+(\\d{3,4})");
    /**
     * The bare "[n]" alternative lets LEVEL packs read a bracketed number even without a "Lv" or
     * "Level" word.
     */
    private static final Pattern LEVEL = Pattern.compile("(?:Lv\\.?|Lvl\\.?|Level)\\s*(\\d{1,4})|\\[(\\d{1,4})\\]");

    /** The networks this client understands. */
    public static final List<Pack> PACKS = List.of(
            new Pack("hypixel", "Hypixel", List.of("hypixel.net", "hypixel.io"), STARS, "Stars"),
            new Pack("minemen", "Minemen Club", List.of("minemen.club", "minemen.gg"), ELO, "ELO"),
            new Pack("pvpland", "PvP Land", List.of("pvp.land"), ELO, "ELO"),
            new Pack("pvpclub", "PvPClub", List.of("pvpclub.net", "pvpclub.eu", "pvpclub.com", "pvp.club"), ELO, "ELO"),
            new Pack("blocksmc", "BlocksMC", List.of("blocksmc.com"), BRACKET_NUMBER, "Level"),
            new Pack("pika", "Pika Network", List.of("pika-network.net", "pika.host"), LEVEL, "Level"),
            new Pack("jartex", "Jartex", List.of("jartex.fun", "jartexnetwork.com"), LEVEL, "Level"),
            new Pack("cubecraft", "CubeCraft", List.of("cubecraft.net"), LEVEL, "Level"),
            new Pack("mineplex", "Mineplex", List.of("mineplex.com"), LEVEL, "Level"),
            new Pack("mccisland", "MCC Island", List.of("mccisland.net"), LEVEL, "Level"),
            new Pack("hylex", "Hylex", List.of("hylex.net"), STARS, "Stars"),
            new Pack("coralmc", "CoralMC", List.of("coralmc.it"), LEVEL, "Level"),
            new Pack("mush", "Mush", List.of("mush.com.br"), LEVEL, "Level"),
            new Pack("bedwarspractice", "Bedwars Practice", List.of("bedwarspractice.club"), ELO, "ELO"),
            new Pack("ranked", "Ranked Bedwars", List.of("rbw.gg", "rankedbw.net"), ELO, "ELO"),
            new Pack("invadedlands", "InvadedLands", List.of("invadedlands.net"), LEVEL, "Level"),
            new Pack("hoplite", "Hoplite", List.of("hoplite.gg"), LEVEL, "Level"),
            new Pack("lunar", "Lunar Network", List.of("lunar.gg"), ELO, "ELO"),
            new Pack("zonix", "Zonix", List.of("zonix.us"), ELO, "ELO"),
            new Pack("vanity", "Vanity", List.of("vanitymc.co"), ELO, "ELO"));

    private static final Pack UNKNOWN = new Pack("other", "", List.of(), LEVEL, "Level");

    /** The pack whose host matches {@code address}, or a hostless pack for unknown servers. */
    public static Pack forHost(String address) {
        if (address == null || address.isBlank()) return UNKNOWN;
        // Only a trailing ":port" is removed, so "Play.Hypixel.net:25565" becomes
        // "play.hypixel.net" before matching.
        String host = address.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        // PACKS is checked in list order and the first match wins.
        for (Pack pack : PACKS) {
            if (pack.matches(host)) return pack;
        }
        // Unknown network: named after its host, read with the generic level pattern.
        return new Pack("other", host, List.of(), LEVEL, "Level");
    }

    /** Detect the game mode from the sidebar (plain lines, title first). */
    public static Mode detect(List<String> sidebar) {
        if (sidebar.isEmpty()) return Mode.OTHER;
        // Spaces are removed from the title only, so "BED WARS" and "BEDWARS" both match, while
        // body checks rely on the spaces they contain.
        String title = sidebar.get(0).toUpperCase(Locale.ROOT).replace(" ", "");
        String body = String.join("\n", sidebar.subList(1, sidebar.size())).toUpperCase(Locale.ROOT);
        // Order matters: Bed Wars and SkyWars checks run before the broad Duels, Practice and
        // Lobby body checks, because a game's sidebar can also mention words like "RANKED" or
        // "LOBBY".
        if (title.contains("BEDWARS") || body.contains("DIAMOND II") || body.contains("BED GONE")
                || body.contains("BEDS DESTROYED") || body.matches("(?s).*\\bR\\s+RED\\W.*")) {
            return Mode.BEDWARS;
        }
        if (title.contains("SKYWARS") || body.contains("REFILL")) return Mode.SKYWARS;
        if (title.contains("EGGWARS")) return Mode.EGGWARS;
        if (title.contains("BRIDGE")) return Mode.BRIDGE;
        if (title.contains("DUEL") || body.contains("OPPONENT")) return Mode.DUELS;
        if (title.contains("BUILDBATTLE") || body.contains("THEME:")) return Mode.BUILD_BATTLE;
        if (title.contains("MURDER")) return Mode.MURDER_MYSTERY;
        if (title.contains("UHC")) return Mode.UHC;
        if (title.contains("THEPIT") || title.equals("PIT")) return Mode.PIT;
        if (title.contains("SKYBLOCK")) return Mode.SKYBLOCK;
        if (title.contains("KITPVP") || title.contains("FFA")) return Mode.KITPVP;
        if (title.contains("PARKOUR")) return Mode.PARKOUR;
        if (title.contains("PRACTICE") || body.contains("IN QUEUE") || body.contains("FIGHTING")
                || body.contains("RANKED")) {
            // A practice sidebar showing an opponent or an active fight counts as a duel rather
            // than the practice lobby.
            return body.contains("OPPONENT") || body.contains("FIGHTING") ? Mode.DUELS : Mode.PRACTICE;
        }
        if (body.contains("LOBBY") || body.contains("HUB") || title.contains("LOBBY")) return Mode.LOBBY;
        return Mode.OTHER;
    }

    /** Best-effort progression value from a pack's pattern over arbitrary text, or -1. */
    public static int level(Pack pack, String shown) {
        Matcher m = pack.levelPattern().matcher(shown);
        if (m.find()) {
            // The first non-null group is the value, since patterns with alternatives put the
            // number in different groups.
            for (int g = 1; g <= m.groupCount(); g++) {
                if (m.group(g) != null) {
                    try {
                        // At most four digits are captured, so parsing cannot overflow; the catch
                        // only returns -1 instead of throwing.
                        return Integer.parseInt(m.group(g));
                    } catch (NumberFormatException ignored) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }
}
