// Stand-in for the host game's net.minecraft.class_2945: only what the client code names; no game logic.
package net.minecraft;

public class class_2945 {
    /** One tracked entry: its id, value and whether it changed since last sent (stored). */
    public static class class_2946<T> {
        public final int id;
        public T value;
        public boolean dirty;

        public class_2946(int id, T value) {
            this.id = id;
            this.value = value;
        }

        /** toSerialized() */
        public class_7834<T> method_46359() { return new class_7834<>(id, value); }
    }

    /** SerializedEntry(id, value) */
    public record class_7834<T>(int comp_1115, T comp_1117) {
    }

    /** entries (private in the game, read by reflection under its intermediary name): stored, set by the launcher or a test. */
    private class_2946<?>[] field_13331 = new class_2946<?>[0];

    /** getChangedEntries(): the entries marked changed, or null when none is. */
    public java.util.List<class_7834<?>> method_46357() {
        java.util.List<class_7834<?>> out = new java.util.ArrayList<>();
        // Flags stay set here; the game clears each changed entry's flag as it reads it.
        for (class_2946<?> e : field_13331) if (e.dirty) out.add(e.method_46359());
        return out.isEmpty() ? null : out;
    }

    /** Tracked values: stored, set by the launcher or a test. */
    public final java.util.Map<class_2940<?>, Object> values = new java.util.HashMap<>();
    /** get(data) */
    @SuppressWarnings("unchecked") public <T> T method_12789(class_2940<T> data) { return (T) values.get(data); }
}
