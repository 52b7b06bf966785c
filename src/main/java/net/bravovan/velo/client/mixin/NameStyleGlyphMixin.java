/*
 * Targets the nested class class_5232 of class_327 by its internal name and rewrites the
 * class_2583 argument of its accept method before the body reads it.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.bravovan.velo.client.namestyle.NameStyles;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets {@link NameStyles} restyle each glyph's style before the text
 * renderer draws it.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_327$class_5232")
public abstract class NameStyleGlyphMixin {

    /**
     * argsOnly limits matching to parameters; the single class_2583 parameter is replaced with the
     * value NameStyles.restyle returns.
     */
    @ModifyVariable(method = "accept(ILnet/minecraft/class_2583;I)Z",
            at = @At("HEAD"), argsOnly = true)
    private class_2583 velo$nameStyle(class_2583 style) {
        return NameStyles.restyle(style);
    }
}
