/*
 * While turbo and packet pacing are both on, this cancels class_638.method_38534 and drains the
 * shadowed Runnable deque itself. Tasks are polled and run up to a count budget. For backlogs
 * under 1000, draining also stops once a time spread derived from the current FPS has passed.
 */
package net.bravovan.velo.client.mixin;

import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class TurboPacketLightPacingMixin {
    @Shadow @Final private Deque<Runnable> field_34804;

    @Inject(method = "method_38534", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$paced(CallbackInfo ci) {
        if (!PerformanceBoostModule.turbo || !PerformanceBoostModule.packetPacing) return;
        ci.cancel();

        int pending = this.field_34804.size();
        if (pending == 0) return;
        // A backlog of 1000 or more tasks is drained in one go without a time limit;
        // smaller queues run at least 10 tasks (or a tenth) within the time budget.
        int budget = pending >= 1000 ? pending : Math.max(10, pending / 10);

        // The FPS is clamped to at least 1 so that the division below cannot be by zero.
        int fps = Math.max(1, class_310.method_1551().method_47599());
        // Worked values: at 60 fps the spread is 250000000 / 60, about 4.17 ms; at 500 fps it
        // would be 0.5 ms, so the 1 ms floor applies.
        long spread = Math.max(1_000_000L, 250_000_000L / fps); // target 25%, min 1ms
        long deadline = System.nanoTime() + spread;

        for (int i = 0; i < budget; i++) {
            Runnable task = this.field_34804.poll();
            if (task == null) break;
            task.run();
            // The deadline is checked after each task, so at least one task runs even when that
            // task alone outlasts the spread.
            if (pending < 1000 && System.nanoTime() > deadline) break;
        }
    }
}
