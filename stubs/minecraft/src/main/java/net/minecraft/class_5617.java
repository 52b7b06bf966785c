// Stand-in for the host game's net.minecraft.class_5617: only what the client code names; no game logic.
package net.minecraft;

public class class_5617 {
    public static class class_5618 {
        /** The baked model parts by layer: stored, filled by the launcher or a test. */
        public final java.util.Map<class_5601, class_630> parts = new java.util.HashMap<>();

        /** getPart(layer): an empty part when none was baked. */
        public class_630 method_32167(class_5601 layer) {
            // Minecraft throws for a missing layer; this gives an empty part.
            return parts.getOrDefault(layer, new class_630(java.util.List.of(), new java.util.HashMap<>()));
        }
    }
}
