package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.bravovan.velo.client.privacy.CoordScrambler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While an exempt section is open, records the text of every line drawn so the
 * coordinate scramble passes it through unchanged. The marks are exact
 * strings, never patterns. `require` stays 0 everywhere, so a missing overload
 * only disables its exemption.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public abstract class AntiCoordsExemptLineMixin {

    @Inject(method = "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V",
            at = @At("HEAD"), require = 0)
    private void velo$exemptString(class_327 font, String line, int x, int y, int color,
            boolean shadow, CallbackInfo ci) {
        // Only records while an exempt section is open, so the cost outside one is a single depth
        // check.
        if (CoordScrambler.exemptDepth > 0 && line != null) CoordScrambler.exempt(line);
    }

    @Inject(method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V",
            at = @At("HEAD"), require = 0)
    private void velo$exemptOrdered(class_327 font, class_5481 line, int x, int y, int color,
            boolean shadow, CallbackInfo ci) {
        // Ordered text is turned into plain text first, so the exemption matches the same string
        // the scrambler sees.
        if (CoordScrambler.exemptDepth > 0 && line != null)
            CoordScrambler.exempt(CoordScrambler.plain(line));
    }

    @Inject(method = "method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V",
            at = @At("HEAD"), require = 0)
    private void velo$exemptStyled(class_327 font, class_2561 line, int x, int y, int color,
            boolean shadow, CallbackInfo ci) {
        // The styled text's plain string is recorded, so formatting doesn't change what counts as
        // a match.
        if (CoordScrambler.exemptDepth > 0 && line != null)
            CoordScrambler.exempt(line.getString());
    }
}
