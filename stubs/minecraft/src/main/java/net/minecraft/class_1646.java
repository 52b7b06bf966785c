// Stand-in for the host game's net.minecraft.class_1646: only what the client code names; no game logic.
package net.minecraft;

public class class_1646 extends class_3988 {
    /** The villager's data: stored, set by the launcher or a test. */
    public class_3850 data;

    /** getVillagerData() */
    public class_3850 method_7231() { return data; }
}
