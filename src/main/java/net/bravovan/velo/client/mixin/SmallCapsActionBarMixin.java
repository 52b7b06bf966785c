package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.client.util.SmallCapsConverter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Applies Small Caps to action bar content by replacing the incoming message
 * when {@link SmallCapsModule} asks for it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class SmallCapsActionBarMixin {
    /**
     * Replaces the message argument at the head, so the overlay stores and shows the converted
     * text.
     */
    @ModifyVariable(method = "method_1758", at = @At("HEAD"), argsOnly = true)
    private class_2561 velo$applySmallCaps(class_2561 message) {
        // When the module declines, the original message object passes through untouched.
        if (!SmallCapsModule.shouldTransformActionBar()) {
            return message;
        }
        return SmallCapsConverter.toSmallCapsStyled(message);
    }
}
