/*
 * While open, sets RmHud.cursor and passes the mouse position to the HUD every frame. Closing
 * clears the cursor flag, the HUD menu and any slider drag. Clicks go to RmHud first and drags go
 * to its slider while one is held. Anything unhandled falls back to default screen handling
 * through the velo$super helpers.
 */
package net.bravovan.velo.client.redstone;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Empty screen that frees the cursor for the redstone HUD. */
@Environment(EnvType.CLIENT)
public final class RmCursorScreen extends class_437 {
    public RmCursorScreen() {
        super(class_2561.method_43470("Redstone Mode"));
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        RmHud.cursor = true;
    }

    @Override
    public void method_25432() {
        // Resets the HUD state so no menu or slider drag outlives the screen.
        RmHud.cursor = false;
        RmHud.closeMenu();
        RmHud.draggingSlider = false;
        super.method_25432();
    }

    @Override
    public void method_25420(class_332 context, int mx, int my, float delta) {
        // No background, so the world stays visible.
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        // No super call, so only the world and HUD show; the screen closes itself on the first
        // frame after redstone mode turns off.
        RmHud.mouseX = mx;
        RmHud.mouseY = my;
        if (!RedstoneMode.active()) method_25419();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return RmHud.click(click.comp_4798(), click.comp_4799())
                || velo$superMouseClicked(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (RmHud.draggingSlider) {
            RmHud.drag(click.comp_4798());
            return true;
        }
        return velo$superMouseDragged(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Cleared on every release, before default handling, so letting go anywhere ends a slider
        // drag.
        RmHud.draggingSlider = false;
        return velo$superMouseReleased(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Left Alt closes the screen.
        if (input.comp_4795() == 342) {
            method_25419();
            return true;
        }
        return velo$superKeyPressed(input);
    }

    /**
     * Each helper only forwards to the superclass handler.
     */
    private boolean velo$superKeyPressed(class_11908 input) {
        return super.method_25404(input);
    }

    private boolean velo$superMouseClicked(class_11909 click, boolean doubled) {
        return super.method_25402(click, doubled);
    }

    private boolean velo$superMouseDragged(class_11909 click, double dx, double dy) {
        return super.method_25403(click, dx, dy);
    }

    private boolean velo$superMouseReleased(class_11909 click) {
        return super.method_25406(click);
    }
}
