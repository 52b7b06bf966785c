// Stand-in for the host game's net.minecraft.class_5900 (TeamS2CPacket): the stored fields.
package net.minecraft;

public record class_5900(class_268 team, boolean updatePlayers) implements class_2596<class_2602> {
    /** updateTeam(team, updatePlayers) */
    public static class_5900 method_34172(class_268 team, boolean updatePlayers) { return new class_5900(team, updatePlayers); }
}
