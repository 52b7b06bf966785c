/*
 * Sets up the velo-dev addon's client side when Velo initializes. It adds the pets, tweak, storage
 * memory, notes, server HUD, presence and chunk animator modules to ModuleRegistry, and hooks up
 * the pet renderer, pets locker screen and bridge client through their own static entry points.
 */
package net.bravovan.velo.dev;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.dev.pets.PetsModule;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * velo-dev addon: registers the dev modules, the pet renderer and locker screen, and starts
 * the bridge client.
 */
@Environment(EnvType.CLIENT)
public final class VeloDev implements VeloAddon {

    @Override
    public void onVeloInitialize() {
        ModuleRegistry.register(new PetsModule());
        // The pet renderer and locker screen are not registry modules; they register through
        // static calls right after PetsModule is added.
        net.bravovan.velo.dev.pets.PetRenderer.register();
        net.bravovan.velo.dev.pets.PetsLockerScreen.register();
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.GlintColorizerModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.ItemPhysicsModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.BetterTabListModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.ChatHeadsModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.BlockBreakProgressModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.storage.StorageMemoryModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.notes.NotesModule());
        // The bridge client is initialized here, ahead of ServerHudModule's registration, so keep
        // that order when inserting modules around it.
        net.bravovan.velo.dev.bridge.VeloBridgeClient.init();
        ModuleRegistry.register(new net.bravovan.velo.dev.bridge.ServerHudModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.discord.DiscordPresenceModule());
        ModuleRegistry.register(new net.bravovan.velo.dev.tweaks.ChunkAnimatorModule());
    }
}
