// Stand-in for the host game's net.minecraft.network.chat.MutableComponent: only what the client code names; no game logic.
package net.minecraft.network.chat;

public class MutableComponent {
}
