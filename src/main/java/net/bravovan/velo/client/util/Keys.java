package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Key codes in the game's own key space (GLFW codes on this version, matching
 * ModuleStateStore's "glfw" key format), plus the conversion from the "sdl"
 * scancodes stored by the newer game version.
 */
@Environment(EnvType.CLIENT)
public final class Keys {

    /** No key. */
    public static final int UNKNOWN = GLFW.GLFW_KEY_UNKNOWN;

    private Keys() {}

    /** Whether the key is held in the game window right now. */
    public static boolean isKeyDown(int key) {
        // UNKNOWN is never reported as held.
        if (key == UNKNOWN) return false;
        class_310 client = class_310.method_1551();
        return client != null && class_3675.method_15987(client.method_22683(), key);
    }

    /** The key for a letter, 'A' to 'Z' (either case). */
    public static int letter(char c) {
        // The offset is added without a check, so callers must pass a letter. Any other character
        // gives a code outside the letter block.
        return GLFW.GLFW_KEY_A + (Character.toUpperCase(c) - 'A');
    }

    /** The key for a digit 0 to 9 on the main row. */
    public static int digit(int n) {
        // An n outside 0 to 9 gives a code outside the digit row.
        return GLFW.GLFW_KEY_0 + n;
    }

    /** Handles pending window events now instead of at the next frame. */
    public static void pollEvents() {
        GLFW.glfwPollEvents();
    }

    /**
     * The GLFW key for an SDL scancode; {@link #UNKNOWN} for a scancode
     * without a GLFW key.
     */
    public static int toGlfw(int sdl) {
        // Letters, then 1..9 and 0, then F1..F12 and F13..F24 run in one block in both spaces.
        if (sdl >= 4 && sdl <= 29) return GLFW.GLFW_KEY_A + (sdl - 4);
        // SDL puts 0 after 9 at scancode 39, while GLFW puts 0 before 1. So only 1 to 9 form a
        // block here, and 0 is a case below.
        if (sdl >= 30 && sdl <= 38) return GLFW.GLFW_KEY_1 + (sdl - 30);
        // For example, scancode 60 gives F3.
        if (sdl >= 58 && sdl <= 69) return GLFW.GLFW_KEY_F1 + (sdl - 58);
        if (sdl >= 104 && sdl <= 115) return GLFW.GLFW_KEY_F13 + (sdl - 104);
        // Keypad 1 to 9 form a block too. Keypad 0 at 98 is handled below.
        if (sdl >= 89 && sdl <= 97) return GLFW.GLFW_KEY_KP_1 + (sdl - 89);
        // Any scancode without a block or a case, including gaps between the cases, gives UNKNOWN.
        return switch (sdl) {
            case 39 -> GLFW.GLFW_KEY_0;
            case 40 -> GLFW.GLFW_KEY_ENTER;
            case 41 -> GLFW.GLFW_KEY_ESCAPE;
            case 42 -> GLFW.GLFW_KEY_BACKSPACE;
            case 43 -> GLFW.GLFW_KEY_TAB;
            case 44 -> GLFW.GLFW_KEY_SPACE;
            case 45 -> GLFW.GLFW_KEY_MINUS;
            case 46 -> GLFW.GLFW_KEY_EQUAL;
            case 47 -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case 48 -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case 49 -> GLFW.GLFW_KEY_BACKSLASH;
            case 51 -> GLFW.GLFW_KEY_SEMICOLON;
            case 52 -> GLFW.GLFW_KEY_APOSTROPHE;
            case 53 -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case 54 -> GLFW.GLFW_KEY_COMMA;
            case 55 -> GLFW.GLFW_KEY_PERIOD;
            case 56 -> GLFW.GLFW_KEY_SLASH;
            case 57 -> GLFW.GLFW_KEY_CAPS_LOCK;
            case 70 -> GLFW.GLFW_KEY_PRINT_SCREEN;
            case 71 -> GLFW.GLFW_KEY_SCROLL_LOCK;
            case 72 -> GLFW.GLFW_KEY_PAUSE;
            case 73 -> GLFW.GLFW_KEY_INSERT;
            case 74 -> GLFW.GLFW_KEY_HOME;
            case 75 -> GLFW.GLFW_KEY_PAGE_UP;
            case 76 -> GLFW.GLFW_KEY_DELETE;
            case 77 -> GLFW.GLFW_KEY_END;
            case 78 -> GLFW.GLFW_KEY_PAGE_DOWN;
            case 79 -> GLFW.GLFW_KEY_RIGHT;
            case 80 -> GLFW.GLFW_KEY_LEFT;
            case 81 -> GLFW.GLFW_KEY_DOWN;
            case 82 -> GLFW.GLFW_KEY_UP;
            case 83 -> GLFW.GLFW_KEY_NUM_LOCK;
            case 84 -> GLFW.GLFW_KEY_KP_DIVIDE;
            case 85 -> GLFW.GLFW_KEY_KP_MULTIPLY;
            case 86 -> GLFW.GLFW_KEY_KP_SUBTRACT;
            case 87 -> GLFW.GLFW_KEY_KP_ADD;
            case 88 -> GLFW.GLFW_KEY_KP_ENTER;
            case 98 -> GLFW.GLFW_KEY_KP_0;
            case 99 -> GLFW.GLFW_KEY_KP_DECIMAL;
            case 224 -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case 225 -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case 226 -> GLFW.GLFW_KEY_LEFT_ALT;
            case 227 -> GLFW.GLFW_KEY_LEFT_SUPER;
            case 228 -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case 229 -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case 230 -> GLFW.GLFW_KEY_RIGHT_ALT;
            case 231 -> GLFW.GLFW_KEY_RIGHT_SUPER;
            default -> UNKNOWN;
        };
    }
}
