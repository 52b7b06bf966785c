// Stand-in for the host game's net.minecraft.class_2678 (GameJoinS2CPacket): the stored fields.
package net.minecraft;

public record class_2678(int comp_90, boolean comp_89, java.util.Set<class_5321<class_1937>> comp_92, int comp_97, int comp_98, int comp_169,
        boolean comp_99, boolean comp_100, boolean comp_1964, class_8589 comp_1727, boolean comp_2210) implements class_2596<class_2602> {
}
