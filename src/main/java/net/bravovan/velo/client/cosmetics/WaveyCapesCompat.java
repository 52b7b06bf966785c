package net.bravovan.velo.client.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Whether the Wavey Capes mod is installed alongside Velo. */
@Environment(EnvType.CLIENT)
public final class WaveyCapesCompat {
    private WaveyCapesCompat() {}

    public static boolean isLoaded() {
        // Checked against Fabric Loader on every call, by the mod id "waveycapes".
        return FabricLoader.getInstance().isModLoaded("waveycapes");
    }
}
