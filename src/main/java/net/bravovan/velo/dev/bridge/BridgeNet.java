/*
 * Carries JSON text both ways over one custom payload type, velo:bridge, registered for
 * server-to-client and client-to-server play. Received bytes are decoded as UTF-8 and passed to
 * the consumer given to init. Outgoing strings are encoded as UTF-8 and sent only while the
 * channel accepts them, so canSend and send depend on the registrations init makes.
 */
package net.bravovan.velo.dev.bridge;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Le canal `velo:bridge` du Velo Bridge : un seul payload de JSON, dans les deux sens. */
@Environment(EnvType.CLIENT)
final class BridgeNet {

    private BridgeNet() {}

    static void init(Consumer<String> onMessage) {
        PayloadTypeRegistry.playS2C().register(Payload.ID, Payload.CODEC);
        PayloadTypeRegistry.playC2S().register(Payload.ID, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Payload.ID,
                (payload, context) -> onMessage.accept(new String(payload.data(), StandardCharsets.UTF_8)));
    }

    static boolean canSend() { return ClientPlayNetworking.canSend(Payload.ID); }

    static void send(String json) {
        // When canSend is false the message is dropped, with no error and no queueing.
        if (canSend()) ClientPlayNetworking.send(new Payload(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** JSON brut en UTF-8, écrit tel quel sans préfixe de longueur : le payload prend tout le buffer. */
    @Environment(EnvType.CLIENT)
    record Payload(byte[] data) implements class_8710 {
        static final class_8710.class_9154<Payload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("velo", "bridge"));
        static final class_9139<class_9129, Payload> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.data()),
                buf -> {
                    // There is no length prefix, so the decoder takes every readable byte left in
                    // the buffer as the JSON data.
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new Payload(bytes);
                });

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}
