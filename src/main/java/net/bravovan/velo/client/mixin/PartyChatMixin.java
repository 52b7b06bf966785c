/*
 * Gives party chat and Velo commands first refusal on outgoing chat text and commands. Each hook
 * runs at HEAD of the send method and cancels the send when a handler returns true, so the message
 * never leaves the client.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets party chat and Velo commands intercept outgoing chat messages and commands. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_634.class)
public abstract class PartyChatMixin {

    /**
     * Plain chat goes only to PartyChat.
     */
    @Inject(method = "method_45729", at = @At("HEAD"), cancellable = true)
    private void velo$partyChat(String message, CallbackInfo ci) {
        // True means PartyChat handled the message, so vanilla sending is cancelled.
        if (net.bravovan.velo.client.social.PartyChat.onOutgoingChat(message)) ci.cancel();
    }

    /**
     * Commands are offered to PartyChat first, then to VeloCommands.
     */
    @Inject(method = "method_45730", at = @At("HEAD"), cancellable = true)
    private void velo$partyCommand(String command, CallbackInfo ci) {
        // Short-circuit: if PartyChat takes the command, VeloCommands never sees it.
        if (net.bravovan.velo.client.social.PartyChat.onOutgoingCommand(command)
                || net.bravovan.velo.client.social.VeloCommands.onOutgoingCommand(command)) {
            ci.cancel();
        }
    }
}
