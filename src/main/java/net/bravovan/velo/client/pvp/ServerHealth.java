/*
 * Keeps the latest health number seen for each entity id. Numbers come from text passed to
 * observe, or from floating text scanned over other players on every fifth tick while either of
 * two modules is on. parse pulls the number out with three patterns tried in turn, and get returns
 * it only while it is at most 3000 ms old. Every read and write of the shared map happens under
 * the class lock.
 */
package net.bravovan.velo.client.pvp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Reads server-reported health numbers from floating text and scoreboard readouts.
 * Readings older than three seconds are ignored.
 */
@Environment(EnvType.CLIENT)
public final class ServerHealth {

    @Environment(EnvType.CLIENT)
    private record Reading(float value, long atMillis) {
    }

    private static final Pattern BEFORE_HEART =
            Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*[❤♥❣♡]");

    private static final Pattern AFTER_HEART =
            Pattern.compile("[❤♥❣♡]\\s*(\\d+(?:[.,]\\d+)?)");

    /**
     * Two alternatives: a number before "hp" or "health", captured in group 1, or a number after
     * it with an optional colon, captured in group 2; each match sets only one of the two groups.
     */
    private static final Pattern NAMED =
            Pattern.compile("(?i)(\\d+(?:[.,]\\d+)?)\\s*(?:hp|health)\\b|(?i)\\b(?:hp|health)\\s*:?\\s*(\\d+(?:[.,]\\d+)?)");

    private static final Map<Integer, Reading> READINGS = new HashMap<>();
    private static int ticks;

    private ServerHealth() {
    }

    /**
     * The score text wins over the name: the name is parsed only when the score yields nothing,
     * and a reading is stored only when one of them yields a number.
     */
    public static synchronized void observe(int entityId, String name, String score) {
        Float value = parse(score);
        if (value == null) {
            value = parse(name);
        }
        if (value != null) {
            READINGS.put(entityId, new Reading(value, System.currentTimeMillis()));
        }
    }

    public static void tick() {
        // Scans only on every fifth call, and skips entirely when both modules are off.
        if (++ticks % 5 != 0
                || (!enabled("health-indicator") && !enabled("damage-numbers"))) {
            return;
        }
        for (class_1309 player : PvpCompat.otherPlayers()) {
            for (String text : PvpCompat.floatingTextAbove(player)) {
                Float value = parse(text);
                if (value != null) {
                    synchronized (ServerHealth.class) {
                        READINGS.put(player.method_5628(),
                                new Reading(value, System.currentTimeMillis()));
                    }
                    // The first parsable line above a player wins; later lines above the same
                    // player are not read.
                    break;
                }
            }
        }
    }

    private static boolean enabled(String id) {
        return ModuleRegistry.get(id).map(net.bravovan.velo.module.Module::isEnabled)
                .orElse(false);
    }

    public static synchronized Float get(int entityId) {
        Reading reading = READINGS.get(entityId);
        // Expiry uses a strict greater-than, so a reading stamped at 10000 ms is still returned at
        // 13000 and becomes null at 13001.
        if (reading == null || System.currentTimeMillis() - reading.atMillis() > 3000L) {
            return null;
        }
        return reading.value();
    }

    /** Pulls a number that is visibly a health readout out of a floating-text line. */
    static Float parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Both heart patterns are tried before NAMED, so a line holding a number beside a heart
        // and another number beside "hp" yields the heart one.
        for (Pattern pattern : new Pattern[] { BEFORE_HEART, AFTER_HEART, NAMED }) {
            Matcher m = pattern.matcher(text);
            if (m.find()) {
                // The heart patterns have one group. For NAMED, group 1 is null when the second
                // alternative matched, so group 2 is used. Example: "HP: 12,5" gives "12,5", which
                // is read as 12.5 after the comma becomes a dot.
                String number = m.group(1) != null ? m.group(1)
                        : m.groupCount() > 1 ? m.group(2) : null;
                if (number != null) {
                    try {
                        return Float.parseFloat(number.replace(',', '.'));
                    } catch (NumberFormatException ignored) {
                        // keep scanning
                    }
                }
            }
        }
        return null;
    }
}
