// Stand-in for the host game's net.minecraft.class_3324 (PlayerManager): the players' names, stored; no game logic.
package net.minecraft;

public class class_3324 {
    /** Names of the players in the world: set by the launcher or a test. */
    public String[] names = new String[0];

    /** getPlayerNames() */
    public String[] method_14580() { return names.clone(); }
}
