package net.bravovan.velo.client.util;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.SharedLibrary;

/**
 * Windows-only OS queries through user32: whether the game window is the
 * OS foreground window, the hardware scan code for a GLFW key, and the
 * physical pressed state of the mouse buttons. Everywhere else, or when
 * the functions can't be resolved, the answers fall back to neutral
 * values.
 */
@Environment(EnvType.CLIENT)
public final class WindowFront {

    /**
     * Matches any os.name containing "win" after lowercasing with Locale.ROOT, so the test doesn't
     * depend on the JVM's default locale.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT)
                    .contains("win");

    // user32 entry points, resolved once; zero = unavailable.
    // GetSystemMetrics only exists to detect the swapped-mouse-buttons setting,
    // used to pick VK_LBUTTON vs VK_RBUTTON below.
    private static long getForegroundWindow;
    private static long getAsyncKeyState;
    private static long getSystemMetrics;
    private static long mapVirtualKey;
    private static boolean loaded;
    // Minecraft's own window handle, zero until first resolved.
    private static long hwnd;

    /**
     * Set while the cursor should be grabbed again as soon as the game
     * window is back in front.
     */
    public static volatile boolean grabWaiting;

    private WindowFront() {
    }

    /** Whether the game runs on Windows. */
    public static boolean windows() {
        return WINDOWS;
    }

    /**
     * Resolves user32 at most once, even if it fails; synchronized so concurrent first calls don't
     * race on the function fields. Returns false when GetForegroundWindow is unavailable, which
     * makes every public query fall back to its neutral answer.
     */
    private static synchronized boolean load() {
        if (!loaded) {
            // Set before the attempt so a failed load is never retried on later calls.
            loaded = true;
            try {
                SharedLibrary user32 = Library.loadNative(
                        WindowFront.class, "org.lwjgl", "user32");
                getForegroundWindow = user32.getFunctionAddress("GetForegroundWindow");
                getAsyncKeyState = user32.getFunctionAddress("GetAsyncKeyState");
                getSystemMetrics = user32.getFunctionAddress("GetSystemMetrics");
                // A zero address from any lookup marks that one function as missing; the callers
                // check the address they need.
                mapVirtualKey = user32.getFunctionAddress("MapVirtualKeyW");
            } catch (Throwable ignored) {
                // Only these two are reset after a failure; callers that use mapVirtualKey also
                // require load() to succeed, which needs getForegroundWindow non-zero.
                getForegroundWindow = 0;
                getAsyncKeyState = 0;
            }
        }
        return getForegroundWindow != 0;
    }

    /** The game's own window, or 0 when GLFW can't produce it. */
    private static long hwnd() {
        // The handle is cached once it is non-zero; a zero result is looked up again on the next
        // call.
        if (hwnd != 0) {
            return hwnd;
        }
        long handle = net.minecraft.class_310.method_1551().method_22683().method_4490();
        try {
            // Reached by reflection so the class still loads when the GLFW Win32 native binding
            // isn't on the classpath.
            hwnd = (long) Class.forName("org.lwjgl.glfw.GLFWNativeWin32")
                    .getMethod("glfwGetWin32Window", long.class)
                    .invoke(null, handle);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            hwnd = 0;
        }
        return hwnd;
    }

    /**
     * Re-grabs the cursor once the game window is in front again; drops
     * the request when a screen is open or no world is loaded.
     */
    static void tickWaitingGrab(net.minecraft.class_310 client) {
        // Runs on every client tick, so a call without a pending request does no further work.
        if (!grabWaiting) {
            return;
        }
        // With a screen open or no world loaded there is nothing to grab the cursor for, so the
        // request is cancelled instead of kept.
        if (ClientCompat.currentScreen() != null
                || client.field_1687 == null) {
            grabWaiting = false; // nothing to re-take the camera for
            return;
        }
        // While the window is not in front the request stays pending and is checked again on the
        // next tick.
        if (inFront()) {
            // Cleared before the grab so the grab happens only once for each request.
            grabWaiting = false;
            client.field_1729.method_1612();
        }
    }

    /**
     * Whether the game window is the OS foreground window. Answers true
     * outside Windows, when user32 or the window handle is unavailable,
     * and on any error.
     */
    public static boolean inFront() {
        // Any failure answers true, so callers waiting on this never stay blocked.
        if (!WINDOWS || !load()) {
            return true;
        }
        long own = hwnd();
        if (own == 0) {
            return true;
        }
        try {
            // Compares the native HWND values directly, so a foreground child or owned window of
            // the game counts as not in front.
            return JNI.callP(getForegroundWindow) == own;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Hardware scan code for the GLFW key {@code key}. Returns 0 outside
     * Windows, when MapVirtualKeyW is unavailable, for keys without a
     * virtual-key mapping, and on any error.
     */
    public static int scanCodeForGlfw(int key) {
        // mapVirtualKey is checked on its own because load() only guarantees GetForegroundWindow.
        if (!WINDOWS || !load() || mapVirtualKey == 0) {
            return 0;
        }
        int vk = virtualKey(key);
        // Zero means virtualKey has no mapping; it never returns a negative value.
        if (vk <= 0) {
            return 0;
        }
        try {
            // MAPVK_VK_TO_VSC: virtual-key code to scan code, e.g. 0x1E for A.
            return JNI.callI(vk, 0, mapVirtualKey);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * GLFW key code (GLFW.GLFW_KEY_*) -> Windows virtual-key code
     * (VK_*). Returns 0 for an unmapped key.
     */
    private static int virtualKey(int key) {
        // GLFW key codes for letters and digits equal their ASCII codes, so 'A' (65) maps to VK_A
        // (0x41).
        if (key >= 'A' && key <= 'Z') {
            return key; // VK_A..VK_Z match the uppercase ASCII range
        }
        if (key >= '0' && key <= '9') {
            return key; // VK_0..VK_9 likewise
        }
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_F1
                && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_F12) {
            // For example GLFW_KEY_F5 is four above F1, giving 0x70 + 4 = 0x74.
            return 0x70 + (key - org.lwjgl.glfw.GLFW.GLFW_KEY_F1); // VK_F1..VK_F12 are contiguous
        }
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0
                && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_9) {
            // GLFW_KEY_KP_7, for example, is seven above KP_0, giving 0x60 + 7 = 0x67.
            return 0x60 + (key - org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0); // VK_NUMPAD0..VK_NUMPAD9 likewise
        }
        return switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> 0x20;
            // Both Enter keys map to VK_RETURN, so keypad Enter gets the same scan code as the
            // main Enter key.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> 0x0D;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> 0x09;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> 0x1B;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> 0x08;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_INSERT -> 0x2D;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> 0x2E;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> 0x27; // VK_RIGHT
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> 0x25;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> 0x28;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> 0x26;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> 0x21;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> 0x22;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> 0x24;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> 0x23;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL -> 0xA2;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT -> 0xA0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT -> 0xA4;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL -> 0xA3;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT -> 0xA1;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT -> 0xA5;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_CAPS_LOCK -> 0x14;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SCROLL_LOCK -> 0x91;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_NUM_LOCK -> 0x90;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PRINT_SCREEN -> 0x2C;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAUSE -> 0x13;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_GRAVE_ACCENT -> 0xC0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS -> 0xBD;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL -> 0xBB;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_BRACKET -> 0xDB;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_BRACKET -> 0xDD;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSLASH -> 0xDC;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SEMICOLON -> 0xBA;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_APOSTROPHE -> 0xDE;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_COMMA -> 0xBC;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PERIOD -> 0xBE;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH -> 0xBF;
            default -> 0;
        };
    }

    /**
     * Raw hardware pressed-state for a mouse button (0 = left,
     * 1 = right, 2 = middle), independent of which window has focus.
     * Null outside Windows, when GetAsyncKeyState can't be resolved,
     * for other buttons, and on any error.
     */
    public static Boolean mouseButtonDown(int button) {
        // Null, unlike false, lets callers tell "not pressed" apart from "cannot tell".
        if (!WINDOWS || !load() || getAsyncKeyState == 0) {
            return null;
        }
        try {
            // VK_LBUTTON/VK_RBUTTON are physical buttons, and Windows can swap
            // which one means "left" vs "right" depending on the account's mouse
            // settings (handedness).
            boolean swapped = getSystemMetrics != 0
                    && JNI.callI(23 /* SM_SWAPBUTTON */, getSystemMetrics) != 0;
            // Button 0 and 1 are the logical left and right buttons; with swapping on they read
            // the opposite physical virtual key.
            int vk = switch (button) {
                case 0 -> swapped ? 0x02 /* VK_RBUTTON */ : 0x01 /* VK_LBUTTON */;
                case 1 -> swapped ? 0x01 : 0x02;
                case 2 -> 0x04; /* VK_MBUTTON */
                default -> -1;
            };
            // Only buttons 0 to 2 are mapped; any other index returns null without calling user32.
            if (vk < 0) {
                return null;
            }
            // Bit 15 (0x8000) is "currently pressed".
            return (JNI.callS(vk, getAsyncKeyState) & 0x8000) != 0;
        } catch (Throwable t) {
            return null;
        }
    }
}
