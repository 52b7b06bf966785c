/*
 * Declares redstone mode's key bindings as static fields under one category. Each binding is
 * registered through Fabric's KeyBindingHelper when the class loads, and init exists only to
 * trigger that loading. The remaining methods are helpers: the modifier checks read raw key state
 * through Keys, toggleHint formats the toggle binding for display, and drain throws away queued
 * presses.
 */
package net.bravovan.velo.client.redstone;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.BindingAccess;
import net.bravovan.velo.client.util.Keys;

/**
 * Redstone mode's keys - every one a real {@link KeyBindingHelper} binding, so it shows up
 * (bindable) in Minecraft's own Controls menu.
 */
@Environment(EnvType.CLIENT)
public final class RmKeys {

    /**
     * Must stay above the bindings: static fields initialise in order, and key passes CATEGORY to
     * every binding it builds.
     */
    public static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("velo-client", "redstone"));

    /**
     * Unbound by default, so toggleHint returns an empty string until the user assigns a key.
     */
    public static final class_304 TOGGLE = key("rm_toggle", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 CURSOR = key("rm_cursor", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT);
    public static final class_304 FREEZE = key("rm_freeze", org.lwjgl.glfw.GLFW.GLFW_KEY_F7);
    public static final class_304 HIDE = key("rm_hide", org.lwjgl.glfw.GLFW.GLFW_KEY_F9);
    public static final class_304 RECORD = key("rm_record", Keys.letter('K'));
    public static final class_304 CANCEL_JOB = key("rm_cancel_job", org.lwjgl.glfw.GLFW.GLFW_KEY_END);
    public static final class_304 TOOL_SLOT = key("rm_tool_slot", Keys.digit(0));
    //the tool actions start unbound; each tool also has its own button on the dock
    public static final class_304 TOOL_SELECT = key("rm_tool_select", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOOL_MOVE = key("rm_tool_move", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOOL_COPY = key("rm_tool_copy", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOOL_STACK = key("rm_tool_stack", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOOL_WIRE = key("rm_tool_wire", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOOL_WATER = key("rm_tool_water", org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);

    //timeline transport
    public static final class_304 STEP = key("rm_tick_step", org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT);
    public static final class_304 BACK = key("rm_tick_back", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT);
    public static final class_304 PLAY = key("rm_tick_play", org.lwjgl.glfw.GLFW.GLFW_KEY_UP);
    public static final class_304 REWIND = key("rm_tick_rewind", org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN);

    private RmKeys() {
    }

    /**
     * The binding's name is key.velo-client. followed by the id, for example
     * key.velo-client.rm_freeze.
     */
    private static class_304 key(String id, int defaultKey) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                "key.velo-client." + id, class_3675.class_307.field_1668, defaultKey, CATEGORY));
    }

    /** The toggle's key in brackets if one is set, otherwise "" */
    public static String toggleHint() {
        return BindingAccess.isUnbound(TOGGLE) ? "" : " (" + BindingAccess.keyText(TOGGLE) + ")";
    }

    public static void init() { //loading the class registers the keys
    }

    public static boolean ctrl() {
        return Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL)
                || Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean shift() {
        return Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT)
                || Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * Only the left Alt key is read, the same key CURSOR defaults to.
     */
    public static boolean alt() {
        return Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT);
    }

    /** Eats the keys' pending clicks */
    static void drain(class_304... keys) {
        for (class_304 key : keys) {
            // Calls method_1436 until it returns false, so presses queued before this call trigger
            // nothing later.
            while (key.method_1436()) {
            }
        }
    }
}
