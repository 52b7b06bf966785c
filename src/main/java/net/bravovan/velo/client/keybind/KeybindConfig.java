/*
 * Wraps a binding in a config field built from three lambdas, for display text, the current key
 * code and setting a new code, so the field never stores a key itself.
 */
package net.bravovan.velo.client.keybind;

import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.module.ConfigField;

/** Builds hotkey config fields backed by a Minecraft KeyMapping. */
public final class KeybindConfig {
    private KeybindConfig() {}

    public static ConfigField.KeybindField field(String label, class_304 binding) {
        // Text reads "Unbound" whenever method_1415 returns true, otherwise the binding's own
        // text.
        return new ConfigField.KeybindField(label,
            () -> binding.method_1415() ? "Unbound" : binding.method_16007().getString(),
            () -> currentKeyCode(binding),
            keyCode -> {
                // rebuild Minecraft's key lookup after changing the binding
                binding.method_1422(class_3675.class_307.field_1668.method_1447(keyCode));
                class_304.method_1426();
            });
    }

    /**
     * Also serves as the field's key code getter.
     */
    public static int currentKeyCode(class_304 binding) {
        return class_3675.method_15981(binding.method_1428()).method_1444();
    }
}
