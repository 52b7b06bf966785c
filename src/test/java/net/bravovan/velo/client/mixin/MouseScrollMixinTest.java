/*
 * Registers one scroll handler whose activity is a flag in a boolean array and whose consumer
 * records amounts. It then drives MouseScrollMixin's private velo$scroll the way the mouse
 * callback would. While inactive, the callback is left uncancelled and nothing is recorded; while
 * active, the callback is cancelled and the amount reaches the handler.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.bravovan.velo.client.addon.ScrollHandlers;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An active scroll handler takes the wheel before the game; an inactive one lets it through. */
class MouseScrollMixinTest {

    /**
     * The window handle and the horizontal offset are zero, so only the vertical amount varies,
     * and each call gets a fresh cancellable callback.
     */
    private static CallbackInfo scroll(double amount) throws Exception {
        Method handler = MouseScrollMixin.class.getDeclaredMethod("velo$scroll", long.class, double.class, double.class, CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("method_1598", true);
        handler.invoke(new MouseScrollMixin(), 0L, 0.0, amount, ci);
        return ci;
    }

    @Test
    void activeHandlerTakesTheWheelInactiveOneDoesNot() throws Exception {
        boolean[] active = {false};
        List<Double> taken = new ArrayList<>();
        ScrollHandlers.register(() -> active[0], taken::add);

        assertFalse(scroll(1).isCancelled(), "no active handler: the game scrolls");
        // With the handler inactive, the amount 1 must not reach the consumer.
        assertEquals(List.of(), taken);

        active[0] = true;
        try {
            assertTrue(scroll(-1).isCancelled(), "the handler took it");
            assertEquals(List.of(-1.0), taken);
        } finally {
            active[0] = false; // registered for good: left active it would take every later test's wheel
        }
    }
}
