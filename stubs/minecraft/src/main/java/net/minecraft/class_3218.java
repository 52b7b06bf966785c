// Stand-in for the host game's net.minecraft.class_3218: only what the client code names; no game logic.
package net.minecraft;

public class class_3218 extends class_1937 {
    /** getBlockTickScheduler() */
    public class_6757<class_2248> method_14196() { return (pos, type) -> { for (class_6760<?> t : scheduledTicks) if (t.comp_253().equals(pos) && t.comp_252() == type) return true; return false; }; }

    /** getChunk(x, z) */
    public class_2818 method_8497(int x, int z) { return new class_2818(this, x, z); }

    /** The players in this world: stored, set by the launcher or a test. */
    public final java.util.List<class_3222> players = new java.util.ArrayList<>();

    /** getPlayers() */
    public java.util.List<class_3222> method_18456() { return players; }
}
