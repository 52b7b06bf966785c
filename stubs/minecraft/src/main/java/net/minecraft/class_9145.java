// Stand-in for the host game's net.minecraft.class_9145 (PacketType): its side and id.
package net.minecraft;

public record class_9145<T>(class_2598 comp_2230, class_2960 comp_2231) {
}
