// Stand-in for the host game's net.minecraft.class_266 (ScoreboardObjective): only what the client code names; no game logic.
package net.minecraft;

public class class_266 {
    /** The render type (numbers or hearts): stored. */
    public class_274.class_275 renderType = class_274.class_275.field_1472;

    /** getRenderType() */
    public class_274.class_275 method_1118() { return renderType; }
    private final class_2561 displayName;

    public class_266(class_2561 displayName) { this.displayName = displayName; }

    /** getDisplayName() */
    public class_2561 method_1114() { return displayName; }

    /** The objective's name: stored. */
    public String name = "";

    /** getName() */
    public String method_1113() { return name; }
}
