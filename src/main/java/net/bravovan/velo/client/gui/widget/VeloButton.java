/*
 * A rounded button whose press passes the button itself to a callback. Its look comes from one of
 * three states: inactive, primary (filled with the accent) or neutral. Each render eases a hover
 * value toward 1 or 0 by frame time and blends the fill with it. It also scales around the centre
 * for the press animation, timed from pressedAt, and centres a trimmed label. selected adds an
 * accent outline on top of any state.
 */
package net.bravovan.velo.client.gui.widget;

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

/** The menus' rounded button: neutral, or filled with the accent when {@link #primary()}. */
@Environment(EnvType.CLIENT)
public class VeloButton extends class_339 {

    private final Consumer<VeloButton> onPress;
    private boolean primary;
    private boolean selected;
    /**
     * Hover blend from 0 to 1; each frame it moves by frameDelta times 8.
     */
    private float hover;
    /**
     * Zero until the first render, which then measures from now and makes no hover step.
     */
    private long lastNanos;
    private long pressedAt;

    public VeloButton(int x, int y, int w, int h, class_2561 label, Consumer<VeloButton> onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
    }

    /** Fills the button with the accent colour. */
    public VeloButton primary() {
        this.primary = true;
        return this;
    }

    /** Marks the button as the chosen one of a group (an outlined, brighter look). */
    public VeloButton selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // The press time is stored before the callback so the press-scale animation starts from
        // this click.
        pressedAt = System.nanoTime();
        onPress.accept(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // The target is 1 only when active and hovered, so an inactive button fades its hover out.
        hover = VeloAnim.step(hover, field_22763 && method_49606() ? 1.0F : 0.0F,
                VeloStyle.frameDelta(lastNanos == 0L ? now : lastNanos, now) * 8.0F);
        lastNanos = now;
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // Radius is capped at 8 and half the height: a 20-tall button gets 8, a 12-tall one gets 6
        // (a pill).
        float r = Math.min(8.0F, h / 2.0F);
        // Paired with popScale at the end; everything in between is drawn scaled about the centre.
        VeloStyle.pushScale(context, x + w / 2.0F, y + h / 2.0F, VeloStyle.pressScale(pressedAt));
        int fill;
        int text;
        if (!field_22763) {
            fill = VeloStyle.glassOr(0xFF141418, 0x0DFFFFFF);
            text = VeloStyle.textFaint();
        } else if (primary) {
            // A primary button brightens up to 15% toward white at full hover.
            fill = VeloAnim.lerpArgb(VeloStyle.accent(), 0xFFFFFFFF, 0.15F * hover);
            text = VeloStyle.onAccent();
        } else {
            fill = VeloAnim.lerpArgb(VeloStyle.glassOr(0xFF1F1F26, 0x1AFFFFFF),
                    VeloStyle.glassOr(0xFF2A2A33, 0x2EFFFFFF), hover);
            text = VeloStyle.text();
        }
        VeloDraw.fillRounded(context, x, y, w, h, r, fill);
        if (selected) {
            VeloDraw.strokeRounded(context, x, y, w, h, r, 1.5F, VeloStyle.accent());
        } else if (!primary) {
            VeloDraw.strokeRounded(context, x, y, w, h, r, VeloStyle.border());
        }
        class_327 font = class_310.method_1551().field_1772;
        // Trimmed to w - 8 for a 4-pixel margin each side; (h - 8) / 2 centres the 8-pixel-tall
        // text.
        String label = VeloUi.trim(method_25369().getString(), w - 8);
        context.method_25303(font, label, x + (w - font.method_1727(label)) / 2, y + (h - 8) / 2, text);
        VeloStyle.popScale(context);
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
