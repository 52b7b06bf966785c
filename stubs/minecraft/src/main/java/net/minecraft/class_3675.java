// Stand-in for the host game's net.minecraft.class_3675 (InputUtil): key objects by type and code, and the keys
// held in a window (a set the launcher fills from its key lines); no game logic, no real input.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_3675 {
    /** UNKNOWN_KEY */
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    /** Keys held down, per window handle; the launcher's key lines set it. */
    public static final Map<Long, Set<Integer>> HELD = new HashMap<>();

    /** isKeyPressed(Window, int) */
    public static boolean method_15987(class_1041 window, int code) {
        Set<Integer> held = HELD.get(window == null ? 0L : window.method_4490());
        return held != null && held.contains(code);
    }

    /** fromTranslationKey(String) */
    public static class_306 method_15981(String translationKey) {
        // Only keyboard codes 0 to 348 and mouse buttons 0 to 7 are searched, and any other name
        // gives the unknown key. The game throws IllegalArgumentException for a name it cannot
        // resolve.
        for (int code = 0; code <= 348; code++) {
            if (name(class_307.field_1668, code).equals(translationKey)) return class_307.field_1668.method_1447(code);
        }
        for (int code = 0; code < 8; code++) {
            if (name(class_307.field_1672, code).equals(translationKey)) return class_307.field_1672.method_1447(code);
        }
        return field_16237;
    }

    /** The game's translation key for a code: GLFW key names for the keyboard, buttons for the mouse. */
    static String name(class_307 type, int code) {
        if (code == -1) return "key.keyboard.unknown";
        if (type == class_307.field_1672) {
            return "key.mouse." + switch (code) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> String.valueOf(code + 1); };
        }
        if (type == class_307.field_1671) return "scancode." + code;
        String n;
        if (code >= 65 && code <= 90) n = String.valueOf((char) ('a' + code - 65));
        else if (code >= 48 && code <= 57) n = String.valueOf(code - 48);
        else if (code >= 290 && code <= 314) n = "f" + (code - 289);
        else if (code >= 320 && code <= 329) n = "keypad." + (code - 320);
        else n = switch (code) {
            case 32 -> "space"; case 39 -> "apostrophe"; case 44 -> "comma"; case 45 -> "minus"; case 46 -> "period";
            case 47 -> "slash"; case 59 -> "semicolon"; case 61 -> "equal"; case 91 -> "left.bracket";
            case 92 -> "backslash"; case 93 -> "right.bracket"; case 96 -> "grave.accent"; case 256 -> "escape";
            case 257 -> "enter"; case 258 -> "tab"; case 259 -> "backspace"; case 260 -> "insert"; case 261 -> "delete";
            case 262 -> "right"; case 263 -> "left"; case 264 -> "down"; case 265 -> "up"; case 266 -> "page.up";
            case 267 -> "page.down"; case 268 -> "home"; case 269 -> "end"; case 280 -> "caps.lock";
            case 340 -> "left.shift"; case 341 -> "left.control"; case 342 -> "left.alt"; case 343 -> "left.win";
            case 344 -> "right.shift"; case 345 -> "right.control"; case 346 -> "right.alt"; case 347 -> "right.win";
            case 348 -> "menu";
            default -> String.valueOf(code);
        };
        return "key.keyboard." + n;
    }

    /** InputUtil.Key: a type and a code with its translation key ("key.keyboard.v"). */
    public static final class class_306 {
        final class_307 type;
        final int code;
        final String name;

        class_306(class_307 type, int code, String name) {
            this.type = type;
            this.code = code;
            this.name = name;
        }

        /** getCode() */
        public int method_1444() { return code; }
        /** getCategory() */
        public class_307 method_1442() { return type; }
        /** getTranslationKey() */
        public String method_1441() { return name; }
        /** getLocalizedText(): the stand-in has no language files, so the key is the text. */
        public class_2561 method_27445() { return class_2561.method_43471(name); }

        @Override public String toString() { return name; }
    }

    /** InputUtil.Type */
    public enum class_307 {
        field_1668, field_1671, field_1672;

        final Map<Integer, class_306> keys = new HashMap<>();

        /** createFromCode(int) */
        public class_306 method_1447(int code) {
            class_306 key = keys.get(code);
            if (key != null) return key;
            String name = class_3675.name(this, code); // may run class_3675's static init, which makes a key too
            return keys.computeIfAbsent(code, c -> new class_306(this, c, name));
        }
    }

    /** The held set of a window handle, for the launcher's key lines. */
    public static Set<Integer> held(long window) { return HELD.computeIfAbsent(window, w -> new HashSet<>()); }
}
