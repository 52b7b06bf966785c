// Stand-in for Fabric API's PacketSender: handed to connection listeners (nothing on the stand-in sends through it).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
