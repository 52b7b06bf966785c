package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_5481;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;
import net.bravovan.velo.client.privacy.CoordScrambler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Masks coordinates in text as it is drawn while the Anti Coords Leak module is
 * hiding them, by replacing the string or ordered-text argument of the font's
 * text preparation. {@code require} stays 0: if an overload isn't found, text
 * is simply drawn unchanged.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class AntiCoordsFontMixin {

    @ModifyVariable(
            method = "method_71796(Ljava/lang/String;FFIZI)Lnet/minecraft/class_327$class_11465;",
            at = @At("HEAD"), argsOnly = true, require = 0)
    private String velo$hideCoords(String text) {
        // The check runs on every text preparation, so toggling the module takes effect on the
        // very next frame.
        return AntiCoordsLeakModule.hiding() ? CoordScrambler.scramble(text) : text;
    }

    @ModifyVariable(
            method = "method_71795(Lnet/minecraft/class_5481;FFIZZI)Lnet/minecraft/class_327$class_11465;",
            at = @At("HEAD"), argsOnly = true, require = 0)
    private class_5481 velo$hideCoords(class_5481 text) {
        // Ordered text gets its own scrambler overload; if only one injection applies, the other
        // kind of text is drawn unmasked.
        return AntiCoordsLeakModule.hiding() ? CoordScrambler.scramble(text) : text;
    }
}
