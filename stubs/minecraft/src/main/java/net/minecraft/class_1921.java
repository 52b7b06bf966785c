// Stand-in for the host game's net.minecraft.class_1921: only what the client code names; no game logic.
package net.minecraft;

public class class_1921 {
    /** Which layer factory made it, and its texture (what a submit records). */
    public final String kind;
    public final class_2960 texture;

    public class_1921(String kind, class_2960 texture) {
        this.kind = kind;
        this.texture = texture;
    }

    /** getLines(), getDebugFilledBox() */
    private static final class_1921 LINES = new class_1921("lines", null), DEBUG_FILLED_BOX = new class_1921("debug_filled_box", null);

    public static class_1921 method_23594() { return LINES; }

    public static class_1921 method_49047() { return DEBUG_FILLED_BOX; }

    /** of(name, format, mode, bufferSize, params) */
    public static class_1921 method_24048(String name, class_293 format, class_293.class_5596 mode, int bufferSize, class_4688 params) {
        // The format, mode, size and phases are dropped here; the game builds the layer from them.
        return new class_1921(name, null);
    }

    /** of(name, format, mode, bufferSize, hasCrumbling, translucent, params) */
    public static class_1921 method_24049(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
            boolean hasCrumbling, boolean translucent, class_4688 params) {
        return new class_1921(name, null);
    }

    /** MultiPhaseParameters: the phases it was built from. */
    public static class class_4688 {
        public final java.util.List<class_4668> phases;

        class_4688(java.util.List<class_4668> phases) { this.phases = phases; }

        /** builder() */
        public static class_4689 method_23598() { return new class_4689(); }

        /** Builder: collects the phases. */
        public static class class_4689 {
            private final java.util.List<class_4668> phases = new java.util.ArrayList<>();

            private class_4689 add(class_4668 p) { phases.add(p); return this; }

            /** program, lineWidth, layering, transparency, depthTest, cull, writeMaskState */
            public class_4689 method_34578(class_4668.class_5942 p) { return add(p); }
            public class_4689 method_23609(class_4668.class_4677 p) { return add(p); }
            public class_4689 method_23607(class_4668.class_4675 p) { return add(p); }
            public class_4689 method_23615(class_4668.class_4685 p) { return add(p); }
            public class_4689 method_23604(class_4668.class_4672 p) { return add(p); }
            public class_4689 method_23603(class_4668.class_4671 p) { return add(p); }
            public class_4689 method_23616(class_4668.class_4686 p) { return add(p); }

            /** build(affectsOutline) */
            public class_4688 method_23617(boolean affectsOutline) { return new class_4688(java.util.List.copyOf(phases)); }
        }
    }
}
