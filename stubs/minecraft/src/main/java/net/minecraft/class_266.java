// Stand-in for the host game's net.minecraft.class_266 (ScoreboardObjective): only what the client code names; no game logic.
package net.minecraft;

public class class_266 {
    private final class_2561 displayName;

    public class_266(class_2561 displayName) { this.displayName = displayName; }

    /** getDisplayName() */
    public class_2561 method_1114() { return displayName; }
}
