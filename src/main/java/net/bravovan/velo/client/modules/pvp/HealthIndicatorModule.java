/*
 * Adds a nametag line per player showing that entity's health as ten hearts scaled to its max
 * health, as a colored number, or both, plus absorption. Like the other nametag modules, the
 * constructor stores a static instance and registers the static provider with NameTagLines, here
 * under 0. Unlike them, it reads live entity values rather than EnemyTracker. It can step aside
 * when the server already shows a score line or ServerHealth holds a value for the entity. preview
 * renders the same line from given numbers.
 */
package net.bravovan.velo.client.modules.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.client.pvp.NameTagLines;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Draws other players' hearts, health number and absorption above their heads.
 */
@Environment(EnvType.CLIENT)
public final class HealthIndicatorModule extends AbstractModule implements Configurable {

    private static final java.util.List<String> STYLES = java.util.List.of("Hearts", "Number", "Hearts + Number");

    private static HealthIndicatorModule instance;

    private String style = "Hearts + Number";
    private boolean onlyWhenDamaged = false;
    private boolean hideWhenServerShows = true;
    private boolean showAbsorption = true;
    private boolean colorNumber = true;

    public HealthIndicatorModule() {
        super(
            "health-indicator",
            "Health Indicator",
            "Shows other players' hearts above their heads when they're not at full health.",
            ModuleCategory.PVP,
            SafetyTag.CHECK_SERVER_RULES,
            false
        );
        instance = this;
        NameTagLines.register(0, HealthIndicatorModule::line);
    }

    /**
     * Null means no line: the module is disabled, hidden in favor of the server's display, the id
     * has no living entity, or the entity is at full health with the damaged-only filter on.
     */
    private static Object line(int entityId, boolean wouldHaveScoreLine) {
        HealthIndicatorModule module = instance;
        if (module == null || !module.isEnabled()) return null;

        // Leave it to the server's own health display when there is one.
        if (module.hideWhenServerShows && (wouldHaveScoreLine || net.bravovan.velo.client.pvp.ServerHealth.get(entityId) != null)) {
            return null;
        }

        // Only living entities have health, so a missing entity or any other kind gets no line.
        if (!(PvpCompat.entityById(entityId) instanceof class_1309 target)) return null;

        float health = Math.max(0, target.method_6032());
        // The floor of 1 keeps the health/maxHealth ratio in build from dividing by zero.
        float maxHealth = Math.max(1, target.method_6063());
        // With absorption turned off the value is zeroed here, which also keeps it out of the
        // damaged-only check below.
        float absorption = module.showAbsorption ? Math.max(0, target.method_6067()) : 0;

        // A player at full health who has absorption still gets a line.
        if (module.onlyWhenDamaged && health >= maxHealth && absorption <= 0) {
            return null;
        }
        return build(module, health, maxHealth, absorption);
    }

    /** Preview for the settings panel; needs no entity. */
    public static Object preview(float health, float maxHealth, float absorption) {
        HealthIndicatorModule module = instance;
        return module == null ? null : build(module, health, maxHealth, module.showAbsorption ? absorption : 0);
    }

    private static Object build(HealthIndicatorModule module, float health, float maxHealth, float absorption) {
        net.minecraft.class_5250 line = PvpCompat.empty();
        if (!module.style.equals("Number")) {
            // Hearts are scaled to max health, not raw points. 13 of 20 gives 13 half-hearts: 6
            // full, 1 half and 3 empty. 13 of 40 gives 6.5, so 3 full and no half, because the
            // leftover 0.5 is under 1.
            float ratio = health / maxHealth;
            float hearts = ratio * 20f;
            int full = (int) Math.floor(hearts / 2f);
            boolean half = hearts - full * 2 >= 1f;
            for (int i = 0; i < 10; i++) {
                String sprite = i < full ? "hud/heart/full" : (i == full && half ? "hud/heart/half" : "hud/heart/container");
                line.method_10852(PvpCompat.sprite(sprite));
            }
            // Absorption points round up and each icon holds two, capped at 10 icons. For example,
            // absorption 5 gives icons full, full, half.
            int absorptionHearts = (int) Math.ceil(absorption);
            for (int i = 0; i < Math.min(10, (absorptionHearts + 1) / 2); i++) {
                line.method_10852(PvpCompat.sprite(absorptionHearts - i * 2 == 1 ? "hud/heart/absorbing_half" : "hud/heart/absorbing_full"));
            }
        }
        if (!module.style.equals("Hearts")) {
            float ratio = health / maxHealth;
            // Green above 60 percent, amber above 30 percent and red otherwise; for example, 13 of
            // 20 is 0.65 and shows green.
            int color = !module.colorNumber ? 0xFFFFFF :
                (ratio > 0.6f ? 0x6FE39A : ratio > 0.3f ? 0xFFC53D : 0xFF5555);
            // Whole values print without decimals ("13"), others with one decimal ("7.5").
            String number = String.format(java.util.Locale.ROOT, health % 1f == 0 ? "%.0f" : "%.1f", health);
            // In "Hearts + Number" a space separates the number from the icons.
            if (!module.style.equals("Number")) line.method_10852(PvpCompat.literal(" ", 0xFFFFFF));
            line.method_10852(PvpCompat.literal(number, color));
            if (absorption > 0) {
                line.method_10852(PvpCompat.literal(String.format(java.util.Locale.ROOT, " +%.0f", absorption), 0xFFD84A));
            }
            // The "Number" style draws no heart row, so a single heart icon follows the number
            // instead.
            if (module.style.equals("Number")) {
                line.method_10852(PvpCompat.literal(" ", 0xFFFFFF)).method_10852(PvpCompat.sprite("hud/heart/full"));
            }
        }
        return line;
    }

    @Override
    public java.util.List<ConfigField> configFields() {
        return java.util.List.of(
            NameTagLines.heightField(),
            new ConfigField.ChoiceField("Style",                     STYLES, () -> this.style,          value -> this.style = value),
            new ConfigField.ToggleField("Only When Damaged",         () -> this.onlyWhenDamaged,           value -> this.onlyWhenDamaged = value),
            new ConfigField.ToggleField("Hide When The Server Shows Health", () -> this.hideWhenServerShows, value -> this.hideWhenServerShows = value),
            new ConfigField.ToggleField("Show Absorption",           () -> this.showAbsorption,            value -> this.showAbsorption = value),
            new ConfigField.ToggleField("Color Number By Health",    () -> this.colorNumber,               value -> this.colorNumber = value)
        );
    }
}
