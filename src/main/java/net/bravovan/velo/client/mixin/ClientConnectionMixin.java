/*
 * Feeds PacketTrafficTracker two tallies keyed by the runtime packet class: one from the head of
 * the receive handler, one from the head of the send overload that takes just a packet.
 */
package net.bravovan.velo.client.mixin;

import io.netty.channel.ChannelHandlerContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.bravovan.velo.client.util.PacketTrafficTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts every packet the client connection receives and sends, by packet class,
 * in {@link PacketTrafficTracker}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2535.class)
public abstract class ClientConnectionMixin {

    /**
     * Runs at HEAD, so each received packet is counted before any vanilla code handles it.
     */
    @Inject(method = "method_10770", at = @At("HEAD"))
    private void velo$onPacketReceived(ChannelHandlerContext ctx,
                                       class_2596<?> packet, CallbackInfo ci) {
        // getClass gives the concrete packet type, so each packet kind keeps its own count.
        PacketTrafficTracker.recordInbound(packet.getClass());
    }

    /**
     * The full descriptor selects only the single-argument send overload; other send overloads are
     * not hooked here.
     */
    @Inject(method = "method_10743(Lnet/minecraft/class_2596;)V", at = @At("HEAD"))
    private void velo$onPacketSent(class_2596<?> packet, CallbackInfo ci) {
        PacketTrafficTracker.recordOutbound(packet.getClass());
    }
}
