/*
 * On addon initialization, builds one instance of each developer module, hands each to the module
 * registry, then registers the account switcher; nothing is kept in fields.
 */
package net.bravovan.velo.devbuild;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.devbuild.accounts.AccountSwitcher;
import net.bravovan.velo.devbuild.colors.ColorCodesModule;
import net.bravovan.velo.devbuild.rewind.RewindModule;
import net.bravovan.velo.devbuild.slots.NumberedInventoryModule;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Entry point for the developer-build features: registers their modules and the account switcher.
 */
@Environment(EnvType.CLIENT)
public final class DevFeatures implements VeloAddon {

    @Override
    public void onVeloInitialize() {
        // Constructing this module also sets its static instance and registers its client tick
        // listener, so a second construction would add a second tick handler.
        ModuleRegistry.register(new ShieldIndicatorModule());
        ModuleRegistry.register(new NumberedInventoryModule());
        ModuleRegistry.register(new ColorCodesModule());
        ModuleRegistry.register(new RewindModule());
        AccountSwitcher.register();
    }
}
