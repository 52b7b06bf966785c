package net.bravovan.velo.client.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Sodium's VertexBufferWriter, reached by reflection on an optional dependency.
 *
 * The calls bind here, once, by name and arity; any failure marks the path
 * unavailable.
 */
@Environment(EnvType.CLIENT)
public final class SodiumWriter {
    private SodiumWriter() {
    }

    private static final String CLASS = "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter";

    private static MethodHandle tryOf, push;
    private static volatile boolean resolved, available;

    /**
     * resolved is set before the lookup, so a failed lookup is never repeated. After that,
     * available decides every call.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> writer = Class.forName(CLASS);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            for (java.lang.reflect.Method m : writer.getMethods()) {
                String n = m.getName();
                // Both the plain and the prefixed method names are accepted. asType erases the
                // signatures to Object so that invokeExact with Object arguments matches.
                if ((n.equals("tryOf") || n.equals("sodium$tryOf")) && m.getParameterCount() == 1 && Modifier.isStatic(m.getModifiers()))
                    tryOf = lookup.unreflect(m).asType(MethodType.methodType(Object.class, Object.class));
                else if ((n.equals("push") || n.equals("sodium$push")) && m.getParameterCount() == 4 && !Modifier.isStatic(m.getModifiers()))
                    push = lookup.unreflect(m).asType(MethodType.methodType(void.class, Object.class, Object.class, long.class, int.class, Object.class));
            }
            // The path is usable only when both handles were found.
            available = tryOf != null && push != null;
        } catch (Throwable ignored) {
            available = false; // Sodium absent or an unknown layout
        }
    }

    /** The writer view of a Sodium vertex consumer, or null when unavailable. */
    public static Object tryOf(Object consumer) {
        if (!resolved) resolve();
        if (!available) return null;
        try {
            return tryOf.invokeExact(consumer);
        } catch (Throwable t) {
            // After one failure, every later tryOf returns null without calling Sodium.
            available = false;
            return null;
        }
    }

    /** Pushes {@code count} vertices of {@code format} from {@code ptr} through
     *  Sodium's writer. False when the call throws — callers must then fall
     *  back to their own path. */
    public static boolean push(Object writer, Object stack, long ptr, int count, Object format) {
        // available is not checked here. Callers pass only a writer that tryOf returned non-null.
        try {
            push.invokeExact(writer, stack, ptr, count, format);
            return true;
        } catch (Throwable t) {
            available = false; // do not retry the same broken path
            return false;
        }
    }
}
