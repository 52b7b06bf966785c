package net.bravovan.velo.client.keybind;

import java.util.List;

import net.minecraft.class_3675;
import net.bravovan.velo.client.redstone.RedstoneMode;
import net.bravovan.velo.client.util.Keys;

/** Multi-key Velo hotkeys, kept outside Minecraft's KeyMappings. A chord
 * counts as held only when all of its keys are down and redstone mode is
 * not active. */
public final class ChordKeybinds {
    private ChordKeybinds() {}

    public static boolean isHeld(List<Integer> keyCodes) {
        // Null or empty never counts as held, and redstone mode suppresses every chord.
        if (keyCodes == null || keyCodes.isEmpty() || RedstoneMode.active()) return false;
        // Any key up fails the chord; key order does not matter here.
        for (int code : keyCodes) if (!Keys.isKeyDown(code)) return false;
        return true;
    }

    /**
     * Joins key names with " + " in list order, e.g. two codes give "Left Shift + A"; null or
     * empty gives "Unbound".
     */
    public static String displayComponent(List<Integer> keyCodes) {
        if (keyCodes == null || keyCodes.isEmpty()) return "Unbound";
        StringBuilder text = new StringBuilder();
        for (int code : keyCodes) {
            if (!text.isEmpty()) text.append(" + ");
            text.append(class_3675.class_307.field_1668.method_1447(code).method_27445().getString());
        }
        return text.toString();
    }
}
