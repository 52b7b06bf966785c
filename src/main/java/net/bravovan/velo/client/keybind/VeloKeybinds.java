package net.bravovan.velo.client.keybind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * The Velo group in Minecraft's Controls menu. Every Velo key binding uses {@link #CATEGORY};
 * redstone mode pauses the group by comparing against this very object.
 */
@Environment(EnvType.CLIENT)
public final class VeloKeybinds {

    /**
     * Made once. A category built elsewhere from the same id would be a different object, and the
     * redstone-mode comparison would miss it.
     */
    public static final class_304.class_11900 CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("velo-client", "velo"));

    /** Opens the Velo menu; Right Shift unless rebound. */
    public static final class_304 OPEN_MOD_MENU = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.open_menu", class_3675.class_307.field_1668, GLFW.GLFW_KEY_RIGHT_SHIFT, CATEGORY));

    /**
     * The binding above is registered when this class is first loaded.
     */
    private VeloKeybinds() {}
}
