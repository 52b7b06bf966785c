package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.bravovan.velo.client.gui.VeloBadge;
import net.bravovan.velo.client.modules.qol.ChatTweaksModule;
import net.bravovan.velo.client.modules.qol.EmojiChatModule;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.util.EmojiStyler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Prefixes chat lines that VeloBadge recognizes with the Velo badge, client-side.
 * The {@link ChatTweaksModule#reentry} flag ensures ChatTweaks' own re-emit isn't
 * badged twice.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHudMixin {

    @ModifyVariable(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"), argsOnly = true)
    private class_2561 velo$prefixOwnMessage(class_2561 message) {
        class_310 client = class_310.method_1551();
        // Styled names are marked first, so the emoji pass keeps them whole; the badge reads the line as it came.
        class_2561 styled = NameStyles.tagChat(message);
        if (EmojiChatModule.showInChat()) styled = EmojiStyler.emojify(styled);
        // Re-emitted ChatTweaks lines are skipped, and with no local player there is no name to
        // match.
        if (ChatTweaksModule.reentry || client.field_1724 == null) return styled;
        if (!VeloBadge.isKnownVeloName(message.getString(), client.field_1724.method_7334().name())) return styled;
        // The badge kind is derived from the same text and local name used for the check above.
        return VeloBadge.prefixWithBadge(styled, VeloBadge.kind(message.getString(), client.field_1724.method_7334().name()));
    }
}
