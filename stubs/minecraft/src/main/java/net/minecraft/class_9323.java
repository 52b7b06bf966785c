// Stand-in for the host game's net.minecraft.class_9323: only what the client code names; no game logic.
package net.minecraft;

public class class_9323 {
    /** The components: stored. */
    public final java.util.Map<class_9331<?>, Object> components = new java.util.HashMap<>();

    /** builder() */
    public static class_9324 method_57827() { return new class_9324(); }

    /** get(type) */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) { return (T) components.get(type); }

    public static class class_9324 {
        private final class_9323 map = new class_9323();

        /** addAll(components) */
        public class_9324 method_57839(class_9323 other) {
            map.components.putAll(other.components);
            return this;
        }

        /** add(type, value) */
        public <T> class_9324 method_57840(class_9331<T> type, T value) {
            map.components.put(type, value);
            return this;
        }

        /** build() */
        public class_9323 method_57838() { return map; }
    }
}
