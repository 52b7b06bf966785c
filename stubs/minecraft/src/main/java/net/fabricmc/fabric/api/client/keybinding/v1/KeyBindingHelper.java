// Stand-in for Fabric API's KeyBindingHelper: registers a mod's key binding with the game's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Fabric also refuses a different binding with the same id; this stub does not.
        for (class_304 k : MOD_KEYS) {
            if (k == keyBinding) throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
        }
        MOD_KEYS.add(keyBinding);
        // Joins the game's options (allKeys) as Fabric does; here the options may already exist.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && !java.util.Arrays.asList(client.field_1690.field_1839).contains(keyBinding)) {
            net.minecraft.class_304[] all = java.util.Arrays.copyOf(client.field_1690.field_1839, client.field_1690.field_1839.length + 1);
            all[all.length - 1] = keyBinding;
            client.field_1690.field_1839 = all;
        }
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) { return keyBinding.boundKey(); }
}
