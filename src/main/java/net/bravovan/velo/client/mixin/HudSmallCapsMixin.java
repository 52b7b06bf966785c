/*
 * Replaces the String or class_2561 argument of four class_332 draw methods at HEAD, two methods
 * for each argument type. Each hook reads SmallCapsModule.isHudRenderActive on every call, so only
 * draws made while that flag is set are converted, and all other arguments pass through unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Converts strings and texts drawn through DrawContext to small caps while SmallCapsModule's HUD
// rendering is active; converted texts keep the original style.
@Environment(EnvType.CLIENT) @Mixin(net.minecraft.class_332.class) public abstract class HudSmallCapsMixin {


    /**
     * Runs at HEAD so the converted string is what gets measured and drawn.
     */
    @ModifyVariable(method = "method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V", at = @At("HEAD"), argsOnly = true) private String velo$smallCapsShadowString (String value) {
        // argsOnly = true makes the String parameter of this signature the variable that is
        // replaced; with the flag off, the original string is returned as is.
        return net.bravovan.velo.client.modules.qol.SmallCapsModule.isHudRenderActive () ? net.bravovan.velo.client.util.SmallCapsConverter.toSmallCaps (value) : value;
    }


    /**
     * Same swap for the String overload that takes an extra boolean.
     */
    @ModifyVariable(method = "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V", at = @At("HEAD"), argsOnly = true) private String velo$smallCapsString (String value) {
        return net.bravovan.velo.client.modules.qol.SmallCapsModule.isHudRenderActive () ? net.bravovan.velo.client.util.SmallCapsConverter.toSmallCaps (value) : value;
    }


    @ModifyVariable(method = "method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V", at = @At("HEAD"), argsOnly = true) private net.minecraft.class_2561 velo$smallCapsShadowText (net.minecraft.class_2561 text) {
        // Returning early keeps the caller's text object and avoids building a new one on each
        // draw while the flag is off.
        if (!net.bravovan.velo.client.modules.qol.SmallCapsModule.isHudRenderActive ()) return text;
        // The whole text is read as one flat string through getString and converted; method_43470
        // wraps the result in a new object that is given text.method_10866().
        return net.minecraft.class_2561.method_43470 (net.bravovan.velo.client.util.SmallCapsConverter.toSmallCaps (text.getString ())).method_10862 (text.method_10866 ());
    }


    @ModifyVariable(method = "method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", at = @At("HEAD"), argsOnly = true) private net.minecraft.class_2561 velo$smallCapsText (net.minecraft.class_2561 text) {
        if (!net.bravovan.velo.client.modules.qol.SmallCapsModule.isHudRenderActive ()) return text;
        // Mirrors the text hook above for the overload with the extra boolean.
        return net.minecraft.class_2561.method_43470 (net.bravovan.velo.client.util.SmallCapsConverter.toSmallCaps (text.getString ())).method_10862 (text.method_10866 ());
    }
}
