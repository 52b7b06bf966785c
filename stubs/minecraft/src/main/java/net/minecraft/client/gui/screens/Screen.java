// Stand-in for the host game's net.minecraft.client.gui.screens.Screen: only what the client code names; no game logic.
package net.minecraft.client.gui.screens;

public class Screen {
}
