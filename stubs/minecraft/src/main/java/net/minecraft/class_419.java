// Stand-in for the host game's net.minecraft.class_419: only what the client code names; no game logic.
package net.minecraft;

public class class_419 extends class_437 {
    public class_419() { super(class_2561.method_43470("")); }
}
