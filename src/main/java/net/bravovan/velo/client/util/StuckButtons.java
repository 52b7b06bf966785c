package net.bravovan.velo.client.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * On Windows, a mouse-bound attack/use binding can stay pressed while the
 * button is up. This releases such a binding only when the polled mouse
 * button reads up for two consecutive ticks.
 */
@Environment(EnvType.CLIENT)
public final class StuckButtons {
    private StuckButtons() {
    }

    /** Bindings held down by other code rather than the player; the poll
     *  never releases those. Weakly held. */
    private static final Set<class_304> EXTERNAL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Marks a binding as held, or no longer held, by code other than the player. */
    public static void external(class_304 binding, boolean held) {
        // The set holds bindings weakly, so a dropped binding does not stay alive. It is
        // synchronized because callers may be on other threads.
        if (held) EXTERNAL.add(binding); else EXTERNAL.remove(binding);
    }

    /** Per-binding consecutive-mismatch counters (0:attack, 1:use). */
    private static final int[] mismatch = new int[2];

    public static void register() {
        // Only on Windows, and the velo.noStuckButtonFix property turns it off.
        if (!WindowFront.windows() || Boolean.getBoolean("velo.noStuckButtonFix")) return;
        ClientTickEvents.START_CLIENT_TICK.register(StuckButtons::tick);
    }

    private static void tick(class_310 client) {
        // see WindowFront.tickWaitingGrab
        WindowFront.tickWaitingGrab(client);
        if (client.field_1690 == null) return;
        check(0, client.field_1690.field_1886);
        check(1, client.field_1690.field_1904);
    }

    private static void check(int slot, class_304 binding) {
        if (!pressed(binding) || EXTERNAL.contains(binding)) {
            mismatch[slot] = 0; // not held at all, or held by other code, not the player
            return;
        }
        // keyboard/scroll bindings are left alone
        int button = mouseButton(binding);
        if (button < 0) { mismatch[slot] = 0; return; }
        Boolean down = WindowFront.mouseButtonDown(button);
        if (down == null || down) { mismatch[slot] = 0; return; } // unknown, or genuinely held
        // Any pressed or unknown reading resets the counter, so only two consecutive up readings
        // release the binding.
        if (++mismatch[slot] >= 2) { // two observations: the button really is up
            mismatch[slot] = 0;
            // The counter restarts, so a later release again needs two up readings.
            binding.method_23481(false);
        }
    }

    private static boolean pressed(class_304 binding) {
        return binding.method_1434();
    }

    /** GLFW button index for a mouse-bound key, or -1 for keyboard/scroll. */
    private static int mouseButton(class_304 binding) {
        class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(binding);
        if (key.method_1442() != class_3675.class_307.field_1672) return -1; // keyboard / scroll
        int code = key.method_1444();
        // Only GLFW buttons 0 to 2 are polled; other mouse buttons are left alone.
        return code == 0 ? 0 : code == 1 ? 1 : code == 2 ? 2 : -1; // left/right/middle
    }
}
