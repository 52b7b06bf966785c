// Stand-in for the host game's net.minecraft.class_2666 (UnloadChunkS2CPacket): the stored chunk.
package net.minecraft;

public record class_2666(class_1923 comp_1726) implements class_2596<class_2602> {
}
