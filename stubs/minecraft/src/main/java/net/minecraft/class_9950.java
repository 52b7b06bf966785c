// Stand-in for the host game's net.minecraft.class_9950: only what the client code names; no game logic.
package net.minecraft;

public class class_9950 extends class_3879 {
    public class_9950(class_630 root) { super(root); }
}
