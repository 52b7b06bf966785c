package net.bravovan.velo.client.gui.title;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * Invisible title-screen hotspot that takes clicks over a region and either
 * forwards them to another widget or runs its own action.
 */
@Environment(EnvType.CLIENT)
public final class HotspotButton extends class_339 {
    private final Runnable onPress;
    private class_339 forward;

    public HotspotButton(class_2561 message, Runnable onPress) {
        // Starts offscreen at 1x1 so nothing can hit it until place arms it.
        super(-10_000, -10_000, 1, 1, message);
        this.onPress = onPress;
    }

    /** The widget this hotspot fronts, or null when it keeps its own behavior. */
    public class_339 forward() {
        return forward;
    }

    public HotspotButton forwardTo(class_339 widget) {
        this.forward = widget;
        return this;
    }

    /** Positions the hotspot over its slot, or tucks it offscreen to disarm it. */
    public void place(int x, int y, int width, int height, boolean armed) {
        // Disarmed hotspots move offscreen as well as being disabled, so they cannot catch hovers.
        this.method_46421(armed ? x : -10_000);
        this.method_46419(armed ? y : -10_000);
        // Width and height are kept at least 1 even for empty slots.
        this.method_25358(Math.max(1, width));
        this.method_53533(Math.max(1, height));
        this.field_22763 = armed;
        this.field_22764 = armed;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Checked here too because clicks can be dispatched to the widget directly.
        if (!this.field_22764 || !this.field_22763) return;
        VeloUiSounds.click(1.0f);
        if (this.forward != null) {
            // A disabled target swallows the click after the sound plays, and onPress is not run
            // as a fallback.
            if (this.forward.field_22763) this.forward.method_25348(click, doubled);
        } else if (this.onPress != null) {
            this.onPress.run();
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Intentionally invisible.
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
