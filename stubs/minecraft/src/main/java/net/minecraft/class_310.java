// Stand-in for the host game's net.minecraft.class_310 (the game client): stored state the launcher and tests set
// (world, player, open screen, window, server target); no game logic.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static class_310 instance;

    /** player / world / currentScreen / textRenderer / options */
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    /** mouse */
    public final class_312 field_1729 = new class_312(this);
    private final class_1041 window = new class_1041();
    private class_634 networkHandler;
    private class_642 currentServerEntry;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public class_310() { instance = this; }

    /** getInstance() */
    public static class_310 method_1551() { return instance; }

    /** session: the signed-in account, from the launch's -Dvelo.username / velo.uuid / velo.accessToken (or a test sets it). */
    public class_320 field_1726 = new class_320(System.getProperty("velo.username", "Player"),
            System.getProperty("velo.uuid") != null ? java.util.UUID.fromString(System.getProperty("velo.uuid"))
                    : java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + System.getProperty("velo.username", "Player"))
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8)),
            System.getProperty("velo.accessToken", ""));

    /** getSession() */
    public class_320 method_1548() { return field_1726; }

    /** Set by scheduleStop(): the launcher ends the game. */
    public volatile boolean stopRequested;

    /** Whether the window has focus (the launcher or a test sets it). */
    public boolean focused = true;

    /** isWindowFocused() */
    public boolean method_1569() { return focused; }

    /** scheduleStop() */
    public void method_1592() { stopRequested = true; }

    /** getWindow() */
    public class_1041 method_22683() { return window; }

    /** getNetworkHandler(): null when not in a world. */
    public class_634 method_1562() { return networkHandler; }

    /** getCurrentServerEntry(): null in singleplayer or when not connected. */
    public class_642 method_1558() { return currentServerEntry; }

    /** The launcher's join/leave: the network handler and the multiplayer target. */
    public void setConnection(class_634 handler, class_642 server) {
        this.networkHandler = handler;
        this.currentServerEntry = server;
    }

    /**
     * setScreen(screen): the old screen is told it was removed; the new one gets the window's scaled size in init,
     * with Fabric's screen events around it.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) {
            old.method_25432();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        // A null screen stays null here; the game opens the title screen instead when no world is
        // loaded.
        field_1755 = screen;
        if (screen != null) {
            int w = window.method_4486(), h = window.method_4502();
            ScreenEvents.BEFORE_INIT.invoker().beforeInit(this, screen, w, h);
            screen.method_25423(w, h);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, w, h);
        }
    }

    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** worldRenderer */
    public final class_761 field_1769 = new class_761();
    /** The block render manager (stand-in: records what it renders). */
    public final class_776 blockRenderManager = new class_776();

    /** getBlockRenderManager() */
    public class_776 method_1541() { return blockRenderManager; }
    /** The open singleplayer world's server, the loading overlay: set by the launcher or a test. */
    public class_1132 integratedServer;
    public class_4071 overlay;

    /** getServer(): the integrated server, null when not in singleplayer. */
    public class_1132 method_1576() { return integratedServer; }

    /** isInSingleplayer() */
    public boolean method_1542() { return integratedServer != null; }

    /** getOverlay() */
    /** setOverlay(overlay) */
    public void method_18502(class_4071 overlay) { this.overlay = overlay; }

    /** The entity the camera follows (the player once in a world): stored. */
    public class_1297 cameraEntity;

    /** getCameraEntity() */
    public class_1297 method_1560() { return cameraEntity; }

    /** isHudEnabled(): the HUD is not hidden (F1). */
    public static boolean method_1498() { return instance == null || !instance.field_1690.field_1842; }

    public class_4071 method_18506() { return overlay; }

    private final Thread gameThread = Thread.currentThread();

    /** isOnThread(): on the game thread (the one that made the client). */
    public boolean method_18854() { return Thread.currentThread() == gameThread; }

    /** execute(task): run on the next pass of the game loop (the launcher's tick). */
    public void execute(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /** The launcher's game loop runs the queued tasks. */
    public void runTasks() {
        for (Runnable r; ; ) {
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return;
            r.run();
        }
    }

    private final class_1060 textureManager = new class_1060();

    /** getTextureManager() */
    public class_1060 method_1531() { return textureManager; }

    /** The frame rate shown in F3: stored, set by the launcher or a test. */
    public int currentFps;
    /** getCurrentFps() */
    public int method_47599() { return currentFps; }
    /** targetedEntity: what the crosshair is on (stored). */
    public class_1297 field_1692;

    private final class_1144 soundManager = new class_1144();
    /** getSoundManager() */
    public class_1144 method_1483() { return soundManager; }
    /** The render tick counter (frame progress): stored, set by the launcher or a test. */
    public class_9779 renderTickCounter = new class_9779(1.0F);
    /** getRenderTickCounter() */
    public class_9779 method_61966() { return renderTickCounter; }

    /** What the game's mouse input reached (counted; the stand-in attacks, uses, picks and breaks nothing). */
    public int attacks, uses, picks;

    /** doAttack(): counted; false, as no block breaking starts on the stand-in. */
    public boolean method_1536() { attacks++; return false; }
    /** doItemUse() */
    public void method_1583() { uses++; }
    /** handleBlockBreaking(breaking) */
    public void method_1590(boolean breaking) { }
    /** doItemPick() */
    public void method_1511() { picks++; }

    /** interactionManager: set while in a world (the launcher or a test sets it). */
    public class_636 field_1761;

    /** integratedServerConnection: the pending connection a login listener takes over (set by the code that connects). */
    public class_2535 field_1746;

    private final class_276 framebuffer = new class_276();
    /** getFramebuffer() */
    public class_276 method_1522() { return framebuffer; }
    private final class_10156 shaderLoader = new class_10156();
    /** getShaderLoader() */
    public class_10156 method_62887() { return shaderLoader; }

    private final class_3300 resourceManager = new class_3300();

    private final class_1142 musicTracker = new class_1142();

    /** How many times reloadResources() was asked for. */
    public int resourceReloads;

    /** getResourceManager() */
    public class_3300 method_1478() { return resourceManager; }

    /** reloadResources() */
    public java.util.concurrent.CompletableFuture<Void> method_1521() {
        // Nothing reloads and the future is already done; the game's reload runs in the background
        // and completes later.
        resourceReloads++;
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /** getMusicTracker() */
    public class_1142 method_1538() { return musicTracker; }

    /** runDirectory, the keyboard (clipboard), the crosshair target, the in-game HUD: stored. */
    public java.io.File field_1697 = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toFile();
    public final class_309 field_1774 = new class_309();
    /** The resource packs, their folder and the entity models: stored, set up by the launcher or a test. */
    public java.nio.file.Path resourcePackDir = field_1697.toPath().resolve("resourcepacks");
    public final class_3283 resourcePackManager = new class_3283(resourcePackDir);
    public final class_5599 entityModels = new class_5599();

    /** getResourcePackManager() / getResourcePackDir() / getLoadedEntityModels() */
    public class_3283 method_1520() { return resourcePackManager; }
    public java.nio.file.Path method_1479() { return resourcePackDir; }
    public class_5599 method_31974() { return entityModels; }
    public class_239 field_1765;

    /** getGameProfile(): the session's profile. */
    public com.mojang.authlib.GameProfile method_53462() { return new com.mojang.authlib.GameProfile(field_1726.method_44717(), field_1726.method_1676()); }

    /** getToastManager() */
    public class_374 method_1566() { return toastManager; }
    public final class_374 toastManager = new class_374();

    /** isInSingleplayer() */
    public boolean method_1496() { return integratedServer != null; }

    /** getNetworkProxy() */
    public java.net.Proxy method_1487() { return java.net.Proxy.NO_PROXY; }

    /** The user API service, profile keys, abuse report context, user properties and game profile futures, the services and the HUD: stored (the account switch replaces them by reflection). */
    public com.mojang.authlib.minecraft.UserApiService field_26902;
    public class_7853 field_39068;
    public class_7574 field_39492;
    public java.util.concurrent.CompletableFuture<com.mojang.authlib.minecraft.UserApiService.UserProperties> field_47680;
    public java.util.concurrent.CompletableFuture<?> field_45899;
    public class_7497 apiServices = new class_7497(new com.mojang.authlib.minecraft.MinecraftSessionService());
    public final class_329 field_1705 = new class_329();

    /** getApiServices() */
    public class_7497 method_73361() { return apiServices; }

    /** disconnect(screen, transferring): leaves the world (Fabric's DISCONNECT fires) and shows the screen. */
    public void method_76795(class_437 screen, boolean transferring) {
        if (networkHandler != null) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        }
        setConnection(null, null);
        field_1687 = null;
        field_1724 = null;
        cameraEntity = null;
        method_1507(screen);
    }
}
