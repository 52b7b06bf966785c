// Stand-in for the host game's net.minecraft.network.chat.Component: only what the client code names; no game logic.
package net.minecraft.network.chat;

public class Component {
}
