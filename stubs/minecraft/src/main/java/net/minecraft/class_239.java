// Stand-in for the host game's net.minecraft.class_239: only what the client code names; no game logic.
package net.minecraft;

public class class_239 {
    public static class class_240 {
    }
}
