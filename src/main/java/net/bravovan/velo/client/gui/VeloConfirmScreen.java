/*
 * Shows a wrapped message above Cancel and a confirm button with the caller's label; Cancel goes
 * through requestClose, and confirm returns to the parent before running onYes.
 */
package net.bravovan.velo.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * A yes/no question. Confirming goes back to the screen that asked and then runs the action
 * (which may open another screen); cancelling, Escape or the close button only go back.
 */
@Environment(EnvType.CLIENT)
public final class VeloConfirmScreen extends VeloWindow {

    private final String message;
    private final String confirmLabel;
    private final Runnable onYes;

    public VeloConfirmScreen(class_437 parent, String title, String message, String confirmLabel, Runnable onYes) {
        super(class_2561.method_43470(title), 360, 150);
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onYes = onYes;
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        // The two buttons split the width with an 8 px gap: a contentWidth of 340 gives 166 px
        // each.
        int half = (contentWidth() - 8) / 2;
        int y = contentBottom() - 20;
        method_37063(new VeloButton(contentX(), y, half, 20, class_2561.method_43470("Cancel"), b -> requestClose()));
        method_37063(new VeloButton(contentX() + half + 8, y, half, 20, class_2561.method_43470(confirmLabel),
                b -> confirm()).primary());
    }

    private void confirm() {
        // The return happens first so that a screen opened by onYes is not replaced by the parent
        // afterwards.
        field_22787.method_1507(returnScreen());
        onYes.run();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Lines are drawn 11 px apart and stop once y passes 34 px above the bottom, so long text
        // is cut off instead of running into the buttons at contentBottom - 20.
        List<String> lines = VeloUi.wrap(message, contentWidth());
        int y = contentY() + 2;
        for (String line : lines) {
            if (y > contentBottom() - 34) break;
            context.method_25303(field_22793, line, contentX(), y, VeloUi.muted());
            y += 11;
        }
    }
}
