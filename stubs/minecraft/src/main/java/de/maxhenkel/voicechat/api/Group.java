// Stand-in for the host game's de.maxhenkel.voicechat.api.Group: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api;

public class Group {
}
