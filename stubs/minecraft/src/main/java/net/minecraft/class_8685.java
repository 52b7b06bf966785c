// Stand-in for the host game's net.minecraft.class_8685: only what the client code names; no game logic.
package net.minecraft;

/** SkinTextures(body, cape, elytra, model, secure) */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627, class_12079.class_12081 comp_1628,
        class_7920 comp_1629, boolean comp_1630) {
    /** create(body, cape, elytra, model): an insecure set. */
    public static class_8685 method_74884(class_12079.class_12081 body, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model) {
        return new class_8685(body, cape, elytra, model, false);
    }
}
