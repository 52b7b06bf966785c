// Stand-in for the host game's de.maxhenkel.voicechat.net.JoinGroupPacket: only what the client code names; no game logic.
package de.maxhenkel.voicechat.net;

public class JoinGroupPacket {
}
