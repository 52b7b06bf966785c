// Stand-in for the host game's net.minecraft.class_591: only what the client code names; no game logic.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    public class_591(class_630 root) { super(root); }
}
