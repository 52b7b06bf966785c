// Stand-in for the host game's net.minecraft.class_8685: only what the client code names; no game logic.
package net.minecraft;

/** SkinTextures(body, cape, elytra, model, secure) */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627, class_12079.class_12081 comp_1628,
        class_7920 comp_1629, boolean comp_1630) {
}
