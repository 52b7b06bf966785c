// Stand-in for the host game's net.minecraft.class_447 (StatsScreen): a screen only, drawing nothing of its own.
package net.minecraft;

public class class_447 extends class_437 {
    /**
     * Ignores both arguments; Minecraft's screen keeps them.
     */
    public class_447(class_437 parent, class_3469 stats) { super(class_2561.method_43471("gui.stats")); }
}
