// Stand-in for the host game's net.minecraft.class_2739 (EntityTrackerUpdateS2CPacket): the stored fields.
package net.minecraft;

public record class_2739(int comp_1127, java.util.List<class_2945.class_7834<?>> comp_1128) implements class_2596<class_2602> {
}
