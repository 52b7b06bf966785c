// Stand-in for the host game's net.minecraft.class_12079: only what the client code names; no game logic.
package net.minecraft;

public class class_12079 {
    /** ResourceTexture(id, texturePath) */
    public record class_10726(class_2960 comp_3627, class_2960 comp_3628) implements class_12081 {
    }

    /** Texture: an asset with a texture id. */
    public interface class_12081 {
        /** texturePath() */
        class_2960 comp_3627();
    }
}
