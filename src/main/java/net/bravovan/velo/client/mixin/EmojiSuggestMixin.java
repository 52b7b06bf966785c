/*
 * The render hook refreshes EmojiSuggest from the input's text and cursor and then draws it, so
 * the key hook acts on the visibility left by the last frame.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.qol.EmojiChatModule;
import net.bravovan.velo.client.util.EmojiSuggest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Applies {@link EmojiSuggest} to the chat box: draws its dropdown after the
 *  screen, lets Tab complete a `:shortcode` and the arrow keys move the selection
 *  (taking priority over the command-suggestion keys via {@code cancellable}). */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_408.class)
public abstract class EmojiSuggestMixin {

    /**
     * The chat input box: read for text, cursor and position, and written on Tab completion.
     */
    @org.spongepowered.asm.mixin.Shadow
    protected net.minecraft.class_342 field_2382; // input

    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void velo$emojiList(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta,
                                org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Skipped while the feature is off or the input has not been built yet.
        if (!EmojiChatModule.suggestions() || field_2382 == null) return;
        EmojiSuggest.update(field_2382.method_1882(), field_2382.method_1881());
        // Anchored at the input's x and 3 pixels above its top edge.
        EmojiSuggest.render(ctx, field_2382.method_46426(),
                field_2382.method_46427() - 3);
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$emojiKeys(net.minecraft.class_11908 input,
                                org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Keys pass through to vanilla unless the dropdown is showing.
        if (!EmojiChatModule.suggestions() || field_2382 == null
                || !EmojiSuggest.visible()) return;
        int k = input.comp_4795();
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB) {
            EmojiSuggest.Completion done =
                    EmojiSuggest.complete(field_2382.method_1882(), field_2382.method_1881());
            // A null completion still consumes Tab, so the command suggester does not get it.
            if (done != null) {
                field_2382.method_1852(done.text());
                field_2382.method_1883(done.cursor(), false);
            }
            // Setting a return value cancels the vanilla key handler and reports the key as
            // handled.
            cir.setReturnValue(true);
        } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || k == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) {
            // Up moves the selection by -1, Down by +1.
            EmojiSuggest.move(k == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? -1 : 1);
            cir.setReturnValue(true);
        }
    }
}
