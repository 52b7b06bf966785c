/*
 * Tallies packets by class in two concurrent maps, one for received and one for sent; the first
 * record of a class creates its counter, and later records only increment it.
 */
package net.bravovan.velo.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Counts packets per packet class in each direction; fed by ClientConnectionMixin on the netty threads. */
@Environment(EnvType.CLIENT)
public final class PacketTrafficTracker {

    private static final Map<Class<?>, LongAdder> INBOUND = new ConcurrentHashMap<>();
    private static final Map<Class<?>, LongAdder> OUTBOUND = new ConcurrentHashMap<>();

    private PacketTrafficTracker() {}

    public static void recordInbound(Class<?> packet) {
        // computeIfAbsent leaves one LongAdder per class even when threads race, so no increment
        // is lost.
        INBOUND.computeIfAbsent(packet, k -> new LongAdder()).increment();
    }

    public static void recordOutbound(Class<?> packet) {
        OUTBOUND.computeIfAbsent(packet, k -> new LongAdder()).increment();
    }
}
