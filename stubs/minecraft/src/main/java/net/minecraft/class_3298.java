// Stand-in for the host game's net.minecraft.class_3298: only what the client code names; no game logic.
package net.minecraft;

/** Resource: one file of a resource pack. */
public class class_3298 {
    private final byte[] bytes;

    public class_3298(byte[] bytes) { this.bytes = bytes; }

    /** getInputStream() */
    public java.io.InputStream method_14482() throws java.io.IOException { return new java.io.ByteArrayInputStream(bytes); }

    /** The pack the file came from: stored, a built-in pack unless the launcher or a test sets another. */
    public class_3262 pack = new class_3262(new class_9224(class_5352.field_25348));
    /** getPack() */
    public class_3262 method_45304() { return pack; }
}
