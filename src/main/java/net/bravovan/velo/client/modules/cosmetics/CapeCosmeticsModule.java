package net.bravovan.velo.client.modules.cosmetics;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.WaveyCapesCompat;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The Cloaks module: shows your equipped cloak and picks how cloaks move - real cloth, the game's
 * classic cape, or the Wavey Capes mod when it is installed.
 */
@Environment(EnvType.CLIENT)
public final class CapeCosmeticsModule extends AbstractModule implements Configurable, ModuleShortcut {
    public static final String CLOTH = "Cloth physics", CLASSIC = "Classic", WAVEY = "Wavey Capes";

    /**
     * The last module built. The static getters fall back to cloth while none exists.
     */
    private static CapeCosmeticsModule instance;

    private String style = CLOTH;

    public CapeCosmeticsModule() {
        super("cape-cosmetics", "Cloaks",
                "Show your cloak and choose how cloaks move: real cloth, the classic cape, or Wavey Capes.",
                ModuleCategory.COSMETICS, SafetyTag.COSMETIC_ONLY, true);
        instance = this;
    }

    /** Wavey Capes draws the cloaks instead of Velo: picked, and the mod is there. */
    public static boolean waveyActive() {
        // A saved Wavey choice without the mod installed makes both this and clothPhysics false.
        return WAVEY.equals(styleName()) && WaveyCapesCompat.isLoaded();
    }

    /** Cloaks are simulated cloth (the default) rather than the classic model. */
    public static boolean clothPhysics() {
        return CLOTH.equals(styleName());
    }

    public static String styleName() {
        return instance == null ? CLOTH : instance.style;
    }

    /** Unknown names fall back to cloth. */
    public static void setStyleName(String name) {
        // Ignored until the module exists.
        if (instance == null) return;
        // A null name also falls back to cloth.
        instance.style = CLASSIC.equals(name) || WAVEY.equals(name) ? name : CLOTH;
    }

    @Override
    public List<ConfigField> configFields() {
        List<String> options = new ArrayList<>(List.of(CLOTH, CLASSIC));
        // Wavey is offered only when the mod is loaded. A style already set to Wavey is kept even
        // when the option is not shown.
        if (WaveyCapesCompat.isLoaded()) options.add(WAVEY);
        return List.of(new ConfigField.ChoiceField("Cloak Animation", options, CapeCosmeticsModule::styleName,
                CapeCosmeticsModule::setStyleName));
    }

    @Override
    public String shortcutLabel() {
        return "Open Locker";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // Tab 1 is the cloak library.
        class_310.method_1551().method_1507(CapeEquipScreen.open(parent, 1));
    }
}
