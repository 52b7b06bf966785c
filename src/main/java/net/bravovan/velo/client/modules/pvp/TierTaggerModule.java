/*
 * Holds the settings for showing players' tiers in name tags and the tab list, and exposes them
 * through the static active() so rendering code can read them only while the module is on. Each
 * setter in configFields(), onEnable() and onDisable() increments the static settingsVersion, so
 * readers can compare it with a stored value to spot a change. Construction saves the instance and
 * registers a per-tick hook that calls TierData.tick() only while this instance is enabled. The
 * hold key for seeing all tiers is registered once, when the class is initialised.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.tiers.TierData;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Tier Tagger — shows players' PvP tiers (PvPTiers or SubTiers) next to their
 * name: above their head in the world and in the tab list. Configure which tier
 * list + which mode, where it shows, and the tier's look (game-mode icon,
 * retired tiers, peak-tier).
 */
@Environment(EnvType.CLIENT)
public final class TierTaggerModule extends AbstractModule implements Configurable {

    // ── modes ─────────────────────────────────────────────────────────────
    /** {display label, mode key} for PvPTiers modes. */
    public static final String[][] PVPTIERS_MODES = {
            {"Sword", "sword"}, {"Axe", "axe"}, {"Mace", "mace"}, {"Crystal", "crystal"},
            {"Pot", "pot"}, {"Neth Pot", "neth_pot"}, {"SMP", "smp"}, {"UHC", "uhc"} };

    /** {display label, mode key} for SubTiers modes. */
    public static final String[][] SUBTIERS_MODES = {
            {"Minecart", "minecart"}, {"Diamond SMP", "dia_smp"}, {"OG Vanilla", "og_vanilla"},
            {"Bed", "bed"}, {"Bow", "bow"}, {"Speed", "speed"}, {"Debuff", "debuff"},
            {"Creeper", "creeper"}, {"Trident", "trident"}, {"Manhunt", "manhunt"},
            {"Elytra", "elytra"}, {"Diamond Crystal", "dia_crystal"} };

    /** "Best tier" choice label (no mode key). */
    public static final String BEST = "Best tier";

    /**
     * Set by the constructor, so the last instance built is the one active() returns.
     */
    private static TierTaggerModule instance;

    // ── settings ──────────────────────────────────────────────────────────
    private String source = "PvPTiers"; // "PvPTiers" | "SubTiers"
    /**
     * Each list keeps its own selection, so switching sources restores that list's previous mode.
     */
    private String pvpMode = BEST;
    private String subMode = BEST;
    private boolean nameTags = true;
    private boolean tabList = true;
    private boolean icon = true;
    private boolean retired = true;
    private boolean peak = false;
    private String side = "After the name"; // "After the name" | "Before the name"
    private boolean showOwn = true;

    /** Hold to see all of a player's tiers (G by default). */
    public static final class_304 ALL_TIERS_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.all_tiers", class_3675.class_307.field_1668, 71,
            VeloKeybinds.CATEGORY));

    /** Bumped on every settings change and on enable/disable. */
    public static int settingsVersion;

    public TierTaggerModule() {
        super("tier-tagger", "Tier Tagger",
                "Shows players' PvP tiers (PvPTiers, SubTiers) next to their name - above their head and in the tab list.",
                ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // Tick the tier data every client tick while the module is on.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (isEnabled()) {
                TierData.tick();
            }
        });
    }

    /** The active instance, or null if the module is off. */
    public static TierTaggerModule active() {
        TierTaggerModule m = instance;
        return m != null && m.isEnabled() ? m : null;
    }

    public boolean subTiers() {
        return source.equals("SubTiers");
    }

    /** The mode key for the current source + selection, or {@code null} for "best". */
    public String modeKey() {
        // The label is matched against the first column of the active list. For example, with
        // SubTiers and "Diamond SMP" the result is "dia_smp", while BEST matches no row and falls
        // through to null.
        String label = subTiers() ? subMode : pvpMode;
        for (String[] m : subTiers() ? SUBTIERS_MODES : PVPTIERS_MODES) {
            if (m[0].equals(label)) {
                return m[1];
            }
        }
        return null; // BEST
    }

    public boolean nameTags() { return nameTags; }
    public boolean tabList() { return tabList; }
    public boolean icon() { return icon; }
    public boolean retired() { return retired; }
    public boolean peak() { return peak; }
    public boolean showOwn() { return showOwn; }
    /**
     * Any side value other than the exact "Before the name" places the tier after the name.
     */
    public boolean before() { return side.equals("Before the name"); }

    private static List<String> labels(String[][] modes) {
        List<String> out = new ArrayList<>();
        // BEST always comes first, followed by the labels in array order, so the PvPTiers choice
        // list has 9 entries.
        out.add(BEST);
        for (String[] m : modes) {
            out.add(m[0]);
        }
        return out;
    }

    @Override
    public List<ConfigField> configFields() {
        // Every setter increments settingsVersion after writing the field. A new setting added
        // here needs the same step, or cached tier text will not notice the change.
        return List.of(
                new ConfigField.ChoiceField("Tier list", List.of("PvPTiers", "SubTiers"),
                        () -> source, v -> {
                    source = v;
                    settingsVersion++;
                }),
                new ConfigField.ChoiceField("PvPTiers mode", labels(PVPTIERS_MODES),
                        () -> pvpMode, v -> {
                    pvpMode = v;
                    settingsVersion++;
                }),
                new ConfigField.ChoiceField("SubTiers mode", labels(SUBTIERS_MODES),
                        () -> subMode, v -> {
                    subMode = v;
                    settingsVersion++;
                }),
                new ConfigField.HeaderField("Where"),
                new ConfigField.ToggleField("Above heads", () -> nameTags, v -> {
                    nameTags = v;
                    settingsVersion++;
                }),
                new ConfigField.ToggleField("Tab list", () -> tabList, v -> {
                    tabList = v;
                    settingsVersion++;
                }),
                new ConfigField.ToggleField("Show my own tier", () -> showOwn, v -> {
                    showOwn = v;
                    settingsVersion++;
                }),
                new ConfigField.ChoiceField("Position", List.of("After the name", "Before the name"),
                        () -> side, v -> {
                    side = v;
                    settingsVersion++;
                }),
                new ConfigField.HeaderField("Look"),
                new ConfigField.ToggleField("Game mode icon", () -> icon, v -> {
                    icon = v;
                    settingsVersion++;
                }),
                new ConfigField.ToggleField("Show retired tiers", () -> retired, v -> {
                    retired = v;
                    settingsVersion++;
                }),
                new ConfigField.ToggleField("Show peak when higher", () -> peak, v -> {
                    peak = v;
                    settingsVersion++;
                }),
                new ConfigField.HeaderField("All tiers"),
                KeybindConfig.field("Hold to see all tiers", ALL_TIERS_KEY));
    }

    @Override
    public void onEnable() {
        // Enabling changes what active() returns, so readers holding a version number rebuild
        // their state.
        settingsVersion++;
    }

    @Override
    public void onDisable() {
        settingsVersion++;
    }
}
