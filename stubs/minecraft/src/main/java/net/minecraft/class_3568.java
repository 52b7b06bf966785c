// Stand-in for the host game's net.minecraft.class_3568: only what the client code names; no game logic.
package net.minecraft;

public class class_3568 {
    /** The positions checkBlock was asked to re-light, in order (the stand-in computes no light). */
    public final java.util.List<class_2338> checked = new java.util.ArrayList<>();

    /** checkBlock(pos) */
    public void method_15513(class_2338 pos) { checked.add(pos); }
}
