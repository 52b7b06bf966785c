package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11228;
import net.minecraft.class_11659;
import net.minecraft.class_11684;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.bravovan.velo.client.hud.HudCanvas;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks for the HUD canvas. Every injector here is require=0, and all behavior lives in
 * {@link HudCanvas}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11228.class)
public abstract class TurboHudCanvasMixin {

    /** The renderer's buffer source and helpers, handed to the canvas. */
    @Shadow @Final private class_4597.class_4598 field_59917;
    /**
     * Shadowed so the canvas gets the same helpers this renderer uses.
     */
    @Shadow @Final private class_11659 field_62147;
    /**
     * Final fields, read only here.
     */
    @Shadow @Final private class_11684 field_62148;

    /**
     * Lets the canvas render first, at the head of the render call.
     */
    @Inject(method = "method_70890(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V", at = @At("HEAD"), require = 0)
    private void velo$canvasFirst(com.mojang.blaze3d.buffers.GpuBufferSlice fogBuffer, CallbackInfo ci) {
        // Runs before any vanilla work in the call, on every renderer instance. HudCanvas must
        // handle the case where this renderer is not the canvas one.
        HudCanvas.renderBefore((class_11228) (Object) this,
                this.field_59917, this.field_62147, this.field_62148, fogBuffer);
    }

    /**
     * Swaps the main render-target lookup for the canvas target when this renderer is the
     * canvas renderer; otherwise the original lookup runs.
     */
    @WrapOperation(method = "method_71291",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/class_310;method_1522()Lnet/minecraft/class_276;"),
                   require = 0)
    private class_276 velo$canvasTarget(class_310 client, Operation<class_276> original) {
        // Checks by identity on this instance. Only the canvas renderer is redirected, and every
        // other renderer keeps drawing to the main target.
        return HudCanvas.isCanvasRenderer((Object) this)
                ? HudCanvas.target()
                : original.call(client);
    }
}
