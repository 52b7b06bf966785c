// Stand-in for the host game's net.minecraft.class_6880 (RegistryEntry): a registered value.
package net.minecraft;

public class class_6880<T> {
    private final T value;

    public class_6880(T value) { this.value = value; }

    /** value() */
    public T comp_349() { return value; }

    /** The entry's id as text: stored, set by whoever makes the entry. */
    public String id;

    /** getIdAsString() */
    public String method_55840() { return id; }

    /** Reference: an entry registered under an id. */
    public static class class_6883<T> extends class_6880<T> {
        public class_6883(T value, String id) {
            super(value);
            this.id = id;
        }
    }
}
