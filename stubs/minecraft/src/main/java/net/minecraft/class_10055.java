// Stand-in for the host game's net.minecraft.class_10055: only what the client code names; no game logic.
package net.minecraft;

public class class_10055 extends class_10034 {
    /** playerName: the name line under the display name (the scoreboard score), null when none */
    public class_2561 field_53525;

    /** id: the entity id */
    public int field_53528;

    /** skinTextures */
    public class_8685 field_53520;

    /** Whether the skin comes with the state (no player entity to look it up from). */
    public boolean field_53532;
}
