// Stand-in for the host game's net.minecraft.class_2626 (BlockUpdateS2CPacket): the stored fields.
package net.minecraft;

public record class_2626(class_2338 pos, class_2680 state) implements class_2596<class_2602> {
    /** getPos() */
    public class_2338 method_11309() { return pos; }
}
