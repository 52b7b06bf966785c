// Stand-in for the host game's net.minecraft.class_4185 (ButtonWidget): a press runs its action; drawing records its label.
package net.minecraft;

public class class_4185 extends class_339 {
    /** What a press runs. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    private final class_4241 onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /** onPress(input) */
    public void method_25306(Object input) { onPress.onPress(this); }

    @Override
    public void method_25348(class_11909 click, boolean doubled) { onPress.onPress(this); }

    /** renderWidget(): records the button's label. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(null, method_25369().getString(), method_46426() + 4, method_46427() + (method_25364() - 8) / 2, -1);
    }

    @Override
    protected void method_47399(class_6382 builder) {}

    /** The button builder: position and size, then build(). */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build() */
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
