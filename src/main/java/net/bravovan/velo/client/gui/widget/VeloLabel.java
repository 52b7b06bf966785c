/*
 * Renders fixed text wrapped to the widget's width, one line below another, in a single colour.
 * Clicks do nothing and it adds nothing to narration.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5481;
import net.minecraft.class_6382;

/** Static wrapped text. */
@Environment(EnvType.CLIENT)
public final class VeloLabel extends class_339 {

    private final int color;

    public VeloLabel(int x, int y, int width, int height, String text, int color) {
        super(x, y, width, height, class_2561.method_43470(text));
        this.color = color;
        this.field_22763 = false;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // purely informational
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        int lineY = method_46427();
        // The text is wrapped again on every frame, and it yields as many lines as it needs;
        // nothing limits them to the widget's height.
        for (class_5481 line : font.method_1728(method_25369(), method_25368())) {
            context.method_35720(font, line, method_46426(), lineY, color);
            // The line pitch is the font height plus one pixel of spacing.
            lineY += font.field_2000 + 1;
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
