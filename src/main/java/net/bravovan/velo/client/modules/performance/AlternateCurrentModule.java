/*
 * Saves the player's on/off choice for the alternate-current jar as a true/false line under the
 * "alternate-current" key, using C2meModule.writeFlag and its shared properties file. Enabling or
 * disabling only writes that line and changes nothing in the running game. loaded() separately
 * reports whether the jar is loaded right now.
 */
package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** The launcher-managed alternate-current jar - a faster redstone-dust algorithm. */
@Environment(EnvType.CLIENT)
public final class AlternateCurrentModule extends AbstractModule {
    public static final String KEY = "alternate-current";

    public AlternateCurrentModule() {
        super(KEY, "Alternate Current (Singleplayer only)", "Singleplayer only: faster redstone dust in your own worlds, no effect on servers. "
            + "Machines that rely on vanilla's dust update order can behave differently. "
            + "Applies on your next start from the Velo launcher.",
            ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public void onEnable() {
        // writeFlag returns early when the stored value already matches, so repeated enables leave
        // the file untouched.
        C2meModule.writeFlag(KEY, true);
    }

    @Override
    public void onDisable() {
        C2meModule.writeFlag(KEY, false);
    }

    /** Is the jar on this client's classpath? False on launchers that don't manage it. */
    public static boolean loaded() {
        // KEY is also used as the mod id to look up.
        return FabricLoader.getInstance().isModLoaded(KEY);
    }
}
