/*
 * Lets callers submit custom geometry, text, blocks and models through one object that draws each
 * one at once into the class_4597 buffer source given to of(). Every submit method first checks
 * that source for null and otherwise does nothing, so a queue built with of(null) accepts all
 * calls and renders nothing. Nothing is stored between calls, so draw order follows call order.
 */
package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

/**
 * A render-command queue that draws each submission immediately into a
 * wrapped buffer source. Submissions are ignored when no buffer source is set.
 */
@Environment(EnvType.CLIENT)
public final class OrderedRenderCommandQueue {
    /** Custom geometry submission: the matrix pose entry and its vertex consumer. */
    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Custom {
        void render(class_4587.class_4665 entry, class_4588 buffer);
    }

    private final class_4597 consumers;

    private OrderedRenderCommandQueue(class_4597 consumers) {
        this.consumers = consumers;
    }

    /** Wraps the buffer source that submissions draw into. */
    public static OrderedRenderCommandQueue of(class_4597 consumers) {
        return new OrderedRenderCommandQueue(consumers);
    }

    public void submitCustom(class_4587 matrices, class_1921 layer, Custom custom) {
        if (this.consumers != null) {
            // The vertex consumer for the given layer is fetched from the source on each
            // submission and handed, with the top pose entry, to the callback.
            custom.render(matrices.method_23760(), this.consumers.getBuffer(layer));
        }
    }

    public void submitText(class_4587 matrices, float x, float y, class_5481 text, boolean shadow,
                           class_327.class_6415 layer, int light, int argb, int background, int outline) {
        if (this.consumers != null) {
            // Text is drawn with the top pose's matrix and this queue's buffer source through
            // class_310.method_1551().field_1772. The argb, shadow, layer, background and light
            // values pass straight through.
            class_310.method_1551().field_1772.method_22942(text, x, y, argb, shadow,
                    matrices.method_23760().method_23761(), this.consumers, layer, background, light);
        }
    }

    public void submitBlock(class_4587 matrices, class_2680 state, int light, int overlay, int outline) {
        if (this.consumers != null) {
            class_310.method_1551().method_1541().method_3353(state, matrices, this.consumers, light, overlay);
        }
    }

    public void submitModel(Object model, Object state, class_4587 matrices, class_1921 layer,
                            int light, int overlay, int outline, Object crumbling) {
        // Only a class_3879 instance is drawn, and any other model object is skipped without
        // error.
        if (this.consumers != null && model instanceof class_3879 entityModel) {
            entityModel.method_60879(matrices, this.consumers.getBuffer(layer), light, overlay);
        }
    }
}
