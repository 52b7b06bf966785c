/*
 * Speeds up particle drawing by writing each quad's four vertices straight into native scratch
 * memory and handing them in batches to a Sodium writer, instead of going through the vertex
 * consumer calls of the wrapped method. velo$batchLayer marks the span of one buildLayer call, and
 * inside it velo$directWrite fills quads into velo$scratch. velo$flush pushes the collected
 * vertices to the writer saved for the current consumer. All batch state is static and shared
 * across instances, and the direct path runs only on the render thread.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.format.common.ParticleVertex;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.util.SodiumWriter;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(QuadParticleRenderState.class)
public abstract class TurboSodiumParticleWriteMixin {
    @Unique
    private static final boolean ON = !"false".equals(System.getProperty("velo.particleDirectWrite"));
    @Unique
    private static final Quaternionf VELO$Q = new Quaternionf();
    @Unique
    private static final Vector3f VELO$V = new Vector3f();

    @Unique
    private static final int BATCH_QUADS = 512;
    @Unique
    private static long velo$scratch;
    @Unique
    private static MemoryStack velo$stack;
    @Unique
    private static Object velo$batchWriter;
    @Unique
    private static VertexConsumer velo$batchConsumer;
    @Unique
    private static int velo$batched;
    @Unique
    private static boolean velo$inLayer;

    @WrapMethod(method = "buildLayer", require = 0)
    private void velo$batchLayer(SingleQuadParticle.Layer layer, VertexConsumer consumer, Operation<Void> original) {
        // Nested calls and calls off the render thread run unchanged, so only the outermost layer
        // call owns the batch state.
        if (!ON || velo$inLayer || !RenderSystem.isOnRenderThread()) {
            original.call(layer, consumer);
            return;
        }
        velo$inLayer = true;
        try {
            original.call(layer, consumer);
        } finally {
            // The finally block flushes leftover quads even if the original throws, then clears
            // the writer and consumer so the next layer starts a new batch.
            velo$flush();
            velo$inLayer = false;
            velo$batchWriter = null;
            velo$batchConsumer = null;
        }
    }

    @WrapMethod(method = "renderRotatedQuad", require = 0)
    private void velo$directWrite(VertexConsumer consumer, float x, float y, float z,
                                  float qx, float qy, float qz, float qw,
                                  float size, float u0, float u1, float v0, float v1,
                                  int color, int light, Operation<Void> original) {
        Object writer = ON && PerformanceBoostModule.turbo && RenderSystem.isOnRenderThread()
                ? SodiumWriter.tryOf(consumer) : null;
        if (writer == null) {
            // Pending quads are flushed before the original writes, so earlier quads still reach
            // the output ahead of this one.
            velo$flush();
            original.call(consumer, x, y, z, qx, qy, qz, qw, size, u0, u1, v0, v1, color, light);
            return;
        }
        if (velo$scratch == 0L) {
            // 4 vertices of 28 bytes per quad
            velo$scratch = MemoryUtil.nmemAlloc((long) BATCH_QUADS * 4 * 28);
            velo$stack = MemoryStack.create(16384);
        }
        // A different consumer means a different target, so the old batch goes to its own writer
        // before the new one is recorded.
        if (consumer != velo$batchConsumer) {
            velo$flush();
            velo$batchConsumer = consumer;
            velo$batchWriter = writer;
        }

        Quaternionf q = VELO$Q.set(qx, qy, qz, qw);
        int abgr = ColorARGB.toABGR(color);
        // Each quad takes 4 × 28 = 112 bytes, so quad 3 starts at velo$scratch + 336.
        long p = velo$scratch + velo$batched * 4L * 28L;
        velo$corner(p, q, 1.0f, -1.0f, size, x, y, z, u1, v1, abgr, light);
        velo$corner(p + 28L, q, 1.0f, 1.0f, size, x, y, z, u1, v0, abgr, light);
        velo$corner(p + 56L, q, -1.0f, 1.0f, size, x, y, z, u0, v0, abgr, light);
        velo$corner(p + 84L, q, -1.0f, -1.0f, size, x, y, z, u0, v1, abgr, light);
        velo$batched++;
        // Outside a layer, each quad is flushed at once. Inside a layer, a flush happens only when
        // all 512 slots are full.
        if (!velo$inLayer || velo$batched == BATCH_QUADS) {
            velo$flush();
        }
    }

    @Unique
    private static void velo$flush() {
        // The count is reset even when no writer is set, so quads are dropped rather than carried
        // into another batch.
        if (velo$batched > 0 && velo$batchWriter != null) {
            SodiumWriter.push(velo$batchWriter, velo$stack, velo$scratch,
                    velo$batched * 4, ParticleVertex.FORMAT);
        }
        velo$batched = 0;
    }

    @Unique
    private static void velo$corner(long ptr, Quaternionf q, float cx, float cy, float size,
                                    float x, float y, float z, float u, float v, int abgr, int light) {
        // Rotates the corner offset (cx, cy, 0) by q, scales it by size, and moves it to the
        // particle centre. With no rotation, size 0.5 and centre (10, 0, 0), corner (1, -1) lands
        // at (10.5, -0.5, 0).
        Vector3f p = VELO$V.set(cx, cy, 0.0f).rotate(q).mul(size).add(x, y, z);
        ParticleVertex.put(ptr, p.x, p.y, p.z, u, v, abgr, light);
    }
}
