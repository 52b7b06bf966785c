// Stand-in for the host game's net.minecraft.class_2614: only what the client code names; no game logic.
package net.minecraft;

public class class_2614 implements class_2615 {
    /** What insert and extract report, and how often each ran: stored, set by the launcher or a test. */
    public static boolean insertResult, extractResult;
    /**
     * Neither call moves any items here, unlike the game's hopper.
     */
    public static int inserts, extracts;

    /** insert(world, pos, hopper) */
    private static boolean method_11246(class_1937 world, class_2338 pos, class_2614 hopper) { inserts++; return insertResult; }

    /** extract(world, hopper) */
    public static boolean method_11241(class_1937 world, class_2615 hopper) { extracts++; return extractResult; }
}
