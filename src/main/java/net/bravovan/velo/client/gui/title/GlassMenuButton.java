/*
 * Menu button that, on a click while both of its enabled-state flags are set, plays a click sound,
 * stamps the press time and hands itself to the supplied callback. Each frame it works out a
 * press-flash strength that fades from 1 to 0 over 220 ms after the click. It passes that strength
 * and its hover state to TitleScreenTheme.drawGlassButton, and its narration reports the button's
 * message.
 */
package net.bravovan.velo.client.gui.title;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * Main-menu button drawn in the glass theme, with a click sound and a short
 * press flash.
 */
@Environment(EnvType.CLIENT)
public final class GlassMenuButton extends class_339 {
    /** Press-flash duration. */
    private static final long PRESS_FLASH_NANOS = 220_000_000L;

    private final Consumer<GlassMenuButton> onPress;
    /**
     * Starting two flash durations in the past makes the first frame's flash value negative, so it
     * clamps to 0 and nothing flashes before the first click.
     */
    private long pressedAtNanos = System.nanoTime() - 2 * PRESS_FLASH_NANOS;

    public GlassMenuButton(int x, int y, int width, int height, class_2561 message, Consumer<GlassMenuButton> onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // If either flag is unset, the click is ignored: no sound, no timestamp and no callback.
        if (this.field_22763 && this.field_22764) {
            VeloUiSounds.click(1.0f);
            pressedAtNanos = System.nanoTime();
            this.onPress.accept(this);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean highlighted = this.field_22763 && method_49606();
        // Example: 110 ms after a press this gives 1 - 0.5 = 0.5. From 220 ms on it is 0 or below,
        // and the clamp in the draw call keeps it within 0..1.
        float pressFlash = 1.0f - (System.nanoTime() - pressedAtNanos) / (float) PRESS_FLASH_NANOS;
        TitleScreenTheme.drawGlassButton(context, class_310.method_1551().field_1772,
                new TitleScreenTheme.Layout(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364()),
                this.method_25369(), highlighted, this.field_22763, Math.max(0.0f, Math.min(1.0f, pressFlash)),
                mouseX, mouseY);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
