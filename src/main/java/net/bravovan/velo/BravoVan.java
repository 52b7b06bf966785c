package net.bravovan.velo;

import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.client.cloud.CloudSync;
import net.minecraft.class_2960;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.gui.ModMenuScreen;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.modules.hud.HudStyleModule;
import net.bravovan.velo.client.modules.hud.InventoryHudModule;
import net.bravovan.velo.client.modules.pvp.AutoGgModule;
import net.bravovan.velo.client.modules.pvp.DamageNumbersModule;
import net.bravovan.velo.client.modules.pvp.EnemyEffectsModule;
import net.bravovan.velo.client.modules.pvp.EnemyHungerModule;
import net.bravovan.velo.client.modules.pvp.HealthIndicatorModule;
import net.bravovan.velo.client.modules.pvp.HitColorModule;
import net.bravovan.velo.client.modules.pvp.HitParticlesModule;
import net.bravovan.velo.client.modules.pvp.HitSoundsModule;
import net.bravovan.velo.client.modules.pvp.ItemPositionModule;
import net.bravovan.velo.client.modules.pvp.LowFireModule;
import net.bravovan.velo.client.modules.pvp.LowHealthWarningModule;
import net.bravovan.velo.client.modules.pvp.NoTotemPopModule;
import net.bravovan.velo.client.modules.pvp.OldAnimationsModule;
import net.bravovan.velo.client.modules.qol.AttackIndicatorModule;
import net.bravovan.velo.client.modules.qol.CenteredInventoryModule;
import net.bravovan.velo.client.modules.qol.ChatTweaksModule;
import net.bravovan.velo.client.modules.qol.CustomCrosshairModule;
import net.bravovan.velo.client.modules.qol.EmojiChatModule;
import net.bravovan.velo.client.modules.qol.FlySpeedModule;
import net.bravovan.velo.client.modules.qol.FreeLookModule;
import net.bravovan.velo.client.modules.qol.NickHiderModule;
import net.bravovan.velo.client.modules.qol.OwnNameTagModule;
import net.bravovan.velo.client.modules.qol.PhantomModule;
import net.bravovan.velo.client.modules.qol.ShulkerPreview;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.client.modules.qol.ToggleSprintModule;
import net.bravovan.velo.client.modules.qol.VeloLoadingScreenModule;
import net.bravovan.velo.client.modules.qol.ZoomModule;
import net.bravovan.velo.client.modules.rendering.ClearLiquidsModule;
import net.bravovan.velo.client.modules.rendering.ColorGradingModule;
import net.bravovan.velo.client.modules.rendering.ContainerAnimationsModule;
import net.bravovan.velo.client.modules.rendering.HideFoliageModule;
import net.bravovan.velo.client.modules.rendering.HoldUpItemsModule;
import net.bravovan.velo.client.modules.rendering.MotionBlurModule;
import net.bravovan.velo.client.modules.rendering.NoBreakParticlesModule;
import net.bravovan.velo.client.modules.rendering.ParticleSizeModule;
import net.bravovan.velo.client.modules.rendering.ScreenStretchModule;
import net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule;
import net.bravovan.velo.client.modules.rendering.VeloShadersModule;
import net.bravovan.velo.client.modules.performance.AlternateCurrentModule;
import net.bravovan.velo.client.modules.performance.C2meModule;
import net.bravovan.velo.client.modules.performance.FovModule;
import net.bravovan.velo.client.modules.performance.FullBrightModule;
import net.bravovan.velo.client.modules.performance.GpuMeshesModule;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.performance.RenderCullingModule;
import net.bravovan.velo.client.modules.performance.SeamlessReloadModule;
import net.bravovan.velo.client.modules.performance.TntOptimizerModule;
import net.bravovan.velo.client.modules.servertools.ChunkLoadProfilerModule;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.client.pvp.EnemyTracker;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.pvp.ServerHealth;
import net.bravovan.velo.client.pvp.TotemPopTracker;
import net.bravovan.velo.client.modules.redstone.FastGrowModule;
import net.bravovan.velo.client.modules.redstone.HopperSpeedModule;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.sound.VeloUiSounds;
import net.bravovan.velo.client.stats.PlayTimeDays;
import net.bravovan.velo.client.util.ClassWarmup;
import net.bravovan.velo.client.util.CloseRequest;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.util.MemoryTrim;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.client.util.ParkedGame;
import net.bravovan.velo.client.util.StuckButtons;
import net.bravovan.velo.client.util.TextureMemory;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.worldmap.WorldMapKeys;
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
        ModuleRegistry.register(new HudStyleModule());
        ModuleRegistry.register(new InventoryHudModule());
        ModuleRegistry.register(new AutoGgModule());
        ModuleRegistry.register(new DamageNumbersModule());
        ModuleRegistry.register(new EnemyEffectsModule());
        ModuleRegistry.register(new EnemyHungerModule());
        ModuleRegistry.register(new HealthIndicatorModule());
        ModuleRegistry.register(new HitColorModule());
        ModuleRegistry.register(new HitParticlesModule());
        ModuleRegistry.register(new HitSoundsModule());
        ModuleRegistry.register(new ItemPositionModule());
        ModuleRegistry.register(new LowFireModule());
        ModuleRegistry.register(new LowHealthWarningModule());
        ModuleRegistry.register(new NoTotemPopModule());
        ModuleRegistry.register(new OldAnimationsModule());
        ModuleRegistry.register(new AttackIndicatorModule());
        ModuleRegistry.register(new CenteredInventoryModule());
        ModuleRegistry.register(new ChatTweaksModule());
        ModuleRegistry.register(new CustomCrosshairModule());
        ModuleRegistry.register(new EmojiChatModule());
        ModuleRegistry.register(new FlySpeedModule());
        ModuleRegistry.register(new FreeLookModule());
        ModuleRegistry.register(new NickHiderModule());
        ModuleRegistry.register(new OwnNameTagModule());
        ModuleRegistry.register(new PhantomModule());
        ModuleRegistry.register(new ShulkerPreview());
        ModuleRegistry.register(new SmallCapsModule());
        ModuleRegistry.register(new ToggleSprintModule());
        ModuleRegistry.register(new VeloLoadingScreenModule());
        ModuleRegistry.register(new ZoomModule());
        ModuleRegistry.register(new ClearLiquidsModule());
        ModuleRegistry.register(new ColorGradingModule());
        ModuleRegistry.register(new ContainerAnimationsModule());
        ModuleRegistry.register(new HideFoliageModule());
        ModuleRegistry.register(new HoldUpItemsModule());
        ModuleRegistry.register(new MotionBlurModule());
        ModuleRegistry.register(new NoBreakParticlesModule());
        ModuleRegistry.register(new ParticleSizeModule());
        ModuleRegistry.register(new ScreenStretchModule());
        ModuleRegistry.register(new TimeWeatherFogModule());
        ModuleRegistry.register(new VeloShadersModule());
        ModuleRegistry.register(new AlternateCurrentModule());
        ModuleRegistry.register(new C2meModule());
        ModuleRegistry.register(new FovModule());
        ModuleRegistry.register(new FullBrightModule());
        ModuleRegistry.register(new GpuMeshesModule());
        ModuleRegistry.register(new PerformanceBoostModule());
        ModuleRegistry.register(new RenderCullingModule());
        ModuleRegistry.register(new SeamlessReloadModule());
        ModuleRegistry.register(new TntOptimizerModule());
        ModuleRegistry.register(new ChunkLoadProfilerModule());
        ModuleRegistry.register(new HopperSpeedModule());
        ModuleRegistry.register(new FastGrowModule());
    }

    /** The active profile's module states and settings. */
    private static void loadProfile() {
        // A restore from the cloud left for this start is written before anything reads the files.
        CloudSync.applyPendingAtStartup();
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
        // Toasts over the HUD and over any screen, where their buttons can be clicked.
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "notifications"),
                (context, tickCounter) -> NotificationOverlay.render(context, context.method_51421()));
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, delta) ->
                    NotificationOverlay.render(context, s.field_22789));
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) ->
                    !NotificationOverlay.mouseClicked(click.comp_4798(), click.comp_4799(), s.field_22789));
        });
        ParkedGame.init();
        TextureMemory.init();
        OwnPing.register();
        CloseRequest.register();
        MemoryTrim.register();
        StuckButtons.register();
        ClassWarmup.register();
        PlayTimeDays.register();
        VeloUiSounds.register();
        WorldMapKeys.register();
        CombatTracker.register();
        FightTracker.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The PvP trackers and module ticks nothing else drives.
            CombatTracker.tick();
            FightTracker.tick();
            EnemyTracker.tick();
            TotemPopTracker.tick();
            ServerHealth.tick();
            DamageNumbersModule.tickAll();
            HitColorModule.tickAll();
            OldAnimationsModule.tick();
            // The open-menu key opens the Velo menu.
            while (VeloKeybinds.OPEN_MOD_MENU.method_1436()) client.method_1507(ModMenuScreen.forView(false));
            // Profile saves are written every 5 seconds rather than on each change.
            if (++ticks % 100 == 0) VeloProfileManager.flushPending();
            CloudSync.tick();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            CloudSync.onStop();
            VeloProfileStore.saveActive();
            VeloProfileManager.flushPending();
            VeloServerClient.stop();
        });
    }
}
