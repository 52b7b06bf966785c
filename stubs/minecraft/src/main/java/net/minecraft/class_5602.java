// Stand-in for the host game's net.minecraft.class_5602: only what the client code names; no game logic.
package net.minecraft;

public class class_5602 {
    /** PLAYER_CAPE */
    public static final class_5601 field_52980 = new class_5601("player_cape");
}
