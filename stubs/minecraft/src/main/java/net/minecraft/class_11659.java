// Stand-in for the host game's net.minecraft.class_11659: only what the client code names; no game logic.
package net.minecraft;

public class class_11659 {
    /** One submitted draw: the layer's factory and texture, the vertices emitted (custom) or the model (model submits). */
    public record Submit(String kind, class_2960 texture, int vertices, Object model) {}

    /** What was submitted, in order (the stand-in draws nothing). */
    public final java.util.List<Submit> submits = new java.util.ArrayList<>();

    /** Draws custom geometry through a vertex consumer at the given pose. */
    @FunctionalInterface
    public interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }

    /** submitCustom(matrices, layer, renderer): runs the renderer into a counting consumer. */
    public void method_73483(class_4587 matrices, class_1921 layer, class_11660 renderer) {
        int[] count = {0};
        class_4588 counter = new class_4588() {
            @Override public class_4588 method_70815(org.joml.Matrix3x2f pose, float x, float y) { count[0]++; return this; }
            @Override public class_4588 method_39415(int argb) { return this; }
            @Override public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                    float nx, float ny, float nz) { count[0]++; }
        };
        // Runs the renderer at once and only counts the vertices it emits, where the game queues
        // it to draw later.
        renderer.render(matrices.method_23760(), counter);
        submits.add(new Submit(layer.kind, layer.texture, count[0], null));
    }

    /** submitModel(model, state, matrices, layer, light, overlay, outlineColor, crumbling) */
    public <S> void method_73489(Object model, S state, class_4587 matrices, class_1921 layer, int light, int overlay,
            int outlineColor, class_11683.class_11792 crumbling) {
        submits.add(new Submit(layer.kind, layer.texture, 0, model));
    }

    /** submitBlock(matrices, state, light, overlay, outlineColor) */
    public void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor) {
        submits.add(new Submit("block", null, 0, state));
    }

    /** submitLabel(matrices, anchor, y, text, notSneaking, light, squaredDistance, cameraState): records the text */
    public void method_73482(class_4587 matrices, class_243 anchor, int y, class_2561 text, boolean notSneaking, int light,
            double squaredDistance, class_12075 camera) {
        submits.add(new Submit("label", null, 0, text));
    }

    /** submitText(matrices, x, y, text, shadow, layerType, light, color, background, outline): recorded with its text. */
    public void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layer,
            int light, int color, int background, int outline) {
        submits.add(new Submit("text", null, 0, text));
    }
}
