// Stand-in for the host game's net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.message.v1;

public class ClientReceiveMessageEvents {
}
