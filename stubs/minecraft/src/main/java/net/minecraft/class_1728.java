// Stand-in for the host game's net.minecraft.class_1728: only what the client code names; no game logic.
package net.minecraft;

public class class_1728 extends class_1703 {
    /** The offers and whether the merchant levels up: stored, set by the launcher or a test. */
    public final java.util.List<class_1914> offers = new java.util.ArrayList<>();
    public boolean leveled;

    /** getRecipes() */
    public java.util.List<class_1914> method_17438() { return offers; }

    /** isLeveled() */
    public boolean method_19259() { return leveled; }
}
