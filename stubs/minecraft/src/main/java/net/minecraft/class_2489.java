// Stand-in for the host game's net.minecraft.class_2489: only what the client code names; no game logic.
package net.minecraft;

public class class_2489 implements class_2520 {
    /** The stored value. */
    public final double value;

    private class_2489(double value) { this.value = value; }

    /** of(value) */
    public static class_2489 method_23241(double value) { return new class_2489(value); }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String toString() { return value + "d"; }
}
