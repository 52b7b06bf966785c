// Stand-in for the host game's net.minecraft.class_1792: only what the client code names; no game logic.
package net.minecraft;

public class class_1792 {
    /** getDefaultStack() */
    public class_1799 method_7854() { return new class_1799(this); }

    /** The item's name: stored, set by the launcher or a test. */
    public class_2561 displayName = class_2561.method_43470("Item");

    /** getName() */
    public class_2561 method_63680() { return displayName; }
}
