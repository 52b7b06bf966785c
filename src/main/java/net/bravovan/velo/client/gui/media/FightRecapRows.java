/*
 * Turns a fight recap's JSON into label/value pairs in a fixed display order. Missing keys read as
 * zero. Accuracy and reach show "-" when there is nothing to measure, and damage and health are
 * shown in hearts.
 */
package net.bravovan.velo.client.gui.media;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The fight recap's stat rows, built from the recap's JSON. */
@Environment(EnvType.CLIENT)
public final class FightRecapRows {
    private FightRecapRows() {
    }

    /**
     * Returns eleven rows in a set order; the caller lays them out two to a line.
     */
    public static List<String[]> rows(JsonObject r) {
        List<String[]> rows = new ArrayList<>();
        int dealt = intField(r, "hitsDealt");
        int attacks = intField(r, "attacks");
        rows.add(new String[]{"Duration",
                String.format(Locale.ROOT, "%.1fs", doubleField(r, "durationMillis") / 1000.0)});
        rows.add(new String[]{"Hits dealt", String.valueOf(dealt)});
        rows.add(new String[]{"Hits taken", String.valueOf(intField(r, "hitsTaken"))});
        rows.add(new String[]{"Best combo", String.valueOf(intField(r, "bestCombo"))});
        rows.add(new String[]{"Crits", String.valueOf(intField(r, "crits"))});
        rows.add(new String[]{"Accuracy",
                attacks <= 0 ? "-" : Math.min(100, Math.round(dealt * 100f / attacks)) + "%"});
        // A reach of zero or less means none was recorded, so "-" is shown.
        rows.add(new String[]{"Avg reach", doubleField(r, "averageReach") <= 0 ? "-"
                : String.format(Locale.ROOT, "%.2f", doubleField(r, "averageReach"))});
        rows.add(new String[]{"Max reach", doubleField(r, "maxReach") <= 0 ? "-"
                : String.format(Locale.ROOT, "%.2f", doubleField(r, "maxReach"))});
        rows.add(new String[]{"Damage dealt", hearts(doubleField(r, "damageDealt"))});
        rows.add(new String[]{"Damage taken", hearts(doubleField(r, "damageTaken"))});
        rows.add(new String[]{"Your health", hearts(doubleField(r, "healthLeft"))});
        return rows;
    }

    /** Health is recorded in half-hearts: 8.0 -> "4.0 \u2764". */
    public static String hearts(double hp) {
        return String.format(Locale.ROOT, "%.1f \u2764", hp / 2.0);
    }

    private static int intField(JsonObject o, String key) {
        // An absent key reads as 0, so older or partial recaps still fill every row.
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static double doubleField(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0.0;
    }
}
