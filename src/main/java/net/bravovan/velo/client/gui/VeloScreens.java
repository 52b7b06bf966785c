package net.bravovan.velo.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

/**
 * Which vanilla screens Velo restyles or replaces: the server list, the world list, small
 * dialogs and the resource pack screen. Stored in the {@code screens-replaced} config; all on
 * unless turned off there.
 */
@Environment(EnvType.CLIENT)
public final class VeloScreens {

    /** The stored choices. */
    @Environment(EnvType.CLIENT)
    record Choices(boolean servers, boolean worlds, boolean dialogs, boolean resourcePacks) {
    }

    private static final Choices ALL = new Choices(true, true, true, true);

    private VeloScreens() {
    }

    private static Choices choices() {
        // Read through ConfigManager on every call, so each check sees the stored choice. ALL is
        // both the default passed in and the fallback when the load gives back null.
        Choices c = ConfigManager.load("screens-replaced", Choices.class, ALL);
        return c == null ? ALL : c;
    }

    public static boolean servers() {
        return choices().servers();
    }

    public static boolean worlds() {
        return choices().worlds();
    }

    public static boolean dialogs() {
        return choices().dialogs();
    }

    public static boolean resourcePacks() {
        return choices().resourcePacks();
    }
}
