/*
 * Draws a labelled track with a filled part and a knob, and turns clicks and drags into values.
 * Both mouse paths go through setFrom, which maps the pointer's x over the track onto the range,
 * applies snap, clamps the result and passes it to the setter. Rendering and narration read the
 * value back through the getter and show it with format, so the slider holds no value of its own.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A labelled slider between {@code min} and {@code max}. Dragging or clicking sets the value
 * (snapped by {@code snap}); the value is read and written through the caller's lambdas and
 * shown with {@code format}.
 */
@Environment(EnvType.CLIENT)
public class VeloSlider extends class_339 {

    private final String label;
    private final double min;
    private final double max;
    private final DoubleSupplier get;
    private final DoubleConsumer set;
    private final DoubleUnaryOperator snap;
    private final DoubleFunction<String> format;
    /**
     * Eased 0..1 hover amount, stepped once per frame while rendering and added to the knob
     * radius, which grows from 4 to 5 pixels.
     */
    private float hover;

    public VeloSlider(int x, int y, int w, int h, String label, double min, double max, DoubleSupplier get,
                      DoubleConsumer set, DoubleUnaryOperator snap, DoubleFunction<String> format) {
        super(x, y, w, h, class_2561.method_43470(label));
        this.label = label;
        this.min = min;
        this.max = max;
        this.get = get;
        this.set = set;
        this.snap = snap;
        this.format = format;
    }

    /** The track: it leaves room for the label above. */
    private int trackX() {
        return method_46426() + 6;
    }

    private int trackW() {
        return Math.max(1, method_25368() - 12);
    }

    /** Sets the value for a mouse x over the track, clamped to the range and snapped. */
    private void setFrom(double mouseX) {
        // Worked example: a 200-wide slider at x 100 has trackX 106 and trackW 188, so mouse x 200
        // gives t = 94 / 188 = 0.5; pointers left or right of the track clamp to 0 or 1.
        double t = Math.max(0.0, Math.min(1.0, (mouseX - trackX()) / trackW()));
        double v = snap.applyAsDouble(min + (max - min) * t);
        // The result is clamped again after snap, because the snap operator can round past either
        // end of the range.
        set.accept(Math.max(min, Math.min(max, v)));
    }

    /** Where the current value sits on the track, 0..1. */
    private double fraction() {
        // An empty or inverted range puts the knob at the left end rather than dividing by a zero
        // or negative span.
        return max <= min ? 0.0 : Math.max(0.0, Math.min(1.0, (get.getAsDouble() - min) / (max - min)));
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        setFrom(click.comp_4798());
    }

    @Override
    protected void method_25349(class_11909 click, double dx, double dy) {
        setFrom(click.comp_4798());
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.12F);
        class_327 font = class_310.method_1551().field_1772;
        int x = method_46426();
        int y = method_46427();
        int h = method_25364();
        String value = format.apply(get.getAsDouble());
        // The label is trimmed to the track width minus the value's width and a 6-pixel gap,
        // leaving room for the right-aligned value text.
        context.method_25303(font, VeloUi.trim(label, trackW() - font.method_1727(value) - 6), trackX(), y, VeloStyle.textMuted());
        context.method_25303(font, value, trackX() + trackW() - font.method_1727(value), y, VeloStyle.text());
        int ty = y + h - 6;
        VeloDraw.fillRounded(context, trackX(), ty, trackW(), 4, 2, VeloStyle.glassOr(0xFF2A2A33, 0x24FFFFFF));
        float fx = (float) (trackW() * fraction());
        // The fill is at least 4 pixels wide, so a value at min still shows a rounded stub, while
        // the knob sits on the exact fill end.
        VeloDraw.fillRounded(context, trackX(), ty, Math.max(4.0F, fx), 4, 2, VeloStyle.accent());
        VeloDraw.fillCircle(context, trackX() + fx, ty + 2.0F, 4.0F + hover, 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, class_2561.method_43470(label + ": " + format.apply(get.getAsDouble())));
    }
}
