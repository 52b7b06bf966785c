package net.bravovan.velo.client.sound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;
import net.bravovan.velo.client.emotes.EmoteSounds;

/**
 * The client's UI sounds: the menu music and every click/hover/toggle cue.
 *
 * <p>All cues respect the "Velo sounds" toggle; with it off, clicks and toggles
 * fall back to vanilla's button click and the other cues stay silent.
 */
@Environment(EnvType.CLIENT)
public final class VeloUiSounds {
    /** Palette level for the UI cues. */
    private static final float VOLUME = 0.18F;

    /**
     * Never reset, so the loaded cue fires once per JVM run.
     */
    private static boolean loadedPlayed;
    private static EmoteSounds.Handle music;
    /**
     * Wall-clock ms; 0 means no screen has asked for music.
     */
    private static long musicWantedUntil;
    private static boolean registered;
    /** Consecutive ticks the engine reported our instance as silent. */
    private static int silentTicks;

    // --- cue palette -----------------------------------------------------

    /** Last slider tick, so a drag doesn't machine-gun. */
    private static long lastSlider;
    /** Last soft hover, so skimming a list doesn't click constantly. */
    private static long lastHover;
    /** Last notify cue, for things that can fire while the player is idle. */
    private static long lastNotify;
    /** When the last cue (of any kind) actually played - for stacking decisions. */
    private static long lastPlayNanos;

    /** Whether a Velo sound played within the last {@code millis} - lets an
     *  underlying click stand down when a cue already answered it. */
    public static boolean playedWithin(long millis) {
        // millis is converted to ns, e.g. 50 ms is 50,000,000 ns; nanoTime makes this immune to
        // clock changes.
        return System.nanoTime() - lastPlayNanos < millis * 1_000_000L;
    }
    /** Are we on one of the pause menus right now. */
    private static boolean inPauseMenus;

    // --- the palette -----------------------------------------------------

    private VeloUiSounds() {}

    /** Whether the "Velo sounds" toggle is on. */
    private static boolean velo() {
        return UiPrefs.sounds();
    }

    public static void click(float pitch) {
        if (velo()) play("click", pitch); else vanillaClick(pitch);
    }

    public static void toggle(boolean on) {
        if (velo()) play(on ? "toggle_on" : "toggle_off", 1.0F);
        else vanillaClick(on ? 1.1F : 0.9F);
    }

    /** Fires as the handle moves - throttled to one tick per 45ms. */
    public static void slider() {
        long now = System.nanoTime();
        // The toggle is checked first, so while sounds are off lastSlider is not updated and the
        // first drag tick after turning them on plays.
        if (!velo() || now - lastSlider <= 45_000_000L) return;
        lastSlider = now;
        play("slider", 1.0F);
    }

    /** A tab/zone switch. */
    public static void tab() {
        if (velo()) play("tab", 1.0F);
    }

    public static void hover() {
        if (velo()) play("hover", 1.0F);
    }

    /** Throttled, because a list under the cursor would otherwise approach
     *  machine-gun. */
    public static void hoverSoft() {
        long now = System.nanoTime();
        // 70 ms gap, so at most about 14 soft hovers a second.
        if (!velo() || now - lastHover <= 70_000_000L) return;
        lastHover = now;
        play("hover", 1.0F);
    }

    /** Opening a new page over the one you were on - navigation, not a tab. */
    public static void page() {
        if (velo()) play("page", 1.0F);
    }

    /** Retreating: dismissing a menu, popping back a level. */
    public static void back() {
        if (velo()) play("back", 1.0F);
    }

    /** A committed action - launch, apply, grant, agree. */
    public static void confirm() {
        if (velo()) play("confirm", 1.0F);
    }

    /** Something went wrong. */
    public static void error() {
        if (velo()) play("error", 1.0F);
    }

    /** A passive alert arriving. Throttled to one per 400ms so a busy channel
     *  doesn't become an ambient ping. */
    public static void notifySoft() {
        long now = System.nanoTime();
        // 400 ms gap, so at most 2.5 notify cues a second.
        if (!velo() || now - lastNotify <= 400_000_000L) return;
        lastNotify = now;
        play("notify", 1.0F);
    }

    /** Picking something up to drag it. */
    public static void drag() {
        if (velo()) play("drag", 1.0F);
    }

    /** Letting it go. */
    public static void drop() {
        if (velo()) play("drop", 1.0F);
    }

    /** A menu opening / closing. */
    public static void menuOpen() { if (velo()) play("menu_open", 1.0F); }
    public static void menuClose() { if (velo()) play("menu_close", 1.0F); }

    /** An overlay opening over what's on screen. */
    public static void expand() { if (velo()) play("expand", 1.0F); }

    /** An overlay folding back. */
    public static void collapse() { if (velo()) play("collapse", 1.0F); }

    /** Stepping forward / back a guided onboarding slide. */
    public static void guideNext() { if (velo()) play("guide_next", 1.0F); }
    public static void guideBack() { if (velo()) play("guide_back", 1.0F); }

    /** A guide finished. Its own cue so a completion isn't just another page hop. */
    public static void guideDone() { if (velo()) play("guide_done", 1.0F); }

    public static void welcome() { if (velo()) play("welcome", 1.0F); }

    /** The game finished loading. Plays at most once per session; the toggle
     *  still governs it. */
    public static void gameLoaded() {
        if (loadedPlayed) return;
        loadedPlayed = true;
        if (velo()) play("game_loaded", 1.0F);
    }

    // --- music -----------------------------------------------------------

    /** A screen wants the theme to keep playing for at least {@code millis} more,
     *  so the music bridges gaps between screens. */
    public static void wantMusic(long millis) {
        // max keeps the longest request, so a shorter later request never cuts an earlier one
        // short.
        musicWantedUntil = Math.max(musicWantedUntil, System.currentTimeMillis() + millis);
    }

    /** Hooks the music tick and the pause-menu cues; later calls do nothing. */
    public static void register() {
        // Stops a second registration from adding duplicate tick and screen listeners, which would
        // double cues.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickMusic());
        hookPauseMenu();
    }

    /** Plays the title music while a menu wants it and fades it out otherwise. */
    private static void tickMusic() {
        class_310 client = class_310.method_1551();
        // The toggle gates everything: turning it off fades the music out on the next tick.
        boolean wanted = UiPrefs.titleMusic()
                && (System.currentTimeMillis() < musicWantedUntil || inMenus(client));
        if (wanted) {
            // Count ticks where a live handle isn't actually playing in the engine.
            // Several in a row (not one, so a momentary stop isn't mistaken for
            // death) means recreate.
            if (music != null && !music.done() && !engineHas(client, music)) {
                silentTicks++;
            } else {
                silentTicks = 0;
            }
            // More than 30 silent ticks, about 1.5 s at 20 ticks a second, recreates the handle.
            if (music == null || music.done() || silentTicks > 30) {
                silentTicks = 0;
                music = EmoteSounds.menuMusic("velo-client:music.title_ambient", 0.35F);
            }
            // Silence the vanilla music so it can't bleed under it.
            client.method_1538().method_4859();
        } else if (music != null) {
            // No longer wanted: fade out rather than cutting.
            music.fadeOut();
            music = null;
        }
    }

    // --- pause-menu cues ---------------------------------------------------

    /** Plays the open/close cues for the pause menu: open when a pause screen is
     *  built while in a world, close once the screen is removed and no other
     *  screen replaced it. */
    private static void hookPauseMenu() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Leaving the world clears the flag, so a stale flag cannot swallow the next open.
            if (!inWorld()) inPauseMenus = false;
            boolean opening = isPauseScreen(screen) && !inPauseMenus && inWorld();
            if (opening) {
                inPauseMenus = true;
                if (velo()) play("pause_open", 1.0F);
            }
            // A screen leaving only counts as the close when nothing is left open,
            // so moving between sub-screens of the pause menu stays quiet.
            if (inPauseMenus) {
                // Deferred with execute so the check runs after any replacement screen is set;
                // otherwise moving to a sub-screen would read as a close.
                ScreenEvents.remove(screen).register(s -> class_310.method_1551().execute(() -> {
                    if (inPauseMenus && currentScreen() == null) {
                        inPauseMenus = false;
                        if (velo() && inWorld()) play("pause_close", 1.0F);
                    }
                }));
            }
        });
    }

    private static boolean isPauseScreen(Object screen) {
        // Matched by simple name because the runtime class name depends on the mapping set.
        String name = screen == null ? "" : screen.getClass().getSimpleName();
        // GameMenuScreen (Yarn) / PauseScreen (Mojang) / class_433 (intermediary).
        return name.equals("GameMenuScreen") || name.equals("PauseScreen")
                || name.equals("class_433");
    }

    private static Object currentScreen() {
        class_310 client = class_310.method_1551();
        return client.field_1755;
    }

    private static boolean inWorld() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null;
    }

    /** Is this exact instance in the engine's list - ignoring whatever else is
     *  playing. Handles that aren't a sound instance are trusted. */
    private static boolean engineHas(class_310 client, EmoteSounds.Handle handle) {
        // Only sound instances can be looked up; other handles count as playing so they are never
        // recycled.
        if (handle instanceof class_1113 instance) {
            return client.method_1483().method_4877(instance);
        }
        return true;
    }

    /** True while a menu screen is open outside a world. */
    private static boolean inMenus(class_310 client) {
        class_437 screen = client.field_1755;
        boolean inWorld = client.field_1687 != null;
        // At boot there's no screen yet - "no screen" isn't "title menu".
        if (inWorld || screen == null) return false;
        // Loading/progress screens between menus and worlds don't count as menus.
        String name = screen.getClass().getSimpleName();
        // Substring tests, so any screen class whose name contains one of these words is excluded,
        // including menus that happen to match.
        return !(name.contains("Loading") || name.contains("Progress") || name.contains("Connect")
                || name.contains("Generating") || name.contains("Download") || name.contains("Message")
                || name.contains("Reconfig"));
    }

    private static void play(String name, float pitch) {
        lastPlayNanos = System.nanoTime();
        // Menu, pause and overlay cues play at 1.8x the palette level.
        float volume = name.startsWith("menu_") || name.startsWith("pause_") || name.equals("expand") || name.equals("collapse")
                ? Math.min(1.0F, 0.324F) : VOLUME;
        // Stamped before playing, so a cue that throws still counts for playedWithin.
        try {
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4757(
                            class_3414.method_47908(class_2960.method_60655("velo-client", "ui." + name)),
                            pitch, volume));
        } catch (RuntimeException ignored) {
            // UI sounds are decoration; never break a click over one.
        }
    }

    private static void vanillaClick(float pitch) {
        // Uses the fixed default UI click volume; VOLUME does not apply here.
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_47978((class_6880) class_3417.field_15015, pitch));
    }
}
