// Stand-in for the host game's net.minecraft.class_2945: only what the client code names; no game logic.
package net.minecraft;

public class class_2945 {
    public static class class_2946<T> {
    }
    public static class class_7834<T> {
    }
}
