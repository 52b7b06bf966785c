// Stand-in for the host game's de.maxhenkel.voicechat.voice.client.ClientManager: only what the client code names; no game logic.
package de.maxhenkel.voicechat.voice.client;

public class ClientManager {
}
