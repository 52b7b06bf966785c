package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.devbuild.rewind.RewindExport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class RewindClockMixin {

    // The render loop measures the frame gap with method_60640(realMillis, ...).
    // Let the export supply the timestamp it is given.
    @ModifyArg(method = "method_1523",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9779$class_9781;method_60640(JZ)I"), index = 0)
    private long velo$rewindExportClock(long realMs) {
        // Whatever is returned becomes the "now" for frame timing, so the export can set the pace
        // of frames independently of the wall clock.
        return RewindExport.clock(realMs);
    }
}
