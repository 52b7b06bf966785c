// Stand-in for the host game's net.minecraft.class_5218: only what the client code names; no game logic.
package net.minecraft;

public class class_5218 {
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    final String relative;

    public class_5218(String relative) { this.relative = relative; }
}
