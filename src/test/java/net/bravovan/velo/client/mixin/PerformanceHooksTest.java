/*
 * Checks three Turbo hooks against the performance-boost module. The vignette hook wraps the
 * original draw, so a counting Operation shows whether it drew. The pacing hook gets a one-task
 * queue and a thread named Render thread written into its private fields; with the module on it
 * cancels the vanilla call and runs the queued task. The canvas hook must hand back the main
 * target that the original returns.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_10799;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Performance hooks obey the Performance Boost module's turbo switch and its flags. */
class PerformanceHooksTest {

    /**
     * Hooks live on the mixin class, the superclass of the anonymous instance, and the first
     * method with the given name is used.
     */
    private static Object hook(Object mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a private field declared on the mixin class, so the hook reads the test's objects.
     */
    private static void set(Object mixin, String field, Object value) throws Exception {
        Field f = mixin.getClass().getSuperclass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(mixin, value);
    }

    /**
     * Returns how many times the original draw ran, where 0 means the hook skipped it and 1 means
     * it passed through; every argument except the colour is fixed.
     */
    private static int vignettes(int rgb) throws Exception {
        int[] drawn = {0};
        Operation<Void> original = args -> { drawn[0]++; return null; };
        hook(new TurboHudVignetteMixin() {}, "velo$skipInvisibleVignette", new class_332(854, 480), class_10799.field_56883,
                class_2960.method_60656("misc/vignette"), 0, 0, 0f, 0f, 854, 480, 854, 480, rgb, original);
        return drawn[0];
    }

    @Test
    void turboSkipsOnlyTheInvisibleVignetteAndPacesPacketsOnTheRenderThread() throws Exception {
        GameFixture.start();
        Module boost = ModuleRegistry.get("performance-boost").orElseThrow();
        TurboPacketPacingMixin pacing = new TurboPacketPacingMixin() {};
        Queue<TurboPacketHandleInvoker> queue = new ArrayDeque<>();
        int[] handled = {0};
        // The one queued task bumps handled, so a count of 1 together with an empty queue shows
        // that the task was taken off the queue and run once.
        queue.add(() -> handled[0]++);
        set(pacing, "field_62768", queue);
        set(pacing, "field_62769", new Thread(() -> {}, "Render thread"));

        boost.setEnabled(false);
        // With the module off, the vignette draws and the pacing hook leaves the callback
        // uncancelled.
        assertEquals(1, vignettes(0xFF000000), "turbo off: vanilla draws");
        CallbackInfo vanilla = new CallbackInfo("method_74449", true);
        hook(pacing, "velo$paced", vanilla);
        assertFalse(vanilla.isCancelled());

        boost.setEnabled(true);
        try {
            assertEquals(0, vignettes(0xFF000000), "black vignette skipped");
            assertEquals(1, vignettes(0x00000001), "a visible one still draws");
            CallbackInfo paced = new CallbackInfo("method_74449", true);
            hook(pacing, "velo$paced", paced);
            assertTrue(paced.isCancelled());
            assertEquals(1, handled[0]);
            assertTrue(queue.isEmpty());
        } finally {
            boost.setEnabled(false);
        }
    }

    @Test
    void withTurboOnTheHudCanvasLeavesOtherGuiRenderersOnTheMainTarget() throws Exception {
        GameFixture.start();
        Module boost = ModuleRegistry.get("performance-boost").orElseThrow();
        class_276 main = class_310.method_1551().method_1522();
        // The original returns main, and assertSame requires the hook to return that very object.
        Operation<class_276> original = args -> main;
        boost.setEnabled(true);
        try {
            assertSame(main, hook(new TurboHudCanvasMixin() {}, "velo$canvasTarget", class_310.method_1551(), original));
        } finally {
            boost.setEnabled(false);
        }
    }
}
