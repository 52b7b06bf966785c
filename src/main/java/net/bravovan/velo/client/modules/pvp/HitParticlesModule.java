/*
 * Adds particles on hit events reported by CombatTracker, choosing style, count and color by
 * whether the hit was ours, whether it was a crit and whether the target is a player. The listener
 * is registered once in the constructor and is not removed here, so each call first checks that
 * the module is enabled. Styles are plain strings from STYLES passed on to PvpCompat, with Off and
 * the combined Crit + Magic handled locally.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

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

/**
 * Spawns extra particles when your hits land - a separate look for normal hits
 * and crits.
 */
@Environment(EnvType.CLIENT)
public final class HitParticlesModule extends AbstractModule implements Configurable {

    /**
     * The same labels fill the choice fields and are passed on to PvpCompat as the particle kind.
     */
    private static final List<String> STYLES = List.of("Off", "Crit", "Magic", "Crit + Magic",
            "Blood", "Hearts", "Flame", "Soul", "Totem", "Sparks", "Notes", "Cloud", "Dust");

    private String hitStyle = "Crit";
    private double hitAmount = 6;
    private int hitColor = 0xFFFF3B3B;

    private String critStyle = "Crit + Magic";
    private double critAmount = 14;
    private int critColor = 0xFFFFD84A;

    private boolean onPlayers = true;
    private boolean onMobs = true;
    /**
     * Other players' hits default to Off, so nothing spawns for them until a style is chosen.
     */
    private String othersStyle = "Off";

    public HitParticlesModule() {
        super("hit-particles", "Hit Particles",
                "Extra particles when your hits land - a separate look for normal hits and crits.",
                ModuleCategory.PVP, SafetyTag.COSMETIC_ONLY, false);
        CombatTracker.addListener(this::onHit);
    }

    private void onHit(class_1309 target, boolean ownHit, boolean crit) {
        if (!isEnabled()) return;
        boolean player = PvpCompat.isPlayer(target);
        // Players and all other targets are filtered by separate toggles, so turning both off
        // skips every hit.
        if ((player && !onPlayers) || (!player && !onMobs)) return;

        // Hits by others use their own style but reuse the normal-hit amount and color.
        if (!ownHit) {
            spawn(target, othersStyle, (int) Math.round(hitAmount), hitColor);
        } else if (crit) {
            spawn(target, critStyle, (int) Math.round(critAmount), critColor);
        } else {
            spawn(target, hitStyle, (int) Math.round(hitAmount), hitColor);
        }
    }

    private static void spawn(class_1309 target, String style, int count, int color) {
        switch (style) {
            case "Off":
                return;
            // Each kind gets the full count, so an amount of 14 spawns 28 particles in all.
            case "Crit + Magic":
                PvpCompat.spawnHitParticles(target, "Crit", count, color);
                PvpCompat.spawnHitParticles(target, "Magic", count, color);
                return;
            // Any other label is passed through unchanged as the particle kind.
            default:
                PvpCompat.spawnHitParticles(target, style, count, color);
        }
    }

    /**
     * Slider from 1 to 40 that hands whole numbers to the given setter and shows them without
     * decimals.
     */
    private static ConfigField amount(String label, DoubleSupplier get,
                                      DoubleConsumer set) {
        return new ConfigField.SliderField(label, 1, 40, get,
                v -> set.accept(Math.round(v)), v -> String.valueOf((int) Math.round(v)));
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>();
        fields.add(new ConfigField.HeaderField("Normal Hits"));
        fields.add(new ConfigField.ChoiceField("Style", STYLES, () -> hitStyle, v -> hitStyle = v));
        fields.add(amount("Particles", () -> hitAmount, v -> hitAmount = v));
        fields.add(new ConfigField.ColorField("Dust Color", () -> hitColor, v -> hitColor = v, false));
        fields.add(new ConfigField.HeaderField("Critical Hits"));
        fields.add(new ConfigField.ChoiceField("Crit Style", STYLES, () -> critStyle, v -> critStyle = v));
        fields.add(amount("Crit Particles", () -> critAmount, v -> critAmount = v));
        fields.add(new ConfigField.ColorField("Crit Dust Color", () -> critColor, v -> critColor = v, false));
        fields.add(new ConfigField.HeaderField("Targets"));
        fields.add(new ConfigField.ToggleField("On Players", () -> onPlayers, v -> onPlayers = v));
        fields.add(new ConfigField.ToggleField("On Mobs", () -> onMobs, v -> onMobs = v));
        // Uses the full STYLES list, so others' hits can also take the combined style.
        fields.add(new ConfigField.ChoiceField("Other Players' Hits", STYLES,
                () -> othersStyle, v -> othersStyle = v));
        return fields;
    }
}
