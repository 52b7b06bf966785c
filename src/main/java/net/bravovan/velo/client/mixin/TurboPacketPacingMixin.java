/*
 * Cancels class_11980.method_74449 when turbo and packet pacing are on and the owning thread is
 * named "Render thread". Each call first updates a smoothed interval between calls. It then
 * handles queued entries through TurboPacketHandleInvoker until the queue empties, field_62770
 * turns true, or a deadline passes. velo$waitingSince marks when a backlog was left behind, and it
 * drives the starving override.
 */
package net.bravovan.velo.client.mixin;

import java.util.Queue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11980;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-thread time-slicing of the packet queue: on the render thread, the queue is drained
 * within a budget derived from the average frame time, and fully drained once tasks have been
 * waiting for more than 50 ms.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11980.class)
public abstract class TurboPacketPacingMixin {

    @Shadow @Final private Queue<?> field_62768;
    @Shadow @Final private Thread field_62769;
    @Shadow private boolean field_62770;

    @Unique private long velo$lastCall;
    @Unique private long velo$frameAvg = 4_000_000L;
    @Unique private long velo$waitingSince;

    @Inject(method = "method_74449", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$paced(CallbackInfo ci) {
        if (!PerformanceBoostModule.turbo || !PerformanceBoostModule.packetPacing) return;
        // The thread is matched only by its name; any other thread keeps the original method.
        if (!"Render thread".equals(this.field_62769.getName())) return;
        ci.cancel();

        long now = System.nanoTime();
        if (this.velo$lastCall != 0L) {
            long frame = Math.min(100_000_000L, now - this.velo$lastCall);
            // This is a moving average with weight 1/16, and each interval is capped at 100 ms.
            // For example, an average of 4 ms and a 20 ms gap gives 4 + 16/16 = 5 ms.
            this.velo$frameAvg += (frame - this.velo$frameAvg) / 16L;
        }
        this.velo$lastCall = now;

        if (this.field_62768.isEmpty()) {
            this.velo$waitingSince = 0L;
            return;
        }
        boolean starving = this.velo$waitingSince != 0L && now - this.velo$waitingSince > 50_000_000L;
        // The budget is three quarters of the average, clamped to 1 to 8 ms: an average of 16 ms
        // gives 12 ms, capped to 8 ms; an average of 4 ms gives 3 ms.
        long budget = Math.max(1_000_000L, Math.min(8_000_000L, this.velo$frameAvg * 3L / 4L));
        long deadline = now + budget;
        while (!this.field_62770 && !this.field_62768.isEmpty()) {
            ((TurboPacketHandleInvoker) this.field_62768.poll()).velo$handle();
            if (!starving && System.nanoTime() > deadline) break;
        }
        if (this.field_62768.isEmpty()) {
            this.velo$waitingSince = 0L;
        } else if (this.velo$waitingSince == 0L || starving) {
            // When a backlog first remains, the clock starts. After a starving drain that still
            // left entries, it restarts, so another 50 ms must pass before the next unbounded
            // drain.
            this.velo$waitingSince = now;
        }
    }
}
