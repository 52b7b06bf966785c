/*
 * Keeps the chat settings on one module instance, which the constructor stores in a static field.
 * Each static getter goes through on(), so it returns the stored setting only while that instance
 * exists and is enabled. Otherwise it returns a neutral default: false, null, an empty list, or
 * 100 history lines. configFields binds the same fields to the settings UI, and the history slider
 * snaps to steps of 50.
 */
package net.bravovan.velo.client.modules.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Chat quality-of-life: message stacking (5x), timestamps, mention highlighting with a sound,
 * hidden spam words and a configurable chat history length.
 */
@Environment(EnvType.CLIENT)
public final class ChatTweaksModule extends AbstractModule implements Configurable {

    /**
     * "Off" is a sentinel; every other entry is handed out as a time pattern by
     * timestampPattern().
     */
    private static final List<String> TIME_FORMATS = List.of("Off", "HH:mm", "HH:mm:ss", "h:mm a");

    /**
     * Set by the constructor, so the getters follow the most recently built instance.
     */
    private static ChatTweaksModule instance;
    /** Re-entry guard for the chat handling elsewhere in the client. */
    public static boolean reentry;

    private boolean stack = true;
    private boolean stackAnywhere = false;
    private String timestamps = "Off";
    private boolean mentions = true;
    private boolean mentionSound = true;
    private String hidden = "";
    private double history = 500;

    public ChatTweaksModule() {
        super("chat-tweaks", "Chat",
                "Stacks repeated messages as (5x), timestamps, highlights your name, hides spam words, longer history.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
    }

    /**
     * Reads the static field once into a local, so the null check and the enabled check use the
     * same object.
     */
    private static ChatTweaksModule on() {
        ChatTweaksModule m = instance;
        return m != null && m.isEnabled() ? m : null;
    }

    public static boolean stacking() {
        ChatTweaksModule m = on();
        return m != null && m.stack;
    }

    public static boolean stackAnywhere() {
        ChatTweaksModule m = on();
        return m != null && m.stackAnywhere;
    }

    /** The chosen timestamp pattern, or null when timestamps are off. */
    public static String timestampPattern() {
        ChatTweaksModule m = on();
        // Returns null both when the module is off and when "Off" is chosen, so callers only need
        // a null check.
        return m == null || m.timestamps.equals("Off") ? null : m.timestamps;
    }

    public static boolean mentions() {
        ChatTweaksModule m = on();
        return m != null && m.mentions;
    }

    public static boolean mentionSound() {
        ChatTweaksModule m = on();
        return m != null && m.mentionSound;
    }

    /** The lowercased spam words, comma-separated in the config. */
    public static List<String> hiddenWords() {
        ChatTweaksModule m = on();
        // Returns an empty list both for a blank setting and for a disabled module, so callers
        // need no null check.
        if (m == null || m.hidden.isBlank()) return List.of();
        List<String> words = new ArrayList<>();
        // Builds a new list on every call; for example " Joined the Lobby, ,[AD]" becomes ["joined
        // the lobby", "[ad]"] because of strip, lowercasing and skipping empty pieces.
        for (String word : m.hidden.split(",")) {
            String w = word.strip().toLowerCase(Locale.ROOT);
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    public static int historyLimit() {
        ChatTweaksModule m = on();
        // A disabled module falls back to 100, which equals the slider minimum; enabled values are
        // rounded from the stored double.
        return m == null ? 100 : (int) Math.round(m.history);
    }

    @Override
    public List<ConfigField> configFields() {
        // The history setter snaps to multiples of 50: 525 gives Math.round(10.5) = 11, stored as
        // 550. A null text value is stored as an empty string, so hiddenWords() can call isBlank
        // safely.
        return List.of(
                new ConfigField.ToggleField("Stack Repeated Messages (5x)", () -> stack, v -> stack = v),
                new ConfigField.ToggleField("Stack Even With Messages Between", () -> stackAnywhere, v -> stackAnywhere = v),
                new ConfigField.ChoiceField("Timestamps", TIME_FORMATS, () -> timestamps, v -> timestamps = v),
                new ConfigField.ToggleField("Highlight My Name", () -> mentions, v -> mentions = v),
                new ConfigField.ToggleField("Sound When Mentioned", () -> mentionSound, v -> mentionSound = v),
                new ConfigField.TextField("Hide Messages With", "e.g. joined the lobby, [AD]", () -> hidden, v -> hidden = v == null ? "" : v),
                new ConfigField.SliderField("Chat History (lines)", 100, 2000, () -> history, v -> history = Math.round(v / 50) * 50, v -> String.valueOf((int) Math.round(v)))
        );
    }
}
