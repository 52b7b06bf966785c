/*
 * Draws a number on each slot of container screens. drawBehind is called for one slot at a time.
 * It asks SlotList for that slot's number and position, filters the result by the settings, and
 * draws the number at 0.6 scale in the configured color. The settings are plain fields that
 * configFields exposes through getter and setter lambdas, and the static instance lets the static
 * draw call read them.
 */
package net.bravovan.velo.devbuild.slots;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class NumberedInventoryModule extends AbstractModule implements Configurable {

    /**
     * These are the option lists for the choice fields. The string fields below must hold one of
     * these exact values, because drawBehind tests them with equals and startsWith.
     */
    private static final List<String> SHOW = List.of("Always", "While holding Alt");
    private static final List<String> WHICH = List.of("Everything", "Only the container", "Only my inventory");
    private static final List<String> START = List.of("0 (plugin configs)", "1");

    private String show = "Always";
    private String which = "Everything";
    private boolean empty = true;
    private String start = "0 (plugin configs)";
    private int color = 0xB4A4A4AC;

    private static NumberedInventoryModule instance;

    public NumberedInventoryModule() {
        super("numbered-inventories", "Numbered Inventories", "Numbers every slot of chests, menus and your inventory - from 0 like plugin configs (DeluxeMenus, shops) count them, or from 1.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        // The most recently constructed module is the one drawBehind reads, and until one exists
        // drawBehind draws nothing.
        instance = this;
    }

    @Override
    public void onEnable() {
        // Each time the module is enabled, a stored color of 0xE6FFFFFF is replaced by the default
        // 0xB4A4A4AC.
        if (color == 0xE6FFFFFF) color = 0xB4A4A4AC;
    }

    /** Draws the slot number behind a slot in a container screen. */
    public static void drawBehind(Object screen, class_332 context, Object slot) {
        NumberedInventoryModule m = instance;
        if (m == null || !m.isEnabled() || !SlotList.isContainer(screen)) return;
        if (m.show.equals("While holding Alt") && !Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT)) return;
        SlotList.Numbered n = SlotList.numbered(screen, slot);
        if (n == null) return;
        // Player slots are skipped when only the container is numbered, and container slots are
        // skipped when only the player inventory is.
        if (n.player() ? m.which.equals("Only the container") : m.which.equals("Only my inventory")) return;
        if (!m.empty && n.empty()) return;
        class_327 renderer = class_310.method_1551().field_1772;
        VeloStyle.pushScale(context, n.x(), n.y(), 0.6f);
        // Counting from 0 subtracts one from SlotList's 1-based number, so the first container
        // slot shows 0 instead of 1, and player slot index 8 shows 8 instead of 9.
        MenuKit.text(context, renderer, class_2561.method_43470(Integer.toString(n.number() - (m.start.startsWith("0") ? 1 : 0))),
                n.x() + 1, n.y() + 1, m.color);
        VeloStyle.popScale(context);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Show", SHOW, () -> show, v -> show = v),
                new ConfigField.ChoiceField("Number", WHICH, () -> which, v -> which = v),
                new ConfigField.ChoiceField("Count From", START, () -> start, v -> start = v),
                new ConfigField.ToggleField("Number Empty Slots", () -> empty, v -> empty = v),
                new ConfigField.ColorField("Text Color", () -> color, v -> color = v, true)
        );
    }

}
