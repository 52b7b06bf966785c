// Stand-in for the host game's net.minecraft.class_2668 (GameStateChangeS2CPacket): the reason and value, stored.
package net.minecraft;

public record class_2668(class_2668.class_2669 reason, float value) implements class_2596<class_2602> {
    /** The reasons the client code names. */
    public static final class_2669 field_25646 = new class_2669(), field_25652 = new class_2669(), field_25653 = new class_2669(),
            field_25648 = new class_2669(), field_46637 = new class_2669();

    /** getReason() */
    public class_2669 method_11491() { return reason; }

    public static final class class_2669 {
    }
}
