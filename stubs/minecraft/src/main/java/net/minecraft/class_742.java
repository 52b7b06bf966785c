// Stand-in for the host game's net.minecraft.class_742: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    /** Stored, set by the launcher or a test. */
    public class_8685 skinTextures;

    /** getSkinTextures() */
    public class_8685 method_52814() { return skinTextures; }
}
