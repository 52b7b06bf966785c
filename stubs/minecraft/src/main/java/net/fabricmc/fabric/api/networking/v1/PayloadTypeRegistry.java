// Stand-in for the host game's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: only what the client code names; no game logic.
package net.fabricmc.fabric.api.networking.v1;

public class PayloadTypeRegistry {
}
