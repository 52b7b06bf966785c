package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_327;
import net.bravovan.velo.client.gui.VeloFonts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets {@link VeloFonts} swap the font source passed to text drawing, so the
 * Velo menus can use their own font.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class MenuFontMixin {

    /**
     * Runs at the head, so every later use of the argument inside the method sees the remapped
     * source; without require = 0 a missing target fails loading.
     */
    @ModifyVariable(method = "method_72732", at = @At("HEAD"), argsOnly = true)
    private class_11719 velo$menuFont(class_11719 source) {
        // Whatever remap returns is passed on as-is, so it must not return null where the method
        // expects a source.
        return VeloFonts.remap(source);
    }
}
