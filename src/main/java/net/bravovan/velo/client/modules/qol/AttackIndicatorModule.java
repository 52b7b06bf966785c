/*
 * Draws the attack charge a set gap below the screen centre in the chosen style, or the vanilla
 * sprites while the module is off. Charge comes from the local player, or from a clock loop when
 * there is no player or a HUD sample is active. The module instance supplies style and colour;
 * without an instance nothing is drawn.
 */
package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The attack charge under the crosshair in one of three looks: a rounded bar, a thin line, or the
 * vanilla indicator sprites. It shows while the weapon recharges.
 */
@Environment(EnvType.CLIENT)
public final class AttackIndicatorModule extends AbstractModule implements Configurable {
    private static final class_2960 VANILLA_BACKGROUND = class_2960.method_60655("minecraft", "hud/crosshair_attack_indicator_background");
    private static final class_2960 VANILLA_PROGRESS = class_2960.method_60655("minecraft", "hud/crosshair_attack_indicator_progress");

    /**
     * Last module built; the static render call reads its style and colour and draws nothing while
     * it is null.
     */
    private static volatile AttackIndicatorModule instance;

    private String style = "Bar";
    /**
     * RGB only; the renderer adds full alpha and the colour setter strips any alpha bits.
     */
    private int color = 0x49C6FF;

    public AttackIndicatorModule() {
        super("attack-indicator", "Attack Indicator", "Shows your attack charge under the crosshair as a bar, a thin line or the vanilla icon.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /**
     * Draws the charge {@code gap} pixels below the centre of a screen of this size. With no
     * player (previews) the charge loops once a second and a half.
     */
    public static void renderUnderCrosshair(class_332 context, int screenWidth, int screenHeight, int gap) {
        AttackIndicatorModule m = instance;
        if (m == null) return;
        class_746 player = class_310.method_1551() == null ? null : class_310.method_1551().field_1724;
        float charge;
        if (player != null && !HudSample.active()) {
            charge = player.method_7261(0.0F);
            // A real player's full charge hides the indicator; the preview loop keeps drawing
            // while full.
            if (charge >= 1.0F) return;
        } else {
            // Ramps over 1100 ms, then holds full for 300 ms of each 1400 ms cycle; 550 ms gives
            // 0.5.
            charge = Math.min(1f, (System.currentTimeMillis() % 1400L) / 1100f);
        }
        int cx = screenWidth / 2;
        int y = screenHeight / 2 + gap;
        int fill = 0xFF000000 | m.color;
        // Off, the module shows what the game would: the vanilla indicator.
        switch (m.isEnabled() ? m.style : "Vanilla") {
            case "Bar" -> {
                VeloDraw.fillRounded(context, cx - 10, y, 20, 3, 1, 0x90000000);
                // Fill is 20 pixels times charge but at least 1, so 0.5 gives 10 and 0 still gives
                // 1.
                VeloDraw.fillRounded(context, cx - 10, y, Math.max(1, Math.round(20 * charge)), 3, 1, fill);
            }
            case "Thin Line" -> {
                context.method_25294(cx - 11, y + 1, cx + 11, y + 2, 0x70000000);
                // A 22-pixel line centred on cx; charge 0.5 fills 11 pixels.
                context.method_25294(cx - 11, y + 1, cx - 11 + Math.round(22 * charge), y + 2, fill);
            }
            default -> {
                context.method_52706(class_10799.field_56883, VANILLA_BACKGROUND, cx - 8, y, 16, 4);
                // Scaled to 17 and capped at 16 when drawn; charge 0.5 gives 8.5, which rounds to
                // 9.
                int l = Math.round(charge * 17);
                // At zero width only the background is drawn.
                if (l > 0) {
                    context.method_70846(class_10799.field_56883, VANILLA_PROGRESS, 16, 4, 0, 0, cx - 8, y, Math.min(16, l), 4);
                }
            }
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Style", List.of("Bar", "Thin Line", "Vanilla"), () -> style, v -> style = v),
                new ConfigField.ColorField("Charge Color", () -> color, v -> color = v & 0xFFFFFF, false));
    }
}
