/*
 * Starts the client once at game launch. It applies any pending cloud restore, builds and
 * registers the built-in modules, lets addons add theirs, applies the saved profile to all of
 * them, and then wires every game hook. The order matters because the profile can restore only
 * modules already in ModuleRegistry, and hooks look modules up by id while the game runs. Ongoing
 * work runs through the Fabric callbacks registered here: end-of-tick listeners drive trackers,
 * cosmetics and saving, HUD elements and render callbacks draw overlays, screen events add Velo
 * screens and toasts, and a stopping listener saves and disconnects.
 */
package net.bravovan.velo;

import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.client.cloud.CloudSync;
import net.bravovan.velo.client.report.ReportQuestions;
import net.bravovan.velo.client.tiers.TierRing;
import net.bravovan.velo.client.mods.ModMenuApiShim;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.client.lyrics.LyricsModule;
import net.bravovan.velo.client.lyrics.LyricsPulse;
import net.bravovan.velo.client.hosting.WorldHosting;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.report.SpikeRecorder;
import net.bravovan.velo.client.report.FreezeWatchdog;
import net.bravovan.velo.client.clips.AutoClips;
import net.bravovan.velo.client.serverpacks.GameSession;
import net.bravovan.velo.client.social.PartyVoice;
import net.bravovan.velo.client.social.PartyFollow;
import net.bravovan.velo.client.social.PartyCommand;
import net.bravovan.velo.client.social.VeloCommands;
import net.minecraft.class_2960;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.gui.ModMenuScreen;
import net.bravovan.velo.client.gui.servers.VeloServers;
import net.bravovan.velo.client.gui.packs.VeloPacksScreen;
import net.bravovan.velo.client.gui.title.LastServer;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.client.render.gizmo.GizmoDrawing;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.modules.hud.HudStyleModule;
import net.bravovan.velo.client.modules.hud.ServerOverlaysModule;
import net.bravovan.velo.client.modules.hud.PlayerLevelsModule;
import net.bravovan.velo.client.modules.hud.MediaPlayerModule;
import net.bravovan.velo.client.modules.performance.LowLatencyModule;
import net.bravovan.velo.client.modules.pvp.TierTaggerModule;
import net.bravovan.velo.client.modules.pvp.TotemPopsModule;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;
import net.bravovan.velo.client.modules.qol.ClipsModule;
import net.bravovan.velo.client.modules.qol.PartyPingModule;
import net.bravovan.velo.client.modules.servertools.GameModePresetsModule;
import net.bravovan.velo.client.modules.pvp.ReachDisplayModule;
import net.bravovan.velo.client.modules.rendering.AntiDeepslateModule;
import net.bravovan.velo.client.modules.rendering.SkyboxModule;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;
import net.bravovan.velo.client.modules.hud.ActionBarLogModule;
import net.bravovan.velo.client.modules.hud.ArmorBarModule;
import net.bravovan.velo.client.modules.hud.CustomImageModule;
import net.bravovan.velo.client.modules.hud.CustomLinesModule;
import net.bravovan.velo.client.modules.hud.HeartsModule;
import net.bravovan.velo.client.modules.hud.HungerModule;
import net.bravovan.velo.client.modules.hud.MiniPlayerModule;
import net.bravovan.velo.client.modules.hud.ModuleListModule;
import net.bravovan.velo.client.modules.hud.ScoreboardHudModule;
import net.bravovan.velo.client.modules.hud.ServerDisplayModule;
import net.bravovan.velo.client.modules.pvp.ArrowCounterModule;
import net.bravovan.velo.client.modules.pvp.ComboCounterModule;
import net.bravovan.velo.client.modules.pvp.CooldownsModule;
import net.bravovan.velo.client.modules.pvp.DirectionHudModule;
import net.bravovan.velo.client.modules.pvp.FightRecapModule;
import net.bravovan.velo.client.modules.pvp.HeightLimitModule;
import net.bravovan.velo.client.modules.pvp.PotCounterModule;
import net.bravovan.velo.client.modules.pvp.SpeedHudModule;
import net.bravovan.velo.client.modules.pvp.TargetHudModule;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;
import net.bravovan.velo.client.modules.performance.HudCacheTuner;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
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
import net.bravovan.velo.client.util.FontWarmup;
import net.bravovan.velo.client.util.HeapPressureGuard;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.util.MemoryTrim;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.client.util.ParkedGame;
import net.bravovan.velo.client.util.PerfTelemetry;
import net.bravovan.velo.client.util.StuckButtons;
import net.bravovan.velo.client.util.TextureMemory;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.GazeCapes;
import net.bravovan.velo.client.cosmetics.LockerFileSync;
import net.bravovan.velo.client.cosmetics.SnowGlobeCapes;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.render.AuraFeatureRenderer;
import net.bravovan.velo.client.cosmetics.render.CapeFeatureRenderer;
import net.bravovan.velo.client.cosmetics.render.EmoteFxRenderer;
import net.bravovan.velo.client.cosmetics.render.KillFxRenderer;
import net.bravovan.velo.client.cosmetics.render.WearFeatureRenderer;
import net.bravovan.velo.client.cosmetics.render.WingsFeatureRenderer;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.modules.cosmetics.AuraCosmeticsModule;
import net.bravovan.velo.client.modules.cosmetics.CapeCosmeticsModule;
import net.bravovan.velo.client.modules.cosmetics.EmotesModule;
import net.bravovan.velo.client.modules.cosmetics.KillEffectsModule;
import net.bravovan.velo.client.modules.cosmetics.WingsCosmeticsModule;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.devtools.CosmeticsBench;
import net.bravovan.velo.client.devtools.CrowdBench;
import net.bravovan.velo.client.devtools.DrawerBench;
import net.bravovan.velo.client.devtools.DrawerTour;
import net.bravovan.velo.client.devtools.FarmBench;
import net.bravovan.velo.client.devtools.FullBrightTest;
import net.bravovan.velo.client.devtools.ItemBench;
import net.bravovan.velo.client.devtools.MoveBench;
import net.bravovan.velo.client.devtools.ServerBench;
import net.bravovan.velo.client.devtools.SkyboxSmoke;
import net.bravovan.velo.client.devtools.SpawnBench;
import net.bravovan.velo.client.devtools.StartupTimer;
import net.bravovan.velo.client.devtools.TierTagTest;
import net.bravovan.velo.client.redstone.RedstoneMode;
import net.bravovan.velo.client.redstone.RmHud;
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
    /**
     * The logger named velo-client; the start line and addon failures are written through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("velo-client");
    /**
     * The one piece of state the class keeps: a count of end-of-client ticks since start, written
     * and read only inside the tick listener for the profile flush; after it wraps past the int
     * limit the remainder still reaches zero once every hundred steps.
     */
    private static int ticks;

    /**
     * Fabric calls this once for the client entrypoint; every step runs within this one call, in
     * the order shown.
     */
    @Override
    public void onInitializeClient() {
        // A restore from the cloud left for this start is written before anything reads the files.
        CloudSync.applyPendingAtStartup();
        // Registering before the profile loads is what lets loadProfile find each built-in module
        // by id.
        registerModules();
        // The addons register their modules first, so the profile restores theirs too.
        startAddons();
        loadProfile();
        // Hooks are wired last, so the first tick and the first frame already see modules set from
        // the profile.
        registerHooks();
        // The count includes addon modules and the Redstone Mode panels, since all of them are
        // registered by this point.
        LOGGER.info("Velo started with {} modules", ModuleRegistry.all().size());
    }

    /** The built-in modules; each module's constructor registers its own events. */
    private static void registerModules() {
        // Cosmetics: cloaks, wings, auras, emotes, kill effects.
        ModuleRegistry.register(new CapeCosmeticsModule());
        // Each call builds a new instance, so every module's constructor runs here, during client
        // initialisation.
        ModuleRegistry.register(new WingsCosmeticsModule());
        ModuleRegistry.register(new AuraCosmeticsModule());
        ModuleRegistry.register(new EmotesModule());
        ModuleRegistry.register(new KillEffectsModule());
        // From here the modules come from the hud package, followed by groups from pvp, qol,
        // rendering, performance, servertools and redstone; a new module goes in its package's
        // group.
        ModuleRegistry.register(new HudStyleModule());
        ModuleRegistry.register(new InventoryHudModule());
        ModuleRegistry.register(new ActionBarLogModule());
        ModuleRegistry.register(new ArmorBarModule());
        ModuleRegistry.register(new CustomImageModule());
        ModuleRegistry.register(new CustomLinesModule());
        ModuleRegistry.register(new HeartsModule());
        ModuleRegistry.register(new HungerModule());
        ModuleRegistry.register(new MiniPlayerModule());
        ModuleRegistry.register(new ModuleListModule());
        ModuleRegistry.register(new ScoreboardHudModule());
        ModuleRegistry.register(new ServerDisplayModule());
        ModuleRegistry.register(new ServerOverlaysModule());
        ModuleRegistry.register(new PlayerLevelsModule());
        ModuleRegistry.register(new MediaPlayerModule());
        // PvP modules; the static tick methods of DamageNumbers, HitColor and OldAnimations are
        // driven later by the shared tick listener, not by registration.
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
        ModuleRegistry.register(new ArrowCounterModule());
        ModuleRegistry.register(new ComboCounterModule());
        ModuleRegistry.register(new CooldownsModule());
        ModuleRegistry.register(new DirectionHudModule());
        ModuleRegistry.register(new FightRecapModule());
        ModuleRegistry.register(new HeightLimitModule());
        ModuleRegistry.register(new PotCounterModule());
        ModuleRegistry.register(new SpeedHudModule());
        ModuleRegistry.register(new TargetHudModule());
        ModuleRegistry.register(new TierTaggerModule());
        ModuleRegistry.register(new TotemPopsModule());
        ModuleRegistry.register(new ReachDisplayModule());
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
        ModuleRegistry.register(new AntiCoordsLeakModule());
        ModuleRegistry.register(new ClipsModule());
        ModuleRegistry.register(new PartyPingModule());
        // Rendering modules; SkyboxModule, ColorGradingModule and MotionBlurModule also draw their
        // after-level passes in the END_MAIN callback below.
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
        ModuleRegistry.register(new AntiDeepslateModule());
        ModuleRegistry.register(new SkyboxModule());
        // Performance modules, including AntiFarmLagModule, whose labels and ticks are also hooked
        // below.
        ModuleRegistry.register(new AlternateCurrentModule());
        ModuleRegistry.register(new C2meModule());
        ModuleRegistry.register(new CosmeticsQualityModule());
        ModuleRegistry.register(new FovModule());
        ModuleRegistry.register(new FullBrightModule());
        ModuleRegistry.register(new GpuMeshesModule());
        ModuleRegistry.register(new PerformanceBoostModule());
        ModuleRegistry.register(new RenderCullingModule());
        ModuleRegistry.register(new SeamlessReloadModule());
        ModuleRegistry.register(new TntOptimizerModule());
        ModuleRegistry.register(new AntiFarmLagModule());
        ModuleRegistry.register(new LowLatencyModule());
        ModuleRegistry.register(new ChunkLoadProfilerModule());
        ModuleRegistry.register(new GameModePresetsModule());
        ModuleRegistry.register(new HopperSpeedModule());
        ModuleRegistry.register(new FastGrowModule());
        // Redstone Mode's overlay panels are HUD modules too (placed in the HUD editor, stored with the mode's settings).
        RmHud.allPanels().forEach(ModuleRegistry::register);
        // LyricsModule is registered after the Redstone panels; its beat pulse runs through
        // LyricsPulse in the after-level callback.
        ModuleRegistry.register(new LyricsModule());
        // Id "youtube": BrowserModule, the newer claimant, holds it; YouTubeModule stays unregistered (see README).
        ModuleRegistry.register(new net.bravovan.velo.client.browser.BrowserModule());
    }

    /** The active profile's module states and settings. */
    private static void loadProfile() {
        // Key codes are GLFW codes here; ones saved by the newer game (SDL scancodes) are converted.
        ModuleStateStore.currentKeyFormat = "glfw";
        // A saved code whose format is "sdl" goes through Keys.toGlfw, and any other format,
        // "glfw" included, is returned as it was; both fields are set before loadByName so they
        // are in place for whatever it reads.
        ModuleStateStore.keyConverter = (format, code) -> "sdl".equals(format) ? Keys.toGlfw(code) : code;
        // A first start has no profile yet: the defaults become the active profile.
        VeloProfileManager.loadByName(VeloProfileManager.activeName())
                .ifPresentOrElse(VeloProfileStore::applyToLive, VeloProfileStore::saveActive);
        // A module on by default that the profile did not switch runs its onEnable here.
        ModuleRegistry.all().stream().filter(Module::isEnabled).forEach(m -> m.setEnabled(true));
    }

    /** Each addon from the velo-client:addon entrypoints; one that fails is logged and the rest still start. */
    private static void startAddons() {
        // The loop goes through the containers Fabric lists for VeloAddon.ENTRYPOINT, calling
        // onVeloInitialize on each one in turn.
        for (EntrypointContainer<VeloAddon> addon
                : FabricLoader.getInstance().getEntrypointContainers(VeloAddon.ENTRYPOINT, VeloAddon.class)) {
            // Catching Throwable rather than Exception means errors such as a missing class inside
            // one addon are logged and skipped as well.
            try {
                addon.getEntrypoint().onVeloInitialize();
            } catch (Throwable t) {
                // The throwable is passed after the one placeholder's argument, so SLF4J prints it
                // as a stack trace next to the addon's mod id.
                LOGGER.error("Addon {} failed to start", addon.getProvider().getMetadata().getId(), t);
            }
        }
    }

    /** Keys, commands, HUD drawing, screen hooks and the static ticks nothing else calls. */
    private static void registerHooks() {
        // The server client starts before the heartbeat extras and online listeners are added to
        // it below.
        VeloServerClient.start();
        // The cosmetics drawn on players, their ticks, and what the heartbeat tells others we wear.
        CapeFeatureRenderer.register();
        // Each renderer registers itself; they draw the cosmetics whose state the heartbeat sends.
        WingsFeatureRenderer.register();
        AuraFeatureRenderer.register();
        WearFeatureRenderer.register();
        EmoteFxRenderer.register();
        KillFxRenderer.register();
        // One end-of-tick listener ticks the three cape and locker helpers in this order.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            GazeCapes.tick();
            SnowGlobeCapes.tick();
            LockerFileSync.tick();
        });
        // Every heartbeat body gets these six fields; the online listener below reads the emote
        // field back from other users' entries.
        VeloServerClient.HEARTBEAT_EXTRAS.add(body -> {
            // The cloak is sent by its sourceItemId, so a local cloak without a store item sends
            // JSON null, the same as no cloak; Gson's addProperty stores a null string as
            // JsonNull.
            body.addProperty("capeId", CapeManager.equipped().map(CapeDefinition::sourceItemId).orElse(null));
            body.addProperty("wingsId", WingsManager.networkValue());
            body.addProperty("auraId", AuraManager.networkValue());
            body.addProperty("wear", WearManager.networkValue());
            body.addProperty("nameStyle", NameStyles.networkValue());
            body.addProperty("emote", Emotes.networkValue());
        });
        // Each online update becomes a fresh map from dashless uuid to emote, skipping entries
        // with no uuid or a missing or JSON-null emote; Emotes.onOnline gets the whole map each
        // time, and a repeated uuid keeps its last emote.
        VeloServerClient.ONLINE_LISTENERS.add(users -> {
            java.util.Map<String, String> playing = new java.util.HashMap<>();
            users.forEach(u -> {
                com.google.gson.JsonObject o = u.getAsJsonObject();
                if (o.has("uuid") && o.has("emote") && !o.get("emote").isJsonNull()) {
                    playing.put(o.get("uuid").getAsString().replace("-", ""), o.get("emote").getAsString());
                }
            });
            Emotes.onOnline(playing);
        });
        // HudManager registers its own HUD drawing.
        HudManager.register();
        // Toasts over the HUD and over any screen, where their buttons can be clicked.
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "notifications"),
                (context, tickCounter) -> NotificationOverlay.render(context, context.method_51421()));
        // Velo's server list, world list and dialog skin over the vanilla screens.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> VeloServers.afterInit(client, screen));
        // The last server joined, for the title screen's "Jump back in".
        LastServer.register();
        // Velo's resource pack screen in place of vanilla's, the moment vanilla's opens.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> VeloPacksScreen.maybeReplace(client, screen));
        // Each newly initialised screen gets its own render and click hooks, so toasts draw over
        // whatever screen is open.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The toast draws after the screen's own render, so it sits on top of it.
            ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, delta) ->
                    NotificationOverlay.render(context, s.field_22789));
            // Returning false cancels the click for the screen, so a click that
            // NotificationOverlay.mouseClicked reports as taken never reaches the controls
            // underneath.
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) ->
                    !NotificationOverlay.mouseClicked(click.comp_4798(), click.comp_4799(), s.field_22789));
        });
        // These helpers need no callback from this class; each one registers or initialises
        // itself.
        ParkedGame.init();
        TextureMemory.init();
        GizmoDrawing.init();
        OwnPing.register();
        CloseRequest.register();
        MemoryTrim.register();
        StuckButtons.register();
        ClassWarmup.register();
        PlayTimeDays.register();
        VeloUiSounds.register();
        FontWarmup.register();
        PerfTelemetry.register();
        WorldMapKeys.register();
        RedstoneMode.init();
        // Dev tools and benches: each starts only when its -D property is set.
        CosmeticsBench.register();
        CrowdBench.register();
        DrawerBench.register();
        DrawerTour.register();
        FarmBench.register();
        FullBrightTest.register();
        ItemBench.register();
        MoveBench.register();
        ServerBench.register();
        SkyboxSmoke.register();
        SpawnBench.register();
        TierTagTest.register();
        // StartupTimer gets its own end-of-tick listener, separate from the shared one below.
        ClientTickEvents.END_CLIENT_TICK.register(StartupTimer::tick);
        // The element is always registered but draws only while RedstoneMode.active() is true,
        // passing the HUD size and the tick counter's method_60637(false).
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "redstone_mode"), (context, tickCounter) -> {
            if (RedstoneMode.active()) RmHud.render(context, context.method_51421(), context.method_51443(), tickCounter.method_60637(false));
        });
        // Attack Indicator draws under the HUD's crosshair while it is on.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, class_2960.method_60655("velo-client", "attack_indicator"),
                (context, tickCounter) -> {
                    // A missing attack-indicator module reads as off, so nothing is drawn.
                    if (ModuleRegistry.get("attack-indicator").map(Module::isEnabled).orElse(false))
                        AttackIndicatorModule.renderUnderCrosshair(context, context.method_51421(), context.method_51443(), 9);
                });
        // After the level render: the sky's late pass, the post passes and the lyrics' beat pulse.
        WorldRenderEvents.END_MAIN.register(context -> {
            // These four run in this order after each main level render, so each later pass comes
            // after the earlier ones in the same frame.
            SkyboxModule.afterLevel();
            ColorGradingModule.applyIfActive();
            MotionBlurModule.applyIfActive();
            LyricsPulse.applyIfActive();
        });
        // Anti Farm Lag's item-count labels draw over the HUD.
        HudRenderCallback.EVENT.register((context, tickCounter) ->
                AntiFarmLagModule.renderItemLabels(context, context.method_51421(), context.method_51443()));
        // The browser overlay draws through the same callback as the farm labels and party pings,
        // after the labels and before the pings.
        HudRenderCallback.EVENT.register((context, tickCounter) ->
                net.bravovan.velo.client.browser.BrowserModule.renderHud(context, context.method_51421(), context.method_51443()));
        // Party pings' markers draw over the HUD.
        HudRenderCallback.EVENT.register((context, tickCounter) ->
                PartyPingModule.renderHud(context, context.method_51421(), context.method_51443()));
        // Both trackers register their own events before the shared listener below starts ticking
        // them.
        CombatTracker.register();
        FightTracker.register();
        // Runs once per client tick: trackers and module ticks come first, then the HUD cache
        // tuner, the menu key and the heap guard, and the profile flush and cloud sync come last.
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
            AntiFarmLagModule.tickAll();
            // HudCacheTuner and HeapPressureGuard are handed the client that Fabric passes to the
            // listener.
            HudCacheTuner.tick(client);
            // The open-menu key opens the Velo menu.
            while (VeloKeybinds.OPEN_MOD_MENU.method_1436()) client.method_1507(ModMenuScreen.forView(false));
            HeapPressureGuard.tick(client);
            // Profile saves are written every 5 seconds rather than on each change.
            if (++ticks % 100 == 0) VeloProfileManager.flushPending();
            // CloudSync ticks after the profile flush of the same tick, on the hundredth ticks
            // that have one.
            CloudSync.tick();
        });
        // Commands, party, world hosting, server packs, clips and the freeze watchdog (this is the render thread).
        ModMenuApiShim.install();
        // Commands are registered after the mod-menu shim; each of these sets up its own game
        // events.
        VeloCommands.register();
        PartyCommand.register();
        PartyFollow.register();
        PartyVoice.register();
        GameSession.register();
        AutoClips.register();
        FreezeWatchdog.register();
        // World hosting hears social events through SocialClient and hears disconnects through
        // Fabric's DISCONNECT, so leaving a world reaches it even without a social event.
        SocialClient.addEventListener(WorldHosting::onEvent);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> WorldHosting.onWorldLeft());
        // The spike recorder's readout is added as its own named HUD element, given the HUD width.
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "spike-recorder"),
                (context, tickCounter) -> SpikeRecorder.renderHud(context, context.method_51421()));
        // prepare runs before renderHud in every frame with the same size, so the ring is laid out
        // for the current window before it draws.
        HudElementRegistry.addLast(class_2960.method_60655("velo-client", "tier-ring"), (context, tickCounter) -> {
            TierRing.prepare(context.method_51421(), context.method_51443());
            TierRing.renderHud(context, context.method_51421(), context.method_51443());
        });
        // ReportQuestions starts only after the watchdog and the spike recorder are in place.
        ReportQuestions.start();
        // A second end-of-tick listener, registered after the first, so party, hosting and session
        // work runs after the trackers and the profile flush.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PartyFollow.tick();
            PartyVoice.tick();
            WorldHosting.tickPending();
            // GameSession is told each tick whether server-overlays is on; a missing module counts
            // as off.
            GameSession.get().tick(ModuleRegistry.get("server-overlays").map(Module::isEnabled).orElse(false));
        });
        // On stop, cloud sync is told first; saveActive then records the active profile and
        // flushPending writes it at once rather than waiting for the next hundredth tick; the
        // server client stops last.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            CloudSync.onStop();
            VeloProfileStore.saveActive();
            VeloProfileManager.flushPending();
            VeloServerClient.stop();
        });
    }
}
