/*
 * Calls private handlers of several connection and client mixins with the arguments their injected
 * methods would pass. It covers packet counting by class in each direction and own-ping stamping
 * only on the game thread. It also covers remembering the last connect target and its parent
 * screen, and routing outgoing chat and commands between party, client commands and server. Last,
 * it checks that the frame-cap hook hands the limit to low-latency pacing only while that module
 * is on.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.util.LastConnectTarget;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.client.util.PacketTrafficTracker;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2923;
import net.minecraft.class_437;
import net.minecraft.class_642;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** System hooks, called the way the injected game methods call them. */
class SystemHooksTest {
    /**
     * A packet type of the test's own, so its counters in PacketTrafficTracker start at zero and
     * count only these calls.
     */
    private record TestPacket() implements class_2596<Object> {}

    /**
     * The same reflective lookup as in the other hook tests, except that the result is dropped; a
     * handler that throws surfaces as InvocationTargetException.
     */
    private static void hook(Object mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(mixin, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Not cancellable, for hooks that only observe the call.
     */
    private static CallbackInfo ci(String method) {
        return new CallbackInfo(method, false);
    }

    /**
     * Reads PacketTrafficTracker's private static map through the direction field, looked up by
     * name; a class never seen has no entry and counts as 0.
     */
    @SuppressWarnings("unchecked")
    private static long counted(String direction, Class<?> packet) throws Exception {
        Field f = PacketTrafficTracker.class.getDeclaredField(direction);
        f.setAccessible(true);
        LongAdder n = ((Map<Class<?>, LongAdder>) f.get(null)).get(packet);
        return n == null ? 0 : n.sum();
    }

    @Test
    void connectionCountsPacketsEachWayByClass() throws Exception {
        ClientConnectionMixin connection = new ClientConnectionMixin() {};
        // The first handler argument is null, since only the packet decides which counter grows.
        hook(connection, "velo$onPacketReceived", null, new TestPacket(), ci("method_10770"));
        hook(connection, "velo$onPacketReceived", null, new TestPacket(), ci("method_10770"));
        hook(connection, "velo$onPacketSent", new TestPacket(), ci("method_10743"));

        assertEquals(2, counted("INBOUND", TestPacket.class));
        assertEquals(1, counted("OUTBOUND", TestPacket.class));
    }

    @Test
    void pingAnswerStampsOwnPingOnlyOnTheGameThread() throws Exception {
        GameFixture.client();
        OwnPingMixin handler = new OwnPingMixin() {};
        OwnPing.reset();

        // The Runnable cannot throw checked exceptions, so they are wrapped; join makes the
        // assertion wait until the other thread has finished.
        Thread other = new Thread(() -> {
            try {
                // The answer is built from class_156.method_658() minus 40, so a stamped round
                // trip is at least 40; the assertion below accepts values up to 999.
                hook(handler, "velo$ownPing", new class_2923(class_156.method_658() - 40), ci("method_12666"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        other.join();
        assertEquals(-1, OwnPing.ms(), "an answer seen off the game thread is not stamped");

        hook(handler, "velo$ownPing", new class_2923(class_156.method_658() - 40), ci("method_12666"));
        int ms = OwnPing.ms();
        assertTrue(ms >= 40 && ms < 1000, "round trip " + ms);
    }

    @Test
    void connectingRemembersTheServerAndTheScreenToReturnTo() throws Exception {
        // The handler is static, hence invoke with a null receiver, and getDeclaredMethod finds it
        // only if these argument types match exactly.
        Method hook = ConnectTargetMixin.class.getDeclaredMethod("velo$rememberTarget", net.minecraft.class_437.class,
                net.minecraft.class_310.class, net.minecraft.class_639.class, class_642.class, boolean.class,
                net.minecraft.class_9112.class, CallbackInfo.class);
        hook.setAccessible(true);
        class_437 servers = new class_437(class_2561.method_43470("Servers")) {};
        class_642 info = new class_642("Hub", "127.0.0.1:25565", null);

        // Only the screen and the server info are given; the remaining arguments are null or
        // false.
        hook.invoke(null, servers, null, null, info, false, null, ci("method_36877"));
        assertSame(info, LastConnectTarget.server());
        assertSame(servers, LastConnectTarget.parent());

        // After a connect with no server info, only the remembered server is checked; the parent
        // screen is not asserted.
        hook.invoke(null, null, null, null, null, false, null, ci("method_36877"));
        assertSame(info, LastConnectTarget.server(), "a connect without server info keeps the last target");
    }

    @Test
    void outgoingChatAndCommandsReachTheServerUnlessThePartyOrAClientCommandTakesThem() throws Exception {
        GameFixture.client();
        PartyChatMixin hook = new PartyChatMixin() {};
        CallbackInfo chat = new CallbackInfo("method_45729", true);
        hook(hook, "velo$partyChat", "hello", chat);
        assertFalse(chat.isCancelled(), "party mode off: public chat");

        CallbackInfo party = new CallbackInfo("method_45730", true);
        hook(hook, "velo$partyCommand", "party hi", party);
        assertFalse(party.isCancelled(), "not in a party: the server gets /party");

        // flyspeed is handled locally and cancelled, whereas party hi still reaches the server
        // when there is no party.
        CallbackInfo local = new CallbackInfo("method_45730", true);
        hook(hook, "velo$partyCommand", "flyspeed", local);
        assertTrue(local.isCancelled(), "a client command the server lacks is handled here");
    }

    /**
     * Runs the frame-cap hook on a cancellable returnable seeded with the vanilla limit, then
     * returns whatever value it holds afterwards, changed or not.
     */
    private static int frameLimit(int vanilla) throws Exception {
        CallbackInfoReturnable<Integer> cir = new CallbackInfoReturnable<>("method_16009", true, vanilla);
        hook(new FrameCapMixin() {}, "velo$frameCap", cir);
        return cir.getReturnValue();
    }

    @Test
    void frameLimitIsHandedToLowLatencyPacingOnlyWhileTheModuleIsOn() throws Exception {
        // The configured maximum comes from the options, and it is the only limit the module
        // replaces.
        int max = GameFixture.client().field_1690.method_42524().method_41753();
        Module lowLatency = ModuleRegistry.get("low-latency").orElseThrow();
        lowLatency.setEnabled(false);
        assertEquals(max, frameLimit(max), "not parked, window not covered, module off: vanilla");

        lowLatency.setEnabled(true);
        try {
            // With the module on, the configured max comes back as 260, while a different limit
            // such as 30 stays as given.
            assertEquals(260, frameLimit(max), "the module paces frames itself, so the game runs unlimited");
            assertEquals(30, frameLimit(30), "a limit other than the configured max stands");
        } finally {
            lowLatency.setEnabled(false);
        }
    }
}
