package net.bravovan.velo.client.modules.qol;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Keeps inventory screens centered when the recipe book opens.
 */
@Environment(EnvType.CLIENT)
public final class CenteredInventoryModule extends AbstractModule {
    private static CenteredInventoryModule instance;

    public CenteredInventoryModule() {
        super("centered-inventory", "Centered Inventory",
                "Keeps your inventory in the middle of the screen when the recipe book opens.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
    }

    public static boolean on() {
        return instance != null && instance.isEnabled();
    }

    /**
     * Horizontal offset for the recipe book (147 wide, 2px gap to the container),
     * or -1 when the screen is too narrow.
     */
    public static int bookOffset(int screenWidth, int containerWidth) {
        int containerX = (screenWidth - containerWidth) / 2;
        // The recipe book is 147 wide with a 2px gap, for example screen 480 and container 176
        // give containerX 152 and bookX 3.
        int bookX = containerX - 147 - 2;
        // A book closer than 34px to the left edge counts as too narrow, so -1 tells the caller
        // not to shift anything.
        if (bookX < 34) {
            return -1;
        }
        // This offset moves the book to the center, for example screen 800 and container 176 give
        // bookX 163 and an offset of 326 - 163 = 163.
        return (screenWidth - 147) / 2 - bookX;
    }

}
