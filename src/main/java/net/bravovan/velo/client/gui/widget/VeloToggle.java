/*
 * Draws a labelled switch row whose value lives only behind the supplier and consumer passed in. A
 * click flips it, and each frame eases two 0..1 values toward the current state and the hover
 * state before painting the label and the pill. The static drawSwitch paints the same pill from
 * any progress values, so it can be used without a widget.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

/** A labelled on/off switch row; the value lives with the caller (read and written through the lambdas). */
@Environment(EnvType.CLIENT)
public class VeloToggle extends class_339 {

    private static final int HEIGHT = 20;

    private final BooleanSupplier get;
    private final Consumer<Boolean> set;
    /**
     * -1 means nothing has been drawn yet, so the first frame can tell it must snap instead of
     * ease.
     */
    private float on = -1.0F;
    private float hover;

    public VeloToggle(int x, int y, int w, class_2561 label, BooleanSupplier get, Consumer<Boolean> set) {
        super(x, y, w, HEIGHT, label);
        this.get = get;
        this.set = set;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // The flip reads the caller's current value and writes back its negation, so the widget
        // keeps no state that could drift from the caller's.
        set.accept(!get.getAsBoolean());
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean value = get.getAsBoolean();
        // On the first frame the switch starts at its real position, so it does not slide on open.
        if (on < 0.0F) on = value ? 1.0F : 0.0F;
        on = VeloAnim.step(on, value ? 1.0F : 0.0F, 0.15F);
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.12F);
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        class_327 font = class_310.method_1551().field_1772;
        // 34 pixels are kept back on the right: 26 for the switch and 8 as a gap.
        String label = VeloUi.trim(method_25369().getString(), w - 34);
        context.method_25303(font, label, x, y + (HEIGHT - 8) / 2, field_22763 ? VeloStyle.text() : VeloStyle.textFaint());
        // The switch sits flush right, and y + 4 centres the 12-pixel pill in the 20-pixel row.
        drawSwitch(context, x + w - 26, y + 4, 26.0F, 12.0F, on, hover);
    }

    /** The switch alone: a pill that fills with the accent as {@code on01} goes to 1, with a sliding knob. */
    public static void drawSwitch(class_332 context, float x, float y, float w, float h, float on01, float hover01) {
        int off = VeloAnim.lerpArgb(0xFF2A2A33, 0xFF34343F, hover01);
        VeloDraw.fillRounded(context, x, y, w, h, h / 2.0F, VeloAnim.lerpArgb(off, VeloStyle.accent(), on01));
        float knob = h - 4.0F;
        // The knob is h - 4 wide, and it travels the rest of the width less 2 pixels of inset on
        // each side. For example, with w = 26 and h = 12 the knob is 10 wide and moves from x + 2
        // to x + 14.
        float kx = x + 2.0F + (w - knob - 4.0F) * on01;
        VeloDraw.fillCircle(context, kx + knob / 2.0F, y + h / 2.0F, knob / 2.0F,
                VeloAnim.lerpArgb(0xFFB3A8A9, VeloStyle.onAccent(), on01));
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
