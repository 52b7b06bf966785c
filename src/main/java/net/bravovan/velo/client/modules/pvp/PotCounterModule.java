/*
 * A HUD element that recounts matching stacks from ClientCompat.inventoryStacks() on every render
 * call and caches nothing between frames. The chosen counting mode picks the matcher. The first
 * matching stack becomes the icon, and the total is drawn beside it in a colour chosen by warning
 * thresholds. configFields() binds the mode, the threshold and two toggles to the instance fields.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Counts potions in the inventory and shows the total next to a potion icon. */
@Environment(EnvType.CLIENT)
public final class PotCounterModule extends AbstractModule implements HudModule, Configurable {

    /**
     * Matched against the switch in render(); "Healing Splash" is the default branch, so an
     * unknown value also counts healing splash potions.
     */
    private static final List<String> COUNT =
            List.of("Healing Splash", "All Splash Potions", "All Potions");

    private final HudPosition position = new HudPosition(0.6f, 0.86f);
    private String counting = "Healing Splash";
    private boolean hideWhenNone = false;
    private boolean showBackground = false;
    /**
     * A double compared against the int count; the slider keeps it whole between 0 and 16.
     */
    private double warnBelow = 3;

    public PotCounterModule() {
        super("pot-counter", "Pot Counter",
                "Shows how many healing splash potions you have left.",
                ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310 client = class_310.method_1551();
        // Without a local player (field_1724), nothing is drawn.
        if (client.field_1724 == null) {
            return;
        }
        int count = 0;
        class_1799 icon = null;
        for (class_1799 stack : ClientCompat.inventoryStacks()) {
            boolean match = switch (counting) {
                case "All Splash Potions" -> PvpCompat.isSplashPotion(stack);
                case "All Potions" -> PvpCompat.isPotion(stack);
                default -> PvpCompat.isHealingSplash(stack);
            };
            if (match) {
                // Adds the stack's method_7947() value rather than 1, so two matching stacks
                // reading 1 and 2 give a total of 3.
                count += stack.method_7947();
                if (icon == null) {
                    icon = stack;
                }
            }
        }
        // While HudSample.active() is true, an empty count shows 8 so the element still has text
        // to position.
        if (count == 0 && HudSample.active()) {
            count = 8;
        }
        // Runs after the sample substitution, so hiding on zero never hides the sample.
        if (count == 0 && hideWhenNone) {
            return;
        }
        if (icon == null) {
            // When nothing matched, the icon falls back to a freshly built splash potion stack.
            icon = PvpCompat.itemStack("minecraft:splash_potion");
        }

        // Item icon on the left, count centred in the space to its right.
        if (showBackground) {
            VeloDraw.fillRounded(context, x, y, width(), 22, 6, 0x90101014);
        }
        context.method_51445(icon, x + 4, y + 3);
        String label = String.valueOf(count);
        // Three colours: one for zero, one for counts below warnBelow, and one otherwise. With
        // warnBelow at 3, a count of 2 gets the warning colour and a count of 3 does not.
        int color = count == 0 ? 0xFFFF5555
                : count < warnBelow ? 0xFFFFC53D : 0xFF6FE39A;
        int textWidth = HudLook.measure(label);
        // The icon occupies the left 24 px, and the text is centred in the remaining width minus
        // 28. Example: for a label 12 px wide, x + 24 + (44 - 28 - 12) / 2 = x + 26.
        HudLook.draw(context, label, x + 24 + (width() - 28 - textWidth) / 2, y + 7, color);
    }

    @Override
    public int width() {
        return 44;
    }

    @Override
    public int height() {
        return 22;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Count", COUNT, () -> counting, v -> counting = v),
                new ConfigField.SliderField("Warn Below", 0.0, 16.0, () -> warnBelow, v -> warnBelow = Math.round(v),
                        v -> String.valueOf((int) Math.round(v))),
                new ConfigField.ToggleField("Hide When You Have None", () -> hideWhenNone, v -> hideWhenNone = v),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
    }
}
