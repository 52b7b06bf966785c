// Stand-in for the host game's net.minecraft.class_1747: only what the client code names; no game logic.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) { this.block = block; }

    /** getBlock() */
    public class_2248 method_7711() { return block; }
}
