package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Draws HUD text, and optionally the action bar, in small capitals. The HUD drawing marks the span
 * in which HUD text is drawn; text drawn outside it (menus, chat) is left alone.
 */
@Environment(EnvType.CLIENT)
public final class SmallCapsModule extends AbstractModule implements Configurable {
    private static volatile SmallCapsModule instance;
    /** Set by the HUD drawing for the span of one HUD pass (render thread only). */
    private static boolean hudRenderActive;

    private boolean hudText = true;
    private boolean actionBar = true;

    public SmallCapsModule() {
        super("small-caps", "Small Caps", "Writes Velo's HUD text - and optionally the action bar - in small capitals.",
                ModuleCategory.QOL, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /** True inside a HUD pass while the module is on. */
    public static boolean isHudRenderActive() {
        SmallCapsModule m = instance;
        // Needs both the HUD span flag and the HUD Text option; outside a HUD pass, text is left
        // as is.
        return hudRenderActive && m != null && m.isEnabled() && m.hudText;
    }

    public static void setHudRenderActive(boolean active) {
        // Not volatile: it must be set and cleared on the render thread around each pass, or it
        // stays set for later text.
        hudRenderActive = active;
    }

    public static boolean shouldTransformActionBar() {
        SmallCapsModule m = instance;
        // The action bar ignores the HUD span and depends only on its own option.
        return m != null && m.isEnabled() && m.actionBar;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("HUD Text", () -> hudText, v -> hudText = v),
                new ConfigField.ToggleField("Action Bar", () -> actionBar, v -> actionBar = v));
    }
}
