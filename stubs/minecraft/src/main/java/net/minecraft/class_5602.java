// Stand-in for the host game's net.minecraft.class_5602: only what the client code names; no game logic.
package net.minecraft;

public class class_5602 {
    /** PLAYER_CAPE */
    public static final class_5601 field_52980 = new class_5601("player_cape");

    /** The registered layers (the launcher or a test may add more). */
    public static final java.util.List<class_5601> LAYERS = new java.util.ArrayList<>(java.util.List.of(field_52980));

    /** getLayers() */
    public static java.util.stream.Stream<class_5601> method_32076() { return LAYERS.stream(); }
}
