package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class RewindCameraMixin {

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    // After the camera has been updated, replace its position and rotation with the recorded pose, if any.
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void velo$rewindCamera(class_1937 area, class_1297 focused, boolean thirdPerson, boolean inverse,
                                   float tickDelta, CallbackInfo ci) {
        // A null result means no recorded pose, and the live camera is left as the game computed
        // it.
        double[] cam = RewindApply.camera(tickDelta);
        if (cam != null) {
            // Indices 0–2 hold x, y, z and 3–4 hold yaw and pitch; the angles are narrowed to
            // float for the setter.
            method_19327(cam[0], cam[1], cam[2]);
            // This call also runs velo$rewindRoll, so the recorded roll is applied along with the
            // yaw and pitch.
            method_19325((float) cam[3], (float) cam[4]);
        }
    }

    // Recorded camera roll (radians): method_19325 builds the look rotation with Quaternionf.rotationYXZ,
    // so adding to its Z angle rolls the view about its axis.
    @ModifyArg(method = "method_19325",
        at = @At(value = "INVOKE", target = "Lorg/joml/Quaternionf;rotationYXZ(FFF)Lorg/joml/Quaternionf;"), index = 2)
    private float velo$rewindRoll(float roll) {
        // The roll is added on every rotation update, so it also takes effect when no recorded
        // pose is replacing the camera.
        return roll + RewindApply.rollRadians();
    }
}
