package net.bravovan.velo.client.redstone;

/**
 * Redstone Mode's session state that survives between frames: selection, active tool,
 * transforms and the status message.
 */
public final class RmState {
    private RmState() {}

    // ---- session ----

    /** The active tool. Only one is live at a time; SELECT is the default. */
    public enum Tool {
        /** Pure selection: two corners. */
        SELECT("select", "Select",
                "Left click corner 1  \u00b7  right click corner 2  \u00b7  Shift+scroll grows the side you look at"),
        /** Move: shift the selection along an axis and rotate it. */
        MOVE("move", "Move",
                "Left / right click the corners  \u00b7  scroll along an axis to move it (Shift+scroll rotates)  \u00b7  left click applies, right click cancels"),
        /** Copy: slide a copy of the selection and place it; repeat for more copies. */
        COPY("copy", "Copy",
                "Left / right click the corners  \u00b7  scroll to slide a copy, left click places it  \u00b7  scroll + left click again for more  \u00b7  left click without scrolling (or right click) finishes"),
        /** Stack: add copies of the selection along X, Y and Z. */
        STACK("stack", "Stack",
                "Left / right click the corners  \u00b7  scroll along an axis to add copies (X, Y and Z at once)  \u00b7  left click applies, right click cancels"),
        /** Pick a start face and a target face; a redstone wire joins them. */
        WIRE("wire", "Redstone Wire",
                "Aim at the face the wire starts from and left click  \u00b7  right click the target's face  \u00b7  left click again builds"),
        /** Pick where a water stream starts and ends; clicking a stream joins it. */
        WATER("water", "Water Wire",
                "The highlighted cell in front of the face you aim at is where the stream starts (left click) / ends (right click)  \u00b7  click a stream to join it  \u00b7  left click again builds");

        public final String icon;
        public final String label;
        /** Usage hint for the tool. */
        public final String hint;

        Tool(String icon, String label, String hint) {
            this.icon = icon;
            this.label = label;
            this.hint = hint;
        }
    }

    /** Active tool; SELECT by default. */
    public static Tool tool = Tool.SELECT;

    /** First / second corners (block coords); either may be unset. */
    public static int[] cornerA;
    public static int[] cornerB;

    // ---- move mode: offset + rotation + mirror ----

    /** Block offset of the selection from where it was picked up. */
    public static int[] moveOffset = {0, 0, 0};
    /** Rotation applied to the moved or copied selection. */
    public static int moveRotation;
    public static boolean moveMirror;

    /** Copy mode only: a copy has been placed. Cleared with the selection. */
    public static boolean copyPlaced;

    /** Stack mode: copies added per axis, signed - negative stacks toward decreasing
        coordinates. */
    public static int[] stack = {0, 0, 0};

    /** Paste placement state: active flag, rotation and mirror. */
    public static boolean pasting;
    public static int pasteRotation;
    public static boolean pasteMirror;

    // ---- wire mode ----

    /** Start and end of the wire being built (null until set). */
    public static int[] wireStart;
    public static int[] wireEnd;

    public static boolean hasSelection() {
        return cornerA != null && cornerB != null;
    }

    /** Returns {minX, minY, minZ, maxX, maxY, maxZ}, or null without a selection. */
    public static int[] box() {
        // The min and max are taken per axis, so the corners may be clicked in any order.
        if (!hasSelection()) {
            return null;
        }
        return new int[] {
            Math.min(cornerA[0], cornerB[0]), Math.min(cornerA[1], cornerB[1]), Math.min(cornerA[2], cornerB[2]),
            Math.max(cornerA[0], cornerB[0]), Math.max(cornerA[1], cornerB[1]), Math.max(cornerA[2], cornerB[2])
        };
    }

    /** Block count of the selection (0 without one). As a long: large selections overflow an int. */
    public static long volume() {
        int[] b = box();
        return b == null ? 0 : (long) (b[3] - b[0] + 1) * (b[4] - b[1] + 1) * (b[5] - b[2] + 1);
    }

    /** Selection dimensions {sx, sy, sz}, or null. */
    public static int[] size() {
        int[] b = box();
        // Sizes are inclusive, so a single-block selection is {1, 1, 1}.
        return b == null ? null : new int[] {b[3] - b[0] + 1, b[4] - b[1] + 1, b[5] - b[2] + 1};
    }

    /** Drops the selection and everything layered on it (moves are relative to it). */
    public static void clearSelection() {
        // Clearing the selection also resets the transforms, since offsets, rotations and stack
        // counts mean nothing without a box.
        cornerA = null;
        cornerB = null;
        copyPlaced = false;
        resetTransforms();
    }

    /** Resets the move, stack and paste transforms to none. */
    public static void resetTransforms() {
        moveOffset = new int[] {0, 0, 0};
        moveRotation = 0;
        moveMirror = false;
        stack = new int[] {0, 0, 0};
        pasting = false;
        pasteRotation = 0;
        pasteMirror = false;
    }

    /** Copies a stack would add: every cell of the counts grid except the original. */
    public static long stackCopies() {
        // The counts grid is inclusive of 0 on each axis. For example, stack {2, 0, -1} gives
        // 3*1*2 - 1 = 5 copies.
        return (long) (Math.abs(stack[0]) + 1) * (Math.abs(stack[1]) + 1) * (Math.abs(stack[2]) + 1) - 1;
    }

    /** True once the move carries any offset, turn or mirror. */
    public static boolean moveActive() {
        // Rotation and mirror count here too, so a move that only turns the selection in place
        // still applies.
        return moveOffset[0] != 0 || moveOffset[1] != 0 || moveOffset[2] != 0
                || moveRotation != 0 || moveMirror;
    }

    // ---- toast ----

    private static String message;
    private static long messageUntil;
    private static boolean messageError;

    public static void info(String text) {
        message = text;
        messageError = false;
        // Errors stay on screen one second longer than info messages, 5 s against 4 s.
        messageUntil = System.currentTimeMillis() + 4_000;
    }

    public static void error(String text) {
        message = text;
        messageError = true;
        messageUntil = System.currentTimeMillis() + 5_000;
    }

    public static String message() {
        return System.currentTimeMillis() < messageUntil ? message : null;
    }

    public static boolean messageIsError() {
        // This is kept after expiry, so it only means something while message() is non-null.
        return messageError;
    }
}
