/*
 * Wraps two GLFW calls made by class_1041 so ParkedGame can control the window. At creation, a
 * hidden-window hint is set while ParkedGame.PARKED is true, and every created handle is reported
 * to ParkedGame. Later monitor changes in method_4479 go through ParkedGame.deferMonitor first.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Keeps the game window hidden while the game is parked. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_1041.class)
public abstract class ParkedWindowMixin {

    /**
     * require = 0 and remap = false: GLFW names are not game names, and a failed match skips the
     * wrap.
     */
    @WrapOperation(method = "<init>",
            require = 0,
            at = @At(value = "INVOKE",
                     target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J",
                     remap = false))
    private long velo$hidden(int width, int height, CharSequence title, long monitor, long share,
                             Operation<Long> original) {
        // While parked, the window is created hidden.
        if (net.bravovan.velo.client.util.ParkedGame.PARKED) {
            // The hint must be set before the window is created, since GLFW reads hints at
            // creation time.
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE,
                    org.lwjgl.glfw.GLFW.GLFW_FALSE);
        }
        long handle = original.call(width, height, title, monitor, share);
        // Reported whether parked or not, so ParkedGame always knows the handle.
        net.bravovan.velo.client.util.ParkedGame.windowCreated(handle);
        return handle;
    }

    /**
     * Wraps the monitor switch so ParkedGame can hold it back.
     */
    @WrapOperation(method = "method_4479",
            require = 0,
            at = @At(value = "INVOKE",
                     target = "Lorg/lwjgl/glfw/GLFW;glfwSetWindowMonitor(JJIIIII)V",
                     remap = false))
    private void velo$deferMonitor(long window, long monitor, int x, int y, int width, int height,
                                   int refresh, Operation<Void> original) {
        // ParkedGame may hold the monitor change back; otherwise it runs as normal.
        if (!net.bravovan.velo.client.util.ParkedGame.deferMonitor(
                window, monitor, x, y, width, height, refresh)) {
            // deferMonitor returned false, so the switch happens now with the original arguments.
            original.call(window, monitor, x, y, width, height, refresh);
        }
    }
}
