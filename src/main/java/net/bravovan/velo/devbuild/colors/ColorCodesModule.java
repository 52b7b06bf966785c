/*
 * Registers two key bindings and, at the end of every client tick, drains their presses to open
 * the colour screen. F4 opens it on the saved colours. The pick key, unbound by default, opens it
 * seeded with the map colour of the block under the crosshair. Both keys act only when the module
 * is enabled and no other screen is open.
 */
package net.bravovan.velo.devbuild.colors;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * A colour picker and a converter between the codes different plugins use
 * for the same colour: <code>&amp;#RRGGBB</code>,
 * MiniMessage's <code>&lt;gradient&gt;</code>, and section-sign codes.
 * Open it, pick a colour, copy it.
 */
@Environment(EnvType.CLIENT)
public final class ColorCodesModule extends AbstractModule implements Configurable {

    /**
     * The binding is registered in a static initialiser, so it exists as soon as the class loads,
     * before any module instance is built.
     */
    public static final class_304 OPEN = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.color_codes", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F4,
            VeloKeybinds.CATEGORY));

    public static final class_304 PICK = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.color_pick_block", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN,
            VeloKeybinds.CATEGORY));

    private static int test;

    public ColorCodesModule() {
        super("color-codes", "Color Codes",
                "Pick a colour and copy it for chat, signs and plugins: hex, &#hex, MiniMessage, gradients. F4 opens it.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean on = isEnabled();
            // The while loop consumes every queued press. Presses made while the module is off or
            // a screen is open are discarded, not replayed later.
            while (OPEN.method_1436()) {
                if (on && BlockColor.noScreen()) client.method_1507(new ColorCodesScreen());
            }
testTick();
            while (PICK.method_1436()) {
                // The crosshair colour is read even when the press will be ignored. A value of -1
                // means no block is targeted, so no screen opens.
                int c = BlockColor.underCrosshair();
                if (on && BlockColor.noScreen() && c >= 0)
                    client.method_1507(ColorCodesScreen.pickingBlock(c));
            }
        });
    }

private static void testTick() {
}

    @Override
    public List<ConfigField> configFields() {
        // The settings button opens the screen directly, without checking isEnabled or whether
        // another screen is showing.
        return List.of(new ConfigField.ActionButtonField("Open Color Codes",
                () -> class_310.method_1551().method_1507(new ColorCodesScreen())));
    }
}
