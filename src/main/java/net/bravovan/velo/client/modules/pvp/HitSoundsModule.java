/*
 * Plays a chosen sound through PvpCompat when the local player's hits land, with a separate choice
 * for crits. A listener registered in the constructor maps the chosen label to a sound id through
 * SOUNDS and, when enabled, raises the pitch with the combo count from CombatTracker. Volume and
 * pitch come from sliders that snap to steps of 0.05.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Plays a sound only your client hears when your hits land - another one for crits. */
@Environment(EnvType.CLIENT)
public final class HitSoundsModule extends AbstractModule implements Configurable {

    /** Label -> sound id. */
    private static final Map<String, String> SOUNDS = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, so Off leads the choice list; its empty id
        // means no sound plays.
        SOUNDS.put("Off", "");
        SOUNDS.put("Ding (Arrow Hit)", "minecraft:entity.arrow.hit_player");
        SOUNDS.put("XP Orb", "minecraft:entity.experience_orb.pickup");
        SOUNDS.put("Bell", "minecraft:block.bell.use");
        SOUNDS.put("Pling", "minecraft:block.note_block.pling");
        SOUNDS.put("Chime", "minecraft:block.amethyst_block.chime");
        SOUNDS.put("Click", "minecraft:ui.button.click");
        SOUNDS.put("Anvil", "minecraft:block.anvil.land");
        SOUNDS.put("Crit (Vanilla)", "minecraft:entity.player.attack.crit");
        SOUNDS.put("Strong Hit", "minecraft:entity.player.attack.strong");
        SOUNDS.put("Bass", "minecraft:block.note_block.bass");
    }

    private String hitSound = "Ding (Arrow Hit)";
    private String critSound = "Pling";
    private double volume = 0.7;
    private double pitch = 1.0;
    private boolean pitchUpWithCombo = true;
    private boolean onMobs = false;

    public HitSoundsModule() {
        super("hit-sounds", "Hit Sounds",
                "Plays a sound only you hear when your hits land - another one for crits.",
                ModuleCategory.PVP, SafetyTag.COSMETIC_ONLY, false);
        CombatTracker.addListener((target, ownHit, crit) -> {
            // Only the player's own hits count; the listener stays registered, so the enabled
            // check runs on each hit.
            if (!isEnabled() || !ownHit) return;
            if (!onMobs && !PvpCompat.isPlayer(target)) return;
            // A label missing from SOUNDS falls back to the empty id and plays nothing.
            String id = SOUNDS.getOrDefault(crit ? critSound : hitSound, "");
            if (id.isEmpty()) return;
            float p = (float) pitch;
            // Each hit past the first adds 0.08, up to 0.6: at pitch 1.0, combo 4 gives 1.24,
            // combo 9 is capped at 1.6, and combo 0 or 1 adds nothing.
            if (pitchUpWithCombo) p += Math.min(0.6f, Math.max(0, CombatTracker.combo() - 1) * 0.08f);
            PvpCompat.playUiSound(id, p, (float) volume);
        });
    }

    @Override
    public List<ConfigField> configFields() {
        // Copies the keys in map order for both choice fields.
        List<String> names = new ArrayList<>(SOUNDS.keySet());
        // Volume and pitch snap to multiples of 0.05, so 0.73 becomes 0.75; pitch prints with two
        // decimals under Locale.ROOT so the separator is always a dot.
        return List.of(
                new ConfigField.ChoiceField("Hit Sound", names, () -> hitSound, v -> hitSound = v),
                new ConfigField.ChoiceField("Crit Sound", names, () -> critSound, v -> critSound = v),
                new ConfigField.SliderField("Volume", 0.1, 1.0, () -> volume,
                        v -> volume = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"),
                new ConfigField.SliderField("Pitch", 0.5, 2.0, () -> pitch,
                        v -> pitch = Math.round(v * 20) / 20.0, v -> String.format(Locale.ROOT, "%.2f", v)),
                new ConfigField.ToggleField("Higher Pitch With Combo", () -> pitchUpWithCombo,
                        v -> pitchUpWithCombo = v),
                new ConfigField.ToggleField("Also On Mobs", () -> onMobs, v -> onMobs = v)
        );
    }
}
