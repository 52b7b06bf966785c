/*
 * A red rounded button that plays a UI click sound and runs the supplied Runnable when clicked.
 * Each frame it eases a hover value toward 1 or 0, scales the whole drawing by a press factor
 * computed from the last click time, and then paints the gradient body, outline, icon, label and
 * hint line. The label given to the super constructor is used both for drawing and for narration.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * The Redstone Mode button: runs the given action on click and shows the redstone icon, the
 * label and a shortcut hint; {@link #method_47399} mirrors the button label to narrators.
 */
@Environment(EnvType.CLIENT)
public final class RedstoneModeButton extends class_339 {
    private static final class_2960 ICON = class_2960.method_60655("velo-client",
            "textures/icon/rm/redstone.png");

    private final Runnable action;
    private float hover;
    /**
     * Time of the previous frame, used so the hover easing advances by elapsed frame time.
     */
    private long lastNanos;
    /**
     * System.nanoTime() of the last click, read every frame by VeloStyle.pressScale; it stays 0
     * until the first click.
     */
    private long pressedAt;

    public RedstoneModeButton(int x, int y, int width, int height, Runnable action) {
        super(x, y, width, height, class_2561.method_43470("Redstone Mode"));
        this.action = action;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        VeloUiSounds.click(1.0F);
        // The timestamp is set before the action runs, so the press scaling still starts even if
        // the action changes the screen.
        this.pressedAt = System.nanoTime();
        this.action.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        this.hover = VeloAnim.step(this.hover, this.method_49606() ? 1.0F : 0.0F,
                VeloStyle.frameDelta(this.lastNanos, now));
        this.lastNanos = now;
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        // Scales around the button centre; every draw until popScale below is affected, so the
        // pair must stay balanced.
        VeloStyle.pushScale(context, x + w / 2.0F, y + h / 2.0F, VeloStyle.pressScale(this.pressedAt));
        // The body blends between two reds as hover goes 0→1. The gradient's lower colour mixes
        // that base 45% toward a dark red.
        int base = VeloAnim.lerpArgb(0xFFB3261E, 0xFFD8392F, this.hover);
        VeloDraw.fillRoundedGradient(context, x, y, w, h, 8, base,
                VeloAnim.lerpArgb(base, 0xFF3A0806, 0.45F));
        VeloDraw.strokeRounded(context, x, y, w, h, 8, VeloAnim.lerpArgb(0x60FF8A80, 0xC0FFB0A8, this.hover));
        // The square icon side is h-10 and it is drawn at y+5, leaving 5px above and below; at
        // h=30 it fills 20px. The full 64×64 texture is stretched to that size.
        int icon = h - 10;
        context.method_25293(class_10799.field_56883, ICON, x + 6, y + 5, 0.0F, 0.0F,
                icon, icon, 64, 64, 64, 64, 0xFFFFFFFF);
        class_327 font = class_310.method_1551().field_1772;
        int tx = x + 6 + icon + 6;
        context.method_27535(font, this.method_25369(), tx, y + h / 2 - 9, 0xFFFFFFFF);
        context.method_27535(font, class_2561.method_43470("Editor & tools \u00b7 R"), tx, y + h / 2 + 2, 0xFFFFC9C4);
        VeloStyle.popScale(context);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, this.method_25369());
    }

}
