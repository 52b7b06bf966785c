// Stand-in for the host game's net.minecraft.class_526: only what the client code names; no game logic.
package net.minecraft;

public class class_526 extends class_437 {
    private final class_437 parent;

    public class_526(class_437 parent) {
        super(class_2561.method_43471("selectWorld.title"));
        this.parent = parent;
    }

    /** close(): back to the screen it was opened from. */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    /** init(): the saved worlds' list widget. */
    @Override
    protected void method_25426() {
        method_37063(new class_528(0, 48, field_22789, field_22790 - 112));
    }
}
