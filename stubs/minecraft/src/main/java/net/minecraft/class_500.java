// Stand-in for the host game's net.minecraft.class_500: only what the client code names; no game logic.
package net.minecraft;

public class class_500 extends class_437 {
    public class_500(class_437 parent) { super(class_2561.method_43470("")); }
}
