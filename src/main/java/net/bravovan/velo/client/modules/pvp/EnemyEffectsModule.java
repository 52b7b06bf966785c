/*
 * Adds a nametag line per player listing the potion effects EnemyTracker holds for that entity.
 * Effects are ordered latest-ending first and capped at a configurable count, each shown as its
 * sprite with an optional level and time left. The constructor stores itself in a static field and
 * registers the static line provider with NameTagLines, so the provider reads the most recently
 * constructed module's settings. Enabling and disabling pair acquire and release calls on
 * EnemyTracker.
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
 * Nametag line showing each player's potion effects with an estimated time
 * left; guessed times can be marked with "~".
 */
@Environment(EnvType.CLIENT)
public final class EnemyEffectsModule extends AbstractModule implements Configurable {

    /**
     * Set by the constructor and read by the static provider, which returns null while no module
     * exists.
     */
    private static EnemyEffectsModule instance;

    private boolean showTime = true;
    private boolean showLevel = true;
    private boolean onlyBeneficial = false;
    private boolean markGuesses = true;
    /**
     * Held as a double for the slider; the setter rounds it to a whole number between 1 and 10.
     */
    private double maxIcons = 6;

    public EnemyEffectsModule() {
        super(
            "enemy-effects",
            "Enemy Effects",
            "Shows other players' potion effects and roughly how long they last above their heads.",
            ModuleCategory.PVP,
            SafetyTag.CHECK_SERVER_RULES,
            false
        );
        instance = this;
        NameTagLines.register(20, EnemyEffectsModule::line);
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
        EnemyEffectsModule module = instance;
        // Null means no line for this entity, as when the module is disabled or the entity is
        // untracked or has no effects.
        if (module == null || !module.isEnabled()) return null;
        EnemyTracker.Tracked tracked = EnemyTracker.get(entityId);
        if (tracked == null || tracked.effects.isEmpty()) return null;

        java.util.List<EnemyTracker.TrackedEffect> effects = new java.util.ArrayList<>(tracked.effects.values());
        // Sorting by descending end tick puts the longest-lasting effects first, so the cap drops
        // the shortest ones.
        effects.sort((a, b) -> Long.compare(b.endTick, a.endTick));

        net.minecraft.class_5250 line = PvpCompat.empty();
        int shown = 0;
        for (EnemyTracker.TrackedEffect effect : effects) {
            PvpCompat.EffectInfo info = PvpCompat.effectInfo(effect.id);
            // Effects with no info are never filtered out, since their kind cannot be judged.
            if (module.onlyBeneficial && info != null && !info.beneficial()) {
                continue;
            }
            // Filtered effects don't count. The post-increment checks the count before this
            // effect, so with a cap of 6 the seventh passing effect sees 6 and stops the loop.
            if (shown++ >= (int) module.maxIcons) break;

            // shown is already incremented here, so a spacer goes before every icon except the
            // first.
            if (shown > 1) line.method_10852(PvpCompat.literal("  ", 0xFFFFFF));
            line.method_10852(PvpCompat.sprite("mob_effect/" + effect.id));
            if (module.showLevel && effect.amplifier > 0) {
                line.method_10852(PvpCompat.literal(" " + roman(effect.amplifier + 1), 0xFFE08A));
            }
            if (module.showTime) {
                // Clamped at zero, so an effect that has expired but is still tracked shows "0s".
                long ticksLeft = Math.max(0, effect.endTick - EnemyTracker.now());
                int color = (info != null && !info.beneficial()) ? 0xFF9A9A : 0xD9F2FF;
                String prefix = (effect.estimated && module.markGuesses) ? "~" : "";
                // Estimated times are always grey; only the "~" prefix depends on the setting.
                line.method_10852(PvpCompat.literal(" " + prefix + formatTicks(ticksLeft),
                    effect.estimated ? 0xB8B8B8 : color));
            }
        }
        return shown == 0 ? null : line;
    }

    static String formatTicks(long ticks) {
        // Rounds up to whole seconds: 1 tick gives "1s", 21 ticks give "2s", and 1250 ticks give
        // 63 seconds, printed "1:03".
        long seconds = (ticks + 19) / 20;
        if (seconds >= 60) return (seconds / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
        return seconds + "s";
    }

    /**
     * Only levels 2 to 5 become numerals; anything else, such as 6, prints as a decimal number.
     */
    private static String roman(int level) {
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }

    @Override
    public java.util.List<ConfigField> configFields() {
        return java.util.List.of(
            NameTagLines.heightField(),
            new ConfigField.ToggleField("Show Time Left",       () -> this.showTime,        value -> this.showTime = value),
            new ConfigField.ToggleField("Show Level (II, III...)", () -> this.showLevel,    value -> this.showLevel = value),
            new ConfigField.ToggleField("Only Beneficial Effects", () -> this.onlyBeneficial, value -> this.onlyBeneficial = value),
            new ConfigField.ToggleField("Mark Guessed Times With ~", () -> this.markGuesses, value -> this.markGuesses = value),
            new ConfigField.SliderField("Max Icons",            1, 10, () -> this.maxIcons, value -> this.maxIcons = Math.round(value), value -> String.valueOf((int) Math.round(value)))
        );
    }
}
