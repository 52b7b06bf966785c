/*
 * Adjusts the camera after method_19321 of class_4184 finishes. First it adds any BridgeShake
 * offset to the current rotation, then, when BridgeCutscene has a camera, it overwrites position
 * and rotation.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.bravovan.velo.dev.bridge.BridgeCutscene;
import net.bravovan.velo.dev.bridge.BridgeShake;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class BridgeShakeMixin {

    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow public abstract float method_19330();
    @Shadow public abstract float method_19329();

    // Shake offsets the camera rotation; a cutscene sets position and
    // rotation outright. Both run at the end of the camera update.
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void velo$shake(CallbackInfo ci) {
        float[] offset = BridgeShake.offset();
        if (offset != null) {
            // offset[0] is added to the value passed as yaw and offset[1] to pitch; for example,
            // yaw 90 with offset[0] = 2 becomes 92.
            method_19325(this.method_19330() + offset[0], this.method_19329() + offset[1]);
        }
        double[] cam = BridgeCutscene.camera();
        // cam supplies x, y, z at indexes 0 to 2 and yaw, pitch at 3 and 4; since this runs after
        // the shake, a cutscene's rotation replaces any shake for that frame.
        if (cam != null) {
            method_19327(cam[0], cam[1], cam[2]);
            method_19325((float) cam[3], (float) cam[4]);
        }
    }
}
