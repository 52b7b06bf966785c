package net.bravovan.velo.client.addon;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Entry point for Velo addons. Declare an implementation through the
 * {@value #ENTRYPOINT} Fabric entrypoint within an addon mod.
 */
@Environment(EnvType.CLIENT)
public interface VeloAddon
{
    /**
     * The Fabric entrypoint key an addon's mod metadata must register its implementation
     * under for Velo to discover it.
     */
    String ENTRYPOINT = "velo-client:addon";

    /**
     * Called when Velo initializes the addon.
     */
    void onVeloInitialize();
}
