/*
 * Swaps the aspect ratio the projection method passes to JOML's perspective for the value Screen
 * Stretch returns. With require = 0, a missing target skips the hook rather than failing the game.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;
import net.bravovan.velo.client.modules.rendering.ScreenStretchModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** The aspect ratio of the level's projection ({@code GameRenderer.getBasicProjectionMatrix}) goes through Screen Stretch. */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class ScreenStretchMixin {

    /**
     * Index 1 of perspective(fovy, aspect, zNear, zFar) is the aspect argument.
     */
    @ModifyArg(method = "method_22973", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4f;perspective(FFFF)Lorg/joml/Matrix4f;"), index = 1, require = 0)
    private float velo$stretchAspect(float aspect) {
        return ScreenStretchModule.aspect(aspect);
    }
}
