// Stand-in for the host game's net.minecraft.class_526: only what the client code names; no game logic.
package net.minecraft;

public class class_526 extends class_437 {
    public class_526(class_437 parent) { super(class_2561.method_43471("selectWorld.title")); }

    /** init(): the saved worlds' list widget. */
    @Override
    protected void method_25426() {
        method_37063(new class_528(0, 48, field_22789, field_22790 - 112));
    }
}
