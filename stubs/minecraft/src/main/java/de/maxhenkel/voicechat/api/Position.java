// Stand-in for the host game's de.maxhenkel.voicechat.api.Position: only what the client code names; no game logic.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
