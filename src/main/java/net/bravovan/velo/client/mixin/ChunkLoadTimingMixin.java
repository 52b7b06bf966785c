/*
 * Measures how long class_634.method_11128 takes for each chunk packet while
 * ChunkLoadProfilerModule reports that it is running. The time is recorded in ChunkLoadTracker
 * with the packet's coordinates and the current dimension. The head hook stores a start time in a
 * per-instance field and the return hook reads it, so each pair has to run on the same handler
 * instance.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2672;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.bravovan.velo.client.modules.servertools.ChunkLoadProfilerModule;
import net.bravovan.velo.client.util.ChunkLoadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ChunkLoadProfiler hook on {@code class_634.method_11128}
 * (handleLevelChunkWithLight) — fires every time the server delivers a full chunk.
 * Times the handler and records against the player's current dimension. No-op when
 * the profiler isn't running.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ChunkLoadTimingMixin {

    /**
     * Holds a single start time, so the timing assumes handler calls on one instance don't
     * overlap.
     */
    @Unique private long velo$chunkLoadStartNanos;

    @Inject(method = "method_11128", at = @At("HEAD"))
    private void velo$beforeChunkData(class_2672 packet, CallbackInfo ci) {
        if (ChunkLoadProfilerModule.isRunning()) {
            velo$chunkLoadStartNanos = System.nanoTime();
        }
    }

    @Inject(method = "method_11128", at = @At("RETURN"))
    private void velo$afterChunkData(class_2672 packet, CallbackInfo ci) {
        if (!ChunkLoadProfilerModule.isRunning()) return;
        // The elapsed time is in nanoseconds; a start of 1,000,000 and an end of 3,500,000 records
        // 2,500,000, which is 2.5 ms.
        long elapsed = System.nanoTime() - velo$chunkLoadStartNanos;

        class_310 client = class_310.method_1551();
        // With no world loaded there is no dimension key, so the sample is dropped instead of
        // recorded.
        if (client.field_1687 != null) {
            String dim = client.field_1687.method_27983().method_29177().toString();
            // Passes the packet's two coordinate values along with the dimension id string and the
            // elapsed time.
            ChunkLoadTracker.recordLoad(dim, packet.method_11523(), packet.method_11524(), elapsed);
        }
    }
}
