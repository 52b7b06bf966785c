package net.bravovan.velo.client.modules.cosmetics;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The Auras module: shows or hides your own aura and other players' auras, each with a single
 * toggle, plus an option that thins other players' particles to keep busy fights readable.
 * Cosmetic only.
 */
@Environment(EnvType.CLIENT)
public final class AuraCosmeticsModule extends AbstractModule implements Configurable, ModuleShortcut {

    private static AuraCosmeticsModule instance;

    private boolean showMine = true;
    private boolean showOthers = true;
    private boolean fewerOthers = false;

    public AuraCosmeticsModule() {
        super("aura-cosmetics", "Auras",
                "Show or hide auras - yours and other players' - and calm down other players' "
                        + "particles in busy fights.",
                ModuleCategory.COSMETICS, SafetyTag.COSMETIC_ONLY, true);
        // The latest constructed module becomes the one the static queries read, so only a single
        // instance is expected to exist.
        instance = this;
    }

    /**
     * May an aura render? {@code mine} selects your own aura or other players'. Before the module
     * exists every aura shows; while it is disabled auras show only in the preview context.
     */
    public static boolean shows(boolean mine) {
        AuraCosmeticsModule m = instance;
        // Before construction every aura shows, so rendering never depends on startup order.
        if (m == null) return true;
        // A disabled module still lets the preview show auras.
        if (!m.isEnabled()) return previewing();
        // Your own aura always shows while previewing, whatever the toggle says.
        return mine ? (m.showMine || previewing()) : m.showOthers;
    }

    /** May other players' particle effects be thinned (the option is set)? */
    public static boolean fewerForOthers() {
        // False until the module exists, so particles are never thinned early; this ignores
        // whether the module is enabled.
        return instance != null && instance.fewerOthers;
    }

    /** A Velo window screen is open - the preview context used by the rules above. */
    static boolean previewing() {
        return ClientCompat.currentScreen() instanceof VeloWindow;
    }

    @Override
    public List<ConfigField> configFields() {
        // Fields keep this order in the settings view; each getter and setter works on this
        // instance's fields.
        return List.of(
                new ConfigField.ToggleField("Show My Aura", () -> showMine, v -> showMine = v),
                new ConfigField.ToggleField("Show Other Players' Auras", () -> showOthers, v -> showOthers = v),
                new ConfigField.ToggleField("Fewer Particles On Others", () -> fewerOthers,
                        v -> fewerOthers = v));
    }

    // The shortcut opens the locker screen.
    @Override
    public String shortcutLabel() {
        return "Open Locker";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // Shows the locker on tab 3, with parent as the screen to return to.
        class_310.method_1551().method_1507(CapeEquipScreen.open(parent, 3));
    }
}
