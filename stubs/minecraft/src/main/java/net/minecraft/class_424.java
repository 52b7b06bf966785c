// Stand-in for the host game's net.minecraft.class_424: only what the client code names; no game logic.
package net.minecraft;

public class class_424 extends class_437 {
    public class_424(class_2561 title) { super(title); }
}
