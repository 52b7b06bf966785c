package net.bravovan.velo.client.gui.window;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.ConfigField;

// Implemented by modules that provide a dashboard: stats plus optional
// card and section customizations.

@Environment(EnvType.CLIENT)
public interface ModuleDashboard {

    // One metric tile, with an optional meter value and graph flag

    @Environment(EnvType.CLIENT)
    record Stat(String label,
                String value,
                String note,
                int color,
                float meter,
                boolean graph) {

        public Stat(String label, String value, String note, int color) {
            // A meter of -1 and graph false mark a stat with no meter or graph.
            this(label, value, note, color, -1.0F, false);
        }
    }

    List<Stat> dashboardStats();

    // Names the field whose choice the card shows; null for none
    default String cardChoice() {
        return null;
    }

    // Description shown for an option on the card
    default String cardBlurb(String option) {
        // Empty string rather than null, so callers can draw it without a check.
        return "";
    }

    // Optional status label for an option; null for none
    default String cardStatus(String option) {
        return null;
    }

    // Meter values the card draws for an option; null for none
    default int[] cardMeters(String option) {
        return null;
    }

    // Optional summary for a section
    default String sectionSummary(String section) {
        return null;
    }

    // Optional tip line for the dashboard
    default String dashboardTip() {
        return null;
    }

    // Optional hint for a section
    default String sectionHint(String section) {
        return null;
    }

    // When non null the named section renders these fields instead of
    // its default ones
    default List<ConfigField> sectionOverride(String section) {
        return null;
    }

    // Called when the dashboard opens
    default void dashboardOpened() {
    }

    // Called when the dashboard closes
    default void dashboardClosed() {
    }
}
