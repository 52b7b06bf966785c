// Stand-in for the host game's net.minecraft.class_2637: only what the client code names; no game logic.
package net.minecraft;

public class class_2637 implements class_2596<class_2602> {
    /** sectionPos (private in the game, read by reflection under its intermediary name) */
    private final class_4076 field_26345;

    public class_2637(class_4076 sectionPos) { this.field_26345 = sectionPos; }
}
