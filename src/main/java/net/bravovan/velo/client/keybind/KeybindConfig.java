package net.bravovan.velo.client.keybind;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.bravovan.velo.module.ConfigField;

/** Builds hotkey config fields backed by a Minecraft KeyMapping. */
public final class KeybindConfig {
    private KeybindConfig() {}

    public static ConfigField.KeybindField field(String label, KeyMapping binding) {
        return new ConfigField.KeybindField(label,
            () -> binding.isUnbound() ? "Unbound" : binding.getTranslatedKeyMessage().getString(),
            () -> currentKeyCode(binding),
            keyCode -> {
                // rebuild Minecraft's key lookup after changing the binding
                binding.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
                // Rebuilds Minecraft's key-to-mapping lookup, without which the new key would not
                // fire the binding.
                KeyMapping.resetMapping();
            });
    }

    public static int currentKeyCode(KeyMapping binding) {
        // Parses the saved key string back into a raw code, so an unbound mapping yields UNKNOWN's
        // value.
        return InputConstants.getKey(binding.saveString()).getValue();
    }
}
