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
 * 3D wings cosmetic. Controls whether you and/or other players' wings are
 * drawn, and whether they flap as you move.
 */
@Environment(EnvType.CLIENT)
public final class WingsCosmeticsModule extends AbstractModule implements Configurable, ModuleShortcut {

    /**
     * The most recently constructed module is stored here, so the static queries read that
     * object's settings.
     */
    private static WingsCosmeticsModule instance;

    private boolean showMine = true;
    private boolean showOthers = true;
    private boolean flap = true;

    public WingsCosmeticsModule() {
        super("wings-cosmetics", "Wings",
                "Show or hide 3D wings - yours and other players' - and whether they flap as you move.",
                ModuleCategory.COSMETICS, SafetyTag.COSMETIC_ONLY, true);
        // Registers this object as the one the static queries consult; a later construction
        // replaces it.
        instance = this;
    }

    /** Whether a 3D wing layer should render for the player (mine = the local player). */
    public static boolean shows(boolean mine) {
        WingsCosmeticsModule m = instance;
        // If no instance has been constructed yet, wings default to visible.
        if (m == null) {
            return true;
        }
        // When the module is disabled, wings still render for every player while the Velo window
        // is open, so the locker preview stays visible.
        if (!m.isEnabled()) {
            return previewing();
        }
        // When enabled, only the local player's wings are forced on during preview; other players
        // follow showOthers alone.
        return mine ? (m.showMine || previewing()) : m.showOthers;
    }

    /** Whether wings flap while moving. */
    public static boolean flaps() {
        // With no instance, flapping defaults to on, matching the field's default.
        return instance == null || instance.flap;
    }

    /** True when the current screen is the Velo GUI window. */
    static boolean previewing() {
        return ClientCompat.currentScreen() instanceof VeloWindow;
    }

    @Override
    public List<ConfigField> configFields() {
        // Toggles read and write the live fields directly, so changes apply on the next render.
        return List.of(
                new ConfigField.ToggleField("Show My Wings", () -> showMine, v -> showMine = v),
                new ConfigField.ToggleField("Show Other Players' Wings", () -> showOthers, v -> showOthers = v),
                new ConfigField.ToggleField("Flap While Moving", () -> flap, v -> flap = v));
    }

    @Override
    public String shortcutLabel() {
        return "Open Locker";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // Opens the locker on tab index 2.
        class_310.method_1551().method_1507(CapeEquipScreen.open(parent, 2));
    }
}
