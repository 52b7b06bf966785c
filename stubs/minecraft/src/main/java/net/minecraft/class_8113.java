// Stand-in for the host game's net.minecraft.class_8113: only what the client code names; no game logic.
package net.minecraft;

public class class_8113 {
    public static class class_8115 {
    }
    public static class class_8122 {
    }
    public static class class_8123 {
        public static class class_8125 {
        }
    }
    public static class class_8229 {
    }
}
