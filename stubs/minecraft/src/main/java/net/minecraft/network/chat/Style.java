// Stand-in for the host game's net.minecraft.network.chat.Style: only what the client code names; no game logic.
package net.minecraft.network.chat;

public class Style {
}
