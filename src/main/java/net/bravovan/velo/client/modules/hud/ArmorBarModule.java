/*
 * Draws the armour bar in one of the shared hearts styles and reports whether it took over from
 * the game. render is a static hook given vanilla's layout values. It returns false when the
 * module is off, when HeartsModule can't draw the style for armour, or when a server HUD pack
 * overrides armour. Otherwise it draws ten icons through HeartsModule.icon with this module's
 * textures and colour.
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

/** Restyled armour icons in place of the vanilla armour bar; same styles as {@link HeartsModule}. */
@Environment(EnvType.CLIENT)
public final class ArmorBarModule extends AbstractModule implements Configurable {
    /**
     * These three layers are used by the Velo style: the fill is tinted, the outline is drawn over
     * an empty icon and the detail over a filled one.
     */
    private static final class_2960 FILL = class_2960.method_60655("velo-client", "textures/gui/hud/armor_fill.png");
    private static final class_2960 OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/armor_outline.png");
    private static final class_2960 DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/armor_detail.png");

    /**
     * Set in the constructor so the static render hook can reach the settings.
     */
    private static volatile ArmorBarModule instance;

    private String style = HeartsModule.RECOLORED;
    private int color = 0xFF9FD3FF;

    public ArmorBarModule() {
        super("armor-bar", "Armor Bar", "Recolour your armour bar or switch it to Velo's style.",
                ModuleCategory.HUD, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /**
     * Ten icons above the heart rows (vanilla's layout arguments); nothing shows without armour.
     * False leaves the bar to vanilla.
     */
    public static boolean render(class_332 context, class_1657 player, int y, int rows, int rowHeight, int x) {
        ArmorBarModule m = instance;
        if (m == null || !m.isEnabled() || !HeartsModule.drawable(m.style, "armor") || ServerHudPack.overridesArmor()) return false;
        int armor = player.method_6096();
        // With zero armour this returns true without drawing, so vanilla does not draw the bar
        // either.
        if (armor <= 0) return true;
        // Places the row 10 pixels above the top heart row; for example, y 200 with 2 rows of
        // height 10 gives top 180.
        int top = y - (rows - 1) * rowHeight - 10;
        // Icons sit 8 pixels apart, and each covers 2 armour points, clamped to 0..2. With armour
        // 7, icons 0 to 2 are full, icon 3 is half (7 - 6 = 1) and the rest are empty.
        for (int i = 0; i < 10; i++) {
            HeartsModule.icon(context, m.style, "armor", m.color, FILL, OUTLINE, DETAIL,
                    "hud/armor_full", "hud/armor_half", "hud/armor_empty", x + i * 8, top, Math.max(0, Math.min(2, armor - i * 2)));
        }
        return true;
    }

    @Override
    public List<ConfigField> configFields() {
        // Changing the style clears the cached imported pictures so the Custom style loads them
        // again.
        return List.of(
                new ConfigField.ChoiceField("Style", HeartsModule.STYLES, () -> style, v -> { style = v; HeartsModule.forgetCustom(); }),
                new ConfigField.ColorField("Armor Color", () -> color, v -> color = v, false));
    }
}
