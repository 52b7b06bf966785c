/*
 * Rewrites the message argument of the chat send method before its body uses it.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.qol.EmojiChatModule;
import net.bravovan.velo.client.util.EmojiData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Converts plain-text shortcodes (`:joy:`) to the emoji they mean in outgoing
 *  chat messages, when enabled. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_634.class)
public abstract class EmojiSendMixin {

    /**
     * With argsOnly at HEAD, the returned string replaces the String parameter for the rest of the
     * method; require = 0 lets loading go on if the target is absent.
     */
    @org.spongepowered.asm.mixin.injection.ModifyVariable(
            method = "method_45729", at = @At("HEAD"), argsOnly = true, require = 0)
    private String velo$emoji(String message) {
        // With conversion off, the original message is returned untouched.
        return EmojiChatModule.convertOnSend()
                ? EmojiData.replaceShortcodes(message) : message;
    }
}
