// Stand-in for the host game's net.minecraft.class_2703: only what the client code names; no game logic.
package net.minecraft;

public class class_2703 implements class_2596<class_2602> {
    /** Entry(profileId, profile, listed, latency, gameMode, displayName, showHat, listOrder, chatSession) */
    public record class_2705(java.util.UUID comp_1106, com.mojang.authlib.GameProfile comp_1107, boolean comp_1108, int comp_1109,
            class_1934 comp_1110, class_2561 comp_1111, boolean comp_3152, int comp_3070, Object comp_1112) {
    }

    /** The actions: ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_HAT, UPDATE_LIST_ORDER */
    public enum class_5893 {
        field_29136, field_29137, field_29138, field_29139, field_40700, field_54981, field_52324
    }

    private final java.util.EnumSet<class_5893> actions;
    /** entries (private in the game, set by reflection under its intermediary name) */
    private final java.util.List<class_2705> field_12369 = new java.util.ArrayList<>();

    /**
     * The players are ignored: entries stay empty, unlike the game's one per player.
     */
    public class_2703(java.util.EnumSet<class_5893> actions, java.util.Collection<class_3222> players) { this.actions = actions; }

    /** getEntries() */
    public java.util.List<class_2705> method_46329() { return field_12369; }
}
