// Stand-in for the host game's net.minecraft.class_2350: only what the client code names; no game logic.
package net.minecraft;

public enum class_2350 {
    /** DOWN, UP, NORTH, SOUTH, WEST, EAST */
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0),
    field_11034(1, 0, 0);

    /** The unit vector of this direction. */
    public final int offsetX, offsetY, offsetZ;

    class_2350(int x, int y, int z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    /** Axis: X, Y, Z */
    public enum class_2351 { field_11048, field_11052, field_11051 }

    /** getOffsetX() / getOffsetY() / getOffsetZ() */
    public int method_10148() { return offsetX; }

    public int method_10164() { return offsetY; }

    public int method_10165() { return offsetZ; }

    /** getHorizontalQuarterTurns(): south 0, west 1, north 2, east 3; -1 for up and down. */
    public int method_10146() {
        return switch (this) {
            case field_11035 -> 0;
            case field_11039 -> 1;
            case field_11043 -> 2;
            case field_11034 -> 3;
            default -> -1;
        };
    }
}
