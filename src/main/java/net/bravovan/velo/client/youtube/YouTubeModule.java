/*
 * Registers three key bindings at class load and checks them on every end-of-tick event: two step
 * the overlay through Shorts, and the open key shows the video screen when no screen is open.
 * While the module is off, the same loops run without acting on any key. The static instance lets
 * renderHud reach the pip flag, and the static saveAt timestamp, set by saveSoon and checked each
 * tick, saves the active profile once after a burst of changes. The window layout goes through
 * extraState and restoreExtraState to YouTubeOverlay. configFields mostly reads and writes
 * YouTubeOverlay's static fields.
 */
package net.bravovan.velo.client.youtube;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import org.lwjgl.glfw.GLFW;

/**
 * Video player module: opens a video window over the game and, with picture-in-picture, keeps the
 * video showing after the screen is closed. The window layout is kept as the module's extra state.
 */
@Environment(EnvType.CLIENT)
public final class YouTubeModule extends AbstractModule implements Configurable, ModuleShortcut {

    /**
     * All three bindings are registered when the class loads, so they exist even while the module
     * is disabled.
     */
    public static final class_304 OPEN_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.youtube", class_3675.class_307.field_1668, GLFW.GLFW_KEY_U, VeloKeybinds.CATEGORY));
    public static final class_304 NEXT_SHORT = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.next_short", class_3675.class_307.field_1668, GLFW.GLFW_KEY_DOWN, VeloKeybinds.CATEGORY));
    public static final class_304 PREVIOUS_SHORT = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.previous_short", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UP, VeloKeybinds.CATEGORY));

    private static final java.util.List<String> QUALITY = java.util.List.of("360p", "480p", "720p", "1080p");

    /**
     * Set by the constructor and read by the static renderHud. It stays null until a module is
     * built, and renderHud returns early in that case.
     */
    private static YouTubeModule instance;

    public YouTubeModule() {
        super("youtube", "Video Player",
                "Watch YouTube, Shorts, Twitch, any video link or your own video files in a window over the game - movable, resizable, "
                        + "fullscreen, picture-in-picture.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
        // The listener runs every tick whether or not the module is enabled; onTick itself checks
        // the enabled state.
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 client) {
        // Each loop repeats until method_1436 returns false, then the method returns, so no key
        // triggers an action while the module is off.
        if (!isEnabled()) {
            while (OPEN_KEY.method_1436()) { }
            while (NEXT_SHORT.method_1436()) { }
            while (PREVIOUS_SHORT.method_1436()) { }
            return;
        }
        // Presses are handled in a loop, so several presses in one tick step several Shorts, in
        // the order next then previous.
        while (NEXT_SHORT.method_1436()) {
            YouTubeOverlay.flick(1);
        }
        while (PREVIOUS_SHORT.method_1436()) {
            YouTubeOverlay.flick(-1);
        }
        while (OPEN_KEY.method_1436()) {
            // A press while any other screen is open does nothing here.
            if (ClientCompat.currentScreen() == null) {
                client.method_1507(new YouTubeScreen());
            }
        }
        // Zero means no save is pending. It is reset before saving, so one burst of changes leads
        // to a single save.
        if (saveAt != 0 && System.currentTimeMillis() >= saveAt) {
            saveAt = 0;
            VeloProfileStore.saveActive();
        }
    }

    // Debounced profile save: the active profile is saved shortly after the last change.
    private static long saveAt;

    /**
     * Each call pushes the deadline back, so with calls at t and t+1000 the save runs at the first
     * tick at or after t+2500.
     */
    static void saveSoon() {
        saveAt = System.currentTimeMillis() + 1500;
    }

    /** Picture-in-picture: the still-playing video keeps showing after the screen closes. */
    private boolean pip = true;

    /**
     * Draws the overlay only with a module instance, the module enabled, pip on and a video
     * active. It passes -1, -1 and false where YouTubeScreen passes the mouse position and true.
     */
    public static void renderHud(class_332 context, int screenWidth, int screenHeight) {
        var m = instance;
        if (m == null || !m.isEnabled() || !m.pip || !YouTubeOverlay.active()) {
            return;
        }
        // The YouTube screen draws the overlay itself.
        if (ClientCompat.currentScreen() instanceof YouTubeScreen) {
            return;
        }
        YouTubeOverlay.render(context, screenWidth, screenHeight, -1, -1, false);
    }

    @Override
    public void onDisable() {
        YouTubeOverlay.stop();
    }

    // ---- shortcut ----

    @Override
    public String shortcutLabel() {
        return "Open YouTube";
    }

    @Override
    public void openShortcut(class_437 parent) {
        class_310.method_1551().method_1507(new YouTubeScreen());
    }

    // ---- saved state ----

    @Override
    public String extraState() {
        return YouTubeOverlay.save();
    }

    @Override
    public void restoreExtraState(String data) {
        YouTubeOverlay.load(data);
    }

    // ---- settings ----

    @Override
    public java.util.List<ConfigField> configFields() {
        // Quality is stored as a number: choosing "720p" drops the "p" and parses 720, and the
        // getter shows 720 + "p". For the opacity slider (0.3 to 1.0), 0.456 rounds to 0.46 and
        // shows as "46%".
        return java.util.List.of(
                KeybindConfig.field("Open Window (search, move, resize)", OPEN_KEY),
                KeybindConfig.field("Next Short", NEXT_SHORT),
                KeybindConfig.field("Previous Short", PREVIOUS_SHORT),
                new ConfigField.ChoiceField("Quality", QUALITY,
                        () -> YouTubeOverlay.quality + "p",
                        v -> YouTubeOverlay.quality = Integer.parseInt(v.replace("p", ""))),
                new ConfigField.ToggleField("Keep Playing When Closed (Picture-in-Picture)",
                        () -> pip, v -> {
                            pip = v;
                            // Turning picture-in-picture off stops playback unless the video
                            // window is open. With the video window still open, the video keeps playing
                            // until the window closes.
                            if (!v && !(ClientCompat.currentScreen() instanceof YouTubeScreen)) {
                                YouTubeOverlay.stop();
                            }
                        }),
                new ConfigField.SliderField("Picture-in-Picture Opacity", 0.3, 1.0,
                        () -> YouTubeOverlay.pipOpacity,
                        v -> YouTubeOverlay.pipOpacity = (float) (Math.round(v * 100) / 100.0),
                        v -> Math.round(v * 100) + "%"),
                new ConfigField.ActionButtonField("Open YouTube", () ->
                        class_310.method_1551().method_1507(new YouTubeScreen()))
        );
    }
}
