// Stand-in for the host game's net.fabricmc.fabric.api.client.screen.v1.Screens: only what the client code names; no game logic.
package net.fabricmc.fabric.api.client.screen.v1;

public class Screens {
}
