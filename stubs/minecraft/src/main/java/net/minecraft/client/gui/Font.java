// Stand-in for the host game's net.minecraft.client.gui.Font: only what the client code names; no game logic.
package net.minecraft.client.gui;

public class Font {
}
