// Stand-in for the host game's net.minecraft.class_7172 (SimpleOption): one stored option value.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    /** getValue() */
    public T method_41753() { return value; }

    /** setValue(T) */
    public void method_41748(T value) { this.value = value; }
}
