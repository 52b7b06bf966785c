package net.bravovan.velo.client.keybind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Read and change any of the game's key bindings (vanilla, Velo and other mods') by name and key
 * id ("key.keyboard.v"), for the keyboard map and for hints that name a binding's key.
 */
@Environment(EnvType.CLIENT)
public final class BindingAccess {

    private BindingAccess() {}

    /** Every key binding the game knows, in the Controls menu's order. */
    public static Iterable<class_304> all() {
        // Arrays.asList wraps the options' array without copying it.
        return Arrays.asList(class_310.method_1551().field_1690.field_1839);
    }

    /** The action's name ("Jump"). */
    public static String name(class_304 binding) {
        return class_2561.method_43471(binding.method_1431()).getString();
    }

    /** The category id: "minecraft:movement" for vanilla, "velo-client:..." for Velo's. */
    public static String categoryId(class_304 binding) {
        return binding.method_1423().id().toString();
    }

    /** The category's name as the Controls menu shows it. */
    public static String categoryLabel(class_304 binding) {
        class_2960 id = binding.method_1423().id();
        // The id "minecraft:movement" becomes the key "key.category.minecraft.movement".
        return class_2561.method_43471("key.category." + id.method_12836() + "." + id.method_12832()).getString();
    }

    /** The bound key's id ("key.keyboard.v", "key.mouse.left"). */
    public static String keyId(class_304 binding) {
        return binding.method_1428();
    }

    /** The bound key's name ("V", "Right Shift"). */
    public static String keyText(class_304 binding) {
        return binding.method_16007().getString();
    }

    /** The name of a key given by its id. */
    public static String keyLabel(String keyId) {
        return class_3675.method_15981(keyId).method_27445().getString();
    }

    public static boolean isUnbound(class_304 binding) {
        return binding.method_1415();
    }

    /** The other bindings on the same key; empty for an unbound one. */
    public static Collection<class_304> conflicts(class_304 binding) {
        List<class_304> out = new ArrayList<>();
        // Unbound bindings never report conflicts.
        if (binding.method_1415()) return out;
        for (class_304 other : all()) {
            // The binding itself is skipped by identity.
            if (other != binding && other.method_1435(binding)) out.add(other);
        }
        return out;
    }

    /**
     * Unbinding goes through the same path as a rebind: lookup rebuilt, options saved.
     */
    public static void unbind(class_304 binding) {
        set(binding, class_3675.field_16237);
    }

    /** Binds to the key with that id ("key.keyboard.g"). */
    public static void bindKeyId(class_304 binding, String keyId) {
        set(binding, class_3675.method_15981(keyId));
    }

    /**
     * Every call writes the options file, so rebinding many keys saves once per key.
     */
    private static void set(class_304 binding, class_3675.class_306 key) {
        binding.method_1422(key);
        // The game looks bindings up by key, so the lookup is rebuilt, then options.txt is saved.
        class_304.method_1426();
        class_310.method_1551().field_1690.method_1640();
    }
}
