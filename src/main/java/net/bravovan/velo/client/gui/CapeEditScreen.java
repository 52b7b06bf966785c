/*
 * Edits one cloak's four physics values with sliders and writes them into the cloak's bundle on
 * Save. While the window is open, the cloak is set as CapeManager's preview override, and the
 * override is cleared when the window closes. The sliders read and write a local array and nothing
 * else. Edits reach CapeManager only through setPhysics in save, so closing the window without
 * saving keeps the stored preset as it was.
 */
package net.bravovan.velo.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** Tunes one cloak: how stiff, heavy, damped and wind-blown its cloth is. Saved into its bundle. */
@Environment(EnvType.CLIENT)
public final class CapeEditScreen extends VeloWindow {
    /**
     * LABELS, MAX and values share one index order: stiffness, weight (gravity multiplier),
     * damping, wind. That order also matches the CapePhysicsPreset constructor arguments in save.
     */
    private static final String[] LABELS = {"Stiffness", "Weight", "Damping", "Wind"};
    /**
     * Upper slider bounds, each paired with the label at the same index. Every slider starts at 0.
     */
    private static final float[] MAX = {1f, 3f, 1f, 2f};

    private final CapeDefinition definition;
    private final float[] values;
    private String status = "";

    public CapeEditScreen(class_437 parent, CapeDefinition definition) {
        super(class_2561.method_43470("Edit cloak"), 420, 260);
        returnTo(parent);
        this.definition = definition;
        CapePhysicsPreset p = definition.physicsPreset();
        this.values = new float[]{p.stiffness(), p.gravityMultiplier(), p.damping(), p.windResponsiveness()};
        // This must be undone on close, which the onClosed callback on the next line takes care
        // of.
        CapeManager.setPreviewOverride(definition);
        onClosed(CapeManager::clearPreviewOverride);
    }

    @Override
    protected void layoutContent() {
        // The sliders begin 18 px below the top of the content area, leaving room for the cloak
        // name drawn in renderContentLayer.
        int x = contentX(), y = contentY() + 18, w = contentWidth();
        for (int i = 0; i < LABELS.length; i++) {
            int k = i;
            // Each slider snaps to two decimals, so 1.237 becomes 1.24, and shows its value with
            // two decimals.
            method_37063(new VeloSlider(x, y + i * 26, w, 20, LABELS[i], 0, MAX[i], () -> values[k],
                    v -> values[k] = (float) v, v -> Math.round(v * 100) / 100.0, v -> String.format("%.2f", v)));
        }
        method_37063(new VeloButton(x, y + LABELS.length * 26 + 6, w, 20, class_2561.method_43470("Save"), b -> save()).primary());
    }

    private void save() {
        // The segment count is not exposed as a slider, so it is carried over from the current
        // preset unchanged.
        CapePhysicsPreset preset = new CapePhysicsPreset(values[0], values[1], values[2], values[3],
                definition.physicsPreset().segments());
        try {
            CapeManager.setPhysics(definition, preset);
            status = "Saved";
        } catch (java.io.IOException e) {
            // A failed write leaves the slider values as they are, so the user can try Save again.
            status = "Couldn't save: " + e.getMessage();
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        MenuKit.text(context, field_22793, MenuKit.small(definition.name().toUpperCase(java.util.Locale.ROOT)), contentX(), contentY(), 0xFF8E8384);
        if (!status.isEmpty()) context.method_25303(field_22793, status, contentX(), contentBottom() - 12, 0xFFB3A8A9);
    }
}
