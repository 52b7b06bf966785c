// Stand-in for the host game's net.minecraft.class_4597: only what the client code names; no game logic.
package net.minecraft;

public class class_4597 {
    public static class class_4598 {
    }
}
