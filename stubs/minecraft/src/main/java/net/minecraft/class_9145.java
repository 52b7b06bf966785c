// Stand-in for the host game's net.minecraft.class_9145 (PacketType): its side and name.
package net.minecraft;

public record class_9145<T>(class_2598 comp_2230, String name) {
}
