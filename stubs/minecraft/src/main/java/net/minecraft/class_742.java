// Stand-in for the host game's net.minecraft.class_742: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    /** Stored, set by the launcher or a test; without one the player wears the default skin. */
    public class_8685 skinTextures;

    /** getSkinTextures() */
    public class_8685 method_52814() { return skinTextures != null ? skinTextures : class_1068.method_4648(method_5667()); }
}
