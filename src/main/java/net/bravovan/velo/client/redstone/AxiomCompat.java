/*
 * Checks once whether the optional builder mod is loaded and caches the answer, reports
 * suppression from RedstoneMode, and turns off that mod's tool slot by calling its static method
 * through reflection.
 */
package net.bravovan.velo.client.redstone;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Detects Axiom and can deactivate its tool slot through reflection.
 */
@Environment(EnvType.CLIENT)
public final class AxiomCompat {

    private static final String TOOL_MANAGER = "com.moulberry.axiom.buildertools.BuilderToolManager";

    private static Boolean installed;

    private AxiomCompat() {
    }

    public static boolean installed() {
        if (installed == null) {
            installed = FabricLoader.getInstance().isModLoaded("axiom");
        }
        return installed;
    }

    public static boolean suppressed() {
        return RedstoneMode.active();
    }

    static void leaveToolSlot() {
        if (!installed()) {
            return;
        }
        try {
            // Any lookup or linkage failure, such as the class or method being absent, is ignored
            // and leaves the tool slot as it was.
            Class.forName(TOOL_MANAGER)
                    .getMethod("setToolSlotActive", boolean.class)
                    .invoke(null, false);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }
}
