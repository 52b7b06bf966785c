/*
 * Draws the food bar in one of the shared hearts styles instead of the game's and returns whether
 * it did. The static render hook returns false to leave vanilla drawing when the module is off,
 * when HeartsModule can't draw the style for food, or when a server HUD pack overrides food.
 * Otherwise it reads the player's food level and draws ten icons through HeartsModule.icon with
 * this module's textures and colour.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.hud.ServerHudPack;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Restyled food icons in place of the vanilla hunger bar; same styles as {@link HeartsModule}. */
@Environment(EnvType.CLIENT)
public final class HungerModule extends AbstractModule implements Configurable {
    private static final class_2960 FILL = class_2960.method_60655("velo-client", "textures/gui/hud/food_fill.png");
    private static final class_2960 OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/food_outline.png");
    private static final class_2960 DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/food_detail.png");

    /**
     * Set in the constructor so the static render hook can reach the settings.
     */
    private static volatile HungerModule instance;

    private String style = HeartsModule.RECOLORED;
    private int color = 0xFFC98A3B;

    public HungerModule() {
        super("hunger", "Hunger", "Recolour your food bar or switch it to Velo's style.",
                ModuleCategory.HUD, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /** Ten icons leftwards from {@code right} at {@code top}; false leaves them to vanilla. */
    public static boolean render(class_332 context, class_1657 player, int top, int right, int ticks) {
        HungerModule m = instance;
        if (m == null || !m.isEnabled() || !HeartsModule.drawable(m.style, "food") || ServerHudPack.overridesFood()) return false;
        // The food level is read on every call, so the icons follow it frame by frame.
        int food = player.method_7344().method_7586();
        for (int i = 0; i < 10; i++) {
            // Icons run right to left: icon 0 starts 9 pixels left of right, and each next icon is
            // 8 pixels further left. For example, right 300 puts icon 0 at 291 and icon 9 at 219.
            int x = right - i * 8 - 9;
            // Each icon covers 2 food points, clamped to 0..2. With food 15, icons 0 to 6 are
            // full, icon 7 is half (15 - 14 = 1), and icons 8 and 9 are empty, so the bar empties
            // from its left end.
            HeartsModule.icon(context, m.style, "food", m.color, FILL, OUTLINE, DETAIL,
                    "hud/food_full", "hud/food_half", "hud/food_empty", x, top, Math.max(0, Math.min(2, food - i * 2)));
        }
        return true;
    }

    @Override
    public List<ConfigField> configFields() {
        // Changing the style clears HeartsModule's cached imported pictures so the Custom style
        // reloads them.
        return List.of(
                new ConfigField.ChoiceField("Food Icon Style", HeartsModule.STYLES, () -> style, v -> { style = v; HeartsModule.forgetCustom(); }),
                new ConfigField.ColorField("Food Color (Recolored)", () -> color, v -> color = v, false));
    }
}
