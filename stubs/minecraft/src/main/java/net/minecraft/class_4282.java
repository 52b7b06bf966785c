// Stand-in for the host game's net.minecraft.class_4282 (ChunkRenderDistanceCenterS2CPacket): the stored fields.
package net.minecraft;

public record class_4282(int chunkX, int chunkZ) implements class_2596<class_2602> {
}
