// Stand-in for the host game's net.minecraft.class_8113 (DisplayEntity) and its kinds.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    /** The render state: stored, set by the launcher or a test (null until the first one). */
    public class_8229 renderState;

    /** getRenderState() */
    public class_8229 method_49777() { return renderState; }

    /** BlockDisplayEntity */
    public static class class_8115 extends class_8113 {
    }
    /** ItemDisplayEntity */
    public static class class_8122 extends class_8113 {
    }
    /** TextDisplayEntity */
    public static class class_8123 extends class_8113 {
        /** The shown text and its laid-out lines: stored, set by the launcher or a test. */
        public class_2561 text;
        private class_8125 field_42442;

        /** getText() */
        private class_2561 method_48915() { return text; }

        /** TextLines(lines, width) */
        public record class_8125(java.util.List<Object> comp_1247, int comp_1248) {
        }
    }
    /** RenderState(transformation) */
    public record class_8229(class_8227<class_4590> comp_1328) {
    }
    /** An interpolated value: the stand-in holds one value for every delta. */
    public static class class_8227<T> {
        private final T value;

        public class_8227(T value) { this.value = value; }

        /** interpolate(delta) */
        public T method_48888(float delta) { return value; }
    }
}
