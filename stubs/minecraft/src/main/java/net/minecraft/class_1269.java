// Stand-in for the host game's net.minecraft.class_1269: only what the client code names; no game logic.
package net.minecraft;

public class class_1269 {
    /** PASS */
    public static final class_1269 field_5811 = new class_1269();
}
