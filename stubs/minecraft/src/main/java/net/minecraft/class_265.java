// Stand-in for the host game's net.minecraft.class_265 (VoxelShape): empty or a box up to a stored height.
package net.minecraft;

public class class_265 {
    /** EMPTY and the full block: the stand-in's two shapes. */
    public static final class_265 EMPTY = new class_265(true, 0.0);
    public static final class_265 FULL = new class_265(false, 1.0);

    private final boolean empty;
    /**
     * getMax ignores the axis here; the game gives each axis its own maximum.
     */
    private final double maxY;

    public class_265(boolean empty, double maxY) {
        this.empty = empty;
        this.maxY = maxY;
    }

    /** isEmpty() */
    public boolean method_1110() { return empty; }
    /** getMax(axis): the stand-in keeps only the top (any axis reads it). */
    public double method_1105(class_2350.class_2351 axis) { return maxY; }
}
