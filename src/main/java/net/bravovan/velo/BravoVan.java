package net.bravovan.velo;

import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.profile.ModuleStateStore;
import net.bravovan.velo.profile.VeloProfileManager;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's start (the {@code client} entrypoint of mod velo-client): registers the built-in modules, loads
 * the active profile into them, starts the addons, then joins keys, commands, the HUD and the hooks to the game.
 */
@Environment(EnvType.CLIENT)
public final class BravoVan implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("velo-client");
    private static int ticks;

    @Override
    public void onInitializeClient() {
        registerModules();
        loadProfile();
        startAddons();
        registerHooks();
        LOGGER.info("Velo started with {} modules", ModuleRegistry.all().size());
    }

    /** The built-in modules; each module's constructor registers its own events. */
    private static void registerModules() {
    }

    /** The active profile's module states and settings. */
    private static void loadProfile() {
        // Key codes are GLFW codes here; ones saved by the newer game (SDL scancodes) are converted.
        ModuleStateStore.currentKeyFormat = "glfw";
        ModuleStateStore.keyConverter = (format, code) -> "sdl".equals(format) ? Keys.toGlfw(code) : code;
        // A first start has no profile yet: the defaults become the active profile.
        VeloProfileManager.loadByName(VeloProfileManager.activeName())
                .ifPresentOrElse(VeloProfileStore::applyToLive, VeloProfileStore::saveActive);
    }

    /** Each addon from the velo-client:addon entrypoints; one that fails is logged and the rest still start. */
    private static void startAddons() {
        for (EntrypointContainer<VeloAddon> addon
                : FabricLoader.getInstance().getEntrypointContainers(VeloAddon.ENTRYPOINT, VeloAddon.class)) {
            try {
                addon.getEntrypoint().onVeloInitialize();
            } catch (Throwable t) {
                LOGGER.error("Addon {} failed to start", addon.getProvider().getMetadata().getId(), t);
            }
        }
    }

    /** Keys, commands, HUD drawing, screen hooks and the static ticks nothing else calls. */
    private static void registerHooks() {
        VeloServerClient.start();
        HudManager.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Profile saves are written every 5 seconds rather than on each change.
            if (++ticks % 100 == 0) VeloProfileManager.flushPending();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            VeloProfileStore.saveActive();
            VeloProfileManager.flushPending();
            VeloServerClient.stop();
        });
    }
}
