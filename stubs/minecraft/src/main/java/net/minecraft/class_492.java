// Stand-in for the host game's net.minecraft.class_492: only what the client code names; no game logic.
package net.minecraft;

public class class_492 extends class_465<class_1728> {
    public class_492(class_1728 handler, class_2561 title) { super(handler, title); }
}
