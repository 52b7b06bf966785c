/*
 * Adds a nametag line per player showing the hunger and saturation values EnemyTracker keeps for
 * that entity, either as ten food icons or as numbers, always prefixed with a grey approximation
 * sign. As in the other nametag modules, the constructor stores a static instance and registers
 * the static provider with NameTagLines. Enabling or disabling acquires or releases the tracker.
 * preview renders the same line from given values, with no entity needed.
 */
package net.bravovan.velo.client.modules.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.pvp.EnemyTracker;
import net.bravovan.velo.client.pvp.NameTagLines;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Shows estimated hunger and saturation of other players above their heads.
 */
@Environment(EnvType.CLIENT)
public final class EnemyHungerModule extends AbstractModule implements Configurable {

    /**
     * build compares the style by exact string, so these entries must match the literals checked
     * there.
     */
    private static final java.util.List<String> STYLES = java.util.List.of("Icons", "Numbers", "Icons + Saturation");

    private static EnemyHungerModule instance;

    private String style = "Icons + Saturation";
    private boolean onlyWhenNotFull = false;

    public EnemyHungerModule() {
        super(
            "enemy-hunger",
            "Enemy Hunger",
            "Estimates other players' hunger and saturation and shows it above their heads.",
            ModuleCategory.PVP,
            SafetyTag.CHECK_SERVER_RULES,
            false
        );
        instance = this;
        NameTagLines.register(10, EnemyHungerModule::line);
    }

    @Override
    public void onEnable() {
        EnemyTracker.acquire();
    }

    @Override
    public void onDisable() {
        EnemyTracker.release();
    }

    private static Object line(int entityId, boolean wouldHaveScoreLine) {
        EnemyHungerModule module = instance;
        if (module == null || !module.isEnabled()) return null;
        EnemyTracker.Tracked tracked = EnemyTracker.get(entityId);
        if (tracked == null) return null;

        float hunger = tracked.hunger;
        float saturation = tracked.saturation;
        // Full hunger with zero saturation still gets a line, because only positive saturation
        // counts as full here.
        if (module.onlyWhenNotFull && hunger >= 20f && saturation > 0) {
            return null;
        }
        return build(module, hunger, saturation);
    }

    /**
     * Returns null until a module has been constructed.
     */
    public static Object preview(float hunger, float saturation) {
        EnemyHungerModule module = instance;
        return module == null ? null : build(module, hunger, saturation);
    }

    private static Object build(EnemyHungerModule module, float hunger, float saturation) {
        net.minecraft.class_5250 line = PvpCompat.literal("\u2248 ", 0xB8B8B8);
        if (module.style.equals("Numbers")) {
            line.method_10852(PvpCompat.sprite("hud/food_full"));
            // Hunger at 6 or below is drawn red, and the value is printed rounded to a whole
            // number.
            line.method_10852(PvpCompat.literal(String.format(java.util.Locale.ROOT, " %.0f  ", hunger), hunger <= 6f ? 0xFF7070 : 0xFFFFFF));
            line.method_10852(PvpCompat.literal(String.format(java.util.Locale.ROOT, "%.1f sat", saturation), 0xFFD84A));
            return line;
        }

        // Each icon stands for 2 points: hunger 13 gives 6 full icons, one half icon and 3 empty
        // ones. Values above 20 still show 10 full icons.
        int full = (int) Math.floor(hunger / 2f);
        boolean half = hunger - full * 2 >= 1f;
        for (int i = 0; i < 10; i++) {
            line.method_10852(PvpCompat.sprite(i < full ? "hud/food_full" : (i == full && half ? "hud/food_half" : "hud/food_empty")));
        }
        // "Icons" stops after the ten icons; only this style appends the saturation value.
        if (module.style.equals("Icons + Saturation")) {
            line.method_10852(PvpCompat.literal(String.format(java.util.Locale.ROOT, " +%.1f", saturation), 0xFFD84A));
        }
        return line;
    }

    @Override
    public java.util.List<ConfigField> configFields() {
        return java.util.List.of(
            NameTagLines.heightField(),
            new ConfigField.ChoiceField("Style",            STYLES, () -> this.style,            value -> this.style = value),
            new ConfigField.ToggleField("Only When Not Full", () -> this.onlyWhenNotFull, value -> this.onlyWhenNotFull = value)
        );
    }
}
