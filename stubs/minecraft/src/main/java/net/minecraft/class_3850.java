// Stand-in for the host game's net.minecraft.class_3850: only what the client code names; no game logic.
package net.minecraft;

public class class_3850 {
    private final class_6880<?> profession;
    private final int level;

    public class_3850(class_6880<?> profession, int level) {
        this.profession = profession;
        this.level = level;
    }

    /** profession() */
    public class_6880<?> comp_3521() { return profession; }

    /** level() */
    public int comp_3522() { return level; }
}
