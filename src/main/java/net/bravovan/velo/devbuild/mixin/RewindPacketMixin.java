/*
 * Feeds each packet of a queued class_11980$class_11981 entry to RewindRecorder at the start of
 * method_74450, before the rest of that handler runs.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.bravovan.velo.devbuild.rewind.RewindRecorder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_11980$class_11981")
public abstract class RewindPacketMixin {

    /**
     * The class_2547 listener is tested with method_52413, then handed to the recorder with the
     * packet.
     */
    @Shadow @Final private class_2547 comp_4821;
    /**
     * The packet held by this entry, passed to method_52413 and then to the recorder.
     */
    @Shadow @Final private class_2596<?> comp_4822;

    // Record each queued packet as it is handled, if its listener accepts it.
    @Inject(method = "method_74450", at = @At("HEAD"))
    private void velo$rewindPacket(CallbackInfo ci) {
        // When method_52413 returns false for the packet, nothing is recorded.
        if (comp_4821.method_52413(comp_4822)) {
            RewindRecorder.onHandle(comp_4821, comp_4822);
        }
    }
}
