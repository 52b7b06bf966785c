// Stand-in for the host game's net.minecraft.class_11876 (CursorType): a named mouse cursor shape.
package net.minecraft;

public final class class_11876 {
    /** IBEAM: the text cursor */
    public static final class_11876 field_62453 = new class_11876("ibeam");

    private final String name;

    private class_11876(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
