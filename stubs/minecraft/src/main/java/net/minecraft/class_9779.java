// Stand-in for the host game's net.minecraft.class_9779 (RenderTickCounter): the stored part of a tick a frame is at.
package net.minecraft;

public class class_9779 {
    private final float tickProgress;

    /**
     * The stored progress is returned whatever ignoreFreeze is, unlike the game's counter while
     * ticks are frozen.
     */
    public class_9779(float tickProgress) { this.tickProgress = tickProgress; }

    /** getTickProgress(ignoreFreeze) */
    public float method_60637(boolean ignoreFreeze) { return tickProgress; }
}
