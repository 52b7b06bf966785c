/*
 * Reports each call of class_2535's method_56330 to RewindRecorder, passing the protocol info that
 * call receives.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_9127;
import net.bravovan.velo.devbuild.rewind.RewindRecorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_2535.class)
public abstract class RewindProtocolMixin {

    // Tell the recorder which inbound protocol the connection switches to.
    @Inject(method = "method_56330", at = @At("HEAD"))
    private void velo$rewindProtocol(class_9127<?> info, class_2547 listener, CallbackInfo ci) {
        // Runs at HEAD, so the recorder sees the new protocol before the switch body executes. The
        // listener argument is not forwarded.
        RewindRecorder.onInbound(info);
    }
}
