// Stand-in for the host game's net.minecraft.class_2945: only what the client code names; no game logic.
package net.minecraft;

public class class_2945 {
    public static class class_2946<T> {
    }
    public static class class_7834<T> {
    }

    /** Tracked values: stored, set by the launcher or a test. */
    public final java.util.Map<class_2940<?>, Object> values = new java.util.HashMap<>();
    /** get(data) */
    @SuppressWarnings("unchecked") public <T> T method_12789(class_2940<T> data) { return (T) values.get(data); }
}
