/*
 * Wraps Sodium's terrain setup so SodiumCameraReuse can supply the viewport and decide whether the
 * section manager's camera-change notification runs. When reuse is inactive or chunks must update
 * immediately, setup runs unchanged. Otherwise prepare is called first with the camera, viewport,
 * fog cull distance and cull matrix. Setup then runs with the viewport prepare returns, and done
 * is called afterwards. Inside setup, notifyChangedCamera is skipped whenever SodiumCameraReuse
 * reports it suppressed.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.Camera;
import net.bravovan.velo.client.modules.performance.SodiumCameraReuse;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class TurboSodiumCameraMixin {
    @WrapMethod(method = "setupTerrain", require = 0)
    private void velo$terrainWindow(Camera camera, Viewport viewport, FogParameters fog,
                                    boolean useOcclusionCulling, boolean updateChunksImmediately,
                                    Matrix4f cullMatrix, Operation<Void> original) {
        if (!SodiumCameraReuse.active() || updateChunksImmediately) {
            original.call(camera, viewport, fog, useOcclusionCulling, updateChunksImmediately, cullMatrix);
            return;
        }
        Viewport use = SodiumCameraReuse.prepare(camera, viewport, fog.cullDistance(), cullMatrix);
        try {
            original.call(camera, use, fog, useOcclusionCulling, updateChunksImmediately, cullMatrix);
        } finally {
            SodiumCameraReuse.done();
        }
    }

    @WrapOperation(method = "setupTerrain",
            at = @At(value = "INVOKE",
                     target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager;"
                             + "notifyChangedCamera()V"),
            require = 0)
    private void velo$keepLists(RenderSectionManager manager, Operation<Void> original) {
        if (!SodiumCameraReuse.suppressed()) {
            original.call(manager);
        }
    }
}
