// Stand-in for Fabric API's ClientPlayNetworking: receivers by payload id; the ids the server accepts (stored state
// the launcher or a test sets); payloads sent are kept in order.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Payload ids the connected server accepts. */
    public static final Set<class_8710.class_9154<?>> SERVER_ACCEPTS = ConcurrentHashMap.newKeySet();
    /** Payloads sent, in order. */
    public static final List<class_8710> SENT = new CopyOnWriteArrayList<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) { return SERVER_ACCEPTS.contains(type); }

    public static void send(class_8710 payload) {
        if (class_310.method_1551().method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        SENT.add(payload);
    }

    /** A payload arriving from the server: handed to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        class_310 client = class_310.method_1551();
        // The handler runs on the caller's thread here; Fabric runs play receivers on the client's
        // main thread.
        handler.receive(payload, new Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        class_310 client();

        class_746 player();
    }
}
