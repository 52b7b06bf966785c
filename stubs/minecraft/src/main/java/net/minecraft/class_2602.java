// Stand-in for the host game's net.minecraft.class_2602 (ClientPlayPacketListener): only what the client code names.
package net.minecraft;

public interface class_2602 {
}
