// Stand-in for the host game's net.minecraft.class_490: only what the client code names; no game logic.
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1703 handler, class_2561 title) { super(handler, title); }
}
