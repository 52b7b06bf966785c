/*
 * Holds one shared set of HUD styling values (font, background, accent colour, shadow, rounded
 * corners) in a single module instance. Renderers reach that instance through the static get() and
 * read each value through its accessor. The config screen edits the same fields through getter and
 * setter lambdas, so a change shows on the next read.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** One shared look for every HUD element: font family, background panel, accent, shadow and rounded corners. */
@Environment(EnvType.CLIENT)
public final class HudStyleModule extends AbstractModule implements Configurable {
    /**
     * The default font and background values are entries of these lists, which also serve as the
     * option lists for the two choice fields.
     */
    public static final List<String> FONTS = List.of("Inter", "Sora", "Space Grotesk", "Poppins", "IBM Plex Sans", "JetBrains Mono", "Audiowide", "Minecraft");
    public static final List<String> BACKGROUNDS = List.of("None", "Glass", "Solid");

    private static HudStyleModule instance;

    private String font = "Inter";
    private String background = "None";
    private int accent = 0xFFE0262E;
    private boolean shadow = true;
    private boolean rounded = true;

    public HudStyleModule() {
        super("hud-style", "HUD Style", "One font, background and accent colour for every HUD element - Inter, Sora, Space Grotesk, Poppins and more, on glass, solid or nothing.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, true);
        // Each construction replaces the shared instance, so get() returns the most recently built
        // module, or null before any is built.
        instance = this;
    }

    public static HudStyleModule get() {
        return instance;
    }

    public String font() {
        return font;
    }

    public String background() {
        return background;
    }

    public int accent() {
        return accent;
    }

    public boolean shadow() {
        return shadow;
    }

    public boolean rounded() {
        return rounded;
    }

    @Override
    public List<ConfigField> configFields() {
        // The lambdas capture this instance and write straight to its fields.
        return List.of(
                new ConfigField.ChoiceField("Font", FONTS, () -> font, v -> font = v),
                new ConfigField.ChoiceField("Background", BACKGROUNDS, () -> background, v -> background = v),
                new ConfigField.ColorField("Accent", () -> accent, v -> accent = v, false),
                new ConfigField.ToggleField("Text Shadow", () -> shadow, v -> shadow = v),
                new ConfigField.ToggleField("Rounded Corners", () -> rounded, v -> rounded = v));
    }
}
