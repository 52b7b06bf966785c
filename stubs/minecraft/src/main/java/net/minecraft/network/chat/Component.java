// Stand-in for the host game's net.minecraft.network.chat.Component: only what the client code names; no game logic.
package net.minecraft.network.chat;

public class Component {
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    public String getString() { return text; }
}
