/*
 * Adds two hooks to class_757. One hands the rendered 3D frame to RewindExport before the GUI
 * draws; the other swaps in RewindApply's recorded FOV in place of the computed one.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.bravovan.velo.devbuild.rewind.RewindApply;
import net.bravovan.velo.devbuild.rewind.RewindExport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class RewindPreGuiMixin {

    // Just before the GUI is rendered, let the export handle the finished 3D frame.
    @Inject(method = "method_3192", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_11228;method_70890(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V"))
    private void velo$rewindBeforeGui(CallbackInfo ci) {
        // Fires immediately before every call to method_70890 made within method_3192.
        net.bravovan.velo.devbuild.rewind.RewindExport.beforeGui();
    }

    // Use the recorded FOV when the replay supplies one.
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void velo$rewindFov(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        // A null FOV keeps the value vanilla computed.
        Float fov = RewindApply.fov();
        // At RETURN, a recorded 50.0 replaces vanilla's result whatever the changingFov flag is,
        // since that argument is not consulted.
        if (fov != null) cir.setReturnValue(fov);
    }
}
