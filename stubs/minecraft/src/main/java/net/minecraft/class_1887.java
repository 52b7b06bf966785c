// Stand-in for the host game's net.minecraft.class_1887: only what the client code names; no game logic.
package net.minecraft;

/** Enchantment: its description and highest level (stored). */
public class class_1887 {
    private final class_2561 description;
    private final int maxLevel;

    public class_1887(class_2561 description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    /** description() */
    public class_2561 comp_2686() { return description; }

    /** getMaxLevel() */
    public int method_8183() { return maxLevel; }

    /** getName(entry, level): the description followed by the level. */
    public static class_2561 method_8179(class_6880<class_1887> entry, int level) {
        // The level is always appended here; the game leaves it off when both the level and the
        // max level are 1.
        return class_2561.method_43470(entry.comp_349().description.getString() + " " + level);
    }
}
