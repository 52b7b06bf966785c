/*
 * Hands a quad particle's extract one shared Quaternionf, reset to identity, in place of the new
 * one it allocates, but only on the render thread. Other threads, and runs with velo.particleReuse
 * set to false, still get a fresh object.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.particle.SingleQuadParticle;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SingleQuadParticle.class)
public abstract class TurboParticleReuseMixin {
    @Unique
    private static final boolean ON = !"false".equals(System.getProperty("velo.particleReuse"));

    @Unique
    private static final Quaternionf VELO$SCRATCH = new Quaternionf();

    @WrapOperation(method = "extract", at = @At(value = "NEW", target = "org/joml/Quaternionf"), require = 0)
    private Quaternionf velo$scratchRotation(Operation<Quaternionf> original) {
        if (ON && RenderSystem.isOnRenderThread()) {
            // identity() clears the rotation left by the previous particle and returns the same
            // instance.
            return VELO$SCRATCH.identity();
        }
        return original.call();
    }
}
