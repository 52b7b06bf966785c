package net.bravovan.velo.client.browser;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.keybind.BindingAccess;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)

/**
 * The in-game web browser.
 *
 * <p><b>Keybinds.</b> {@link #OPEN_KEY} opens the full browser (U by default) and
 * {@link #HIDE_KEY} hides and shows the window without stopping it (unbound by default).
 * Both can also be rebound from this module's settings.
 */
public final class BrowserModule extends AbstractModule implements Configurable, ModuleShortcut
{
    /**
     * Registered once, when the class loads, with U as the default key.
     */
    public static final class_304 OPEN_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.browser", class_3675.class_307.field_1668, GLFW.GLFW_KEY_U, VeloKeybinds.CATEGORY));

    /**
     * A key code of -1 leaves this binding unbound until the player sets one.
     */
    public static final class_304 HIDE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.browser_hide", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /**
     * The order is load-bearing: index 0 maps to PIP, 1 to HIDDEN and 2 to CLOSE in the choice
     * field below, and any unknown value falls back to PIP.
     */
    private static final List<String> AWAY = List.of("Small Window", "Keep Playing Hidden", "Close It");

    private static BrowserModule instance;
    private static long saveAt;

    public BrowserModule()
    {
        super(
                "youtube",
                "Browser",
                "A real browser over the game: YouTube, TikTok, Twitch, Instagram, Spotify and any site. "
                        + "Keeps playing in a small window or hidden. Private - nothing is saved.",
                ModuleCategory.QOL,
                SafetyTag.ALWAYS_SAFE,
                true);
        // Static so renderHud can reach the module; the last one constructed wins.
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        // Stops CEF when the client shuts down, whether or not the module is enabled.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CefRuntime.shutdown());
    }

    private void onTick(class_310 client)
    {
        // Keep the CEF loop turning even while the page is hidden, so loading and
        // audio keep going.
        CefRuntime.pump();

        // The pump above runs first, so a page keeps loading and playing even while the module is
        // disabled.
        if (!isEnabled())
        {
            // While disabled the keys do nothing: drain the presses so they do not
            // replay as a burst the moment this is switched back on.
            while (OPEN_KEY.method_1436()) {}
            while (HIDE_KEY.method_1436()) {}
            return;
        }

        // Every press is consumed. If another screen is up, the press is dropped, not queued.
        while (OPEN_KEY.method_1436())
        {
            // Open it only when no other screen is up.
            if (ClientCompat.currentScreen() == null)
                client.method_1507(new BrowserScreen());
        }

        while (HIDE_KEY.method_1436())
        {
            if (ClientCompat.currentScreen() instanceof BrowserScreen)
            {
                // Set before the screen closes, so that closing it does not also close the page
                // under the Close It setting.
                BrowserWindow.hidden = true;
                client.method_1507(null);
            }
            else
            {
                // Hiding keeps the page playing; the key toggles it from anywhere.
                if (BrowserWindow.active()) BrowserWindow.hidden = !BrowserWindow.hidden;
            }
        }

        // A saveAt of 0 means no save is pending. It is cleared before saving, so a save that
        // throws is not retried on every tick.
        if (saveAt != 0 && System.currentTimeMillis() >= saveAt)
        {
            saveAt = 0;
            VeloProfileStore.saveActive();
        }
    }

    /** Persist a shortcut change, but not on every keystroke. */
    static void saveSoon()
    {
        // Each call pushes the deadline back, so a burst of edits saves once, 1500 ms after the
        // last edit.
        saveAt = System.currentTimeMillis() + 1500;
    }

    /** What the open key is called, for the start page and status messages. */
    static String keyName()
    {
        return OPEN_KEY.method_1415() ? "The Browser key" : BindingAccess.keyText(OPEN_KEY);
    }

    static void toast(String text)
    {
        // The toast stays up for 3500 ms.
        NotificationOverlay.show(new NotificationOverlay.Toast(
                null, null, "Velo Browser", text, 3500L, null, null, null));
    }

    /** The small window drawn over the HUD while the full browser is not open. */
    public static void renderHud(class_332 context, int screenWidth, int screenHeight)
    {
        // Draw the small window only while the feature is on and the full browser is
        // not open; otherwise just keep the CEF loop turning.
        BrowserModule m = instance;
        // When the small window is not drawn, the CEF loop still gets a turn from here.
        if (m != null && m.isEnabled() && !(ClientCompat.currentScreen() instanceof BrowserScreen))
            BrowserWindow.renderPip(context, screenWidth, screenHeight);
        else
            CefRuntime.pump();
    }

    @Override
    public void onDisable()
    {
        BrowserWindow.closePage();
    }

    @Override
    public String shortcutLabel()
    {
        return "Open Browser";
    }

    @Override
    public void openShortcut(class_437 parent)
    {
        class_310.method_1551().method_1507(new BrowserScreen());
    }

    // ----- persistence -----------------------------------------------------

    @Override
    public String extraState()
    {
        return BrowserWindow.save();
    }

    @Override
    public void restoreExtraState(String state)
    {
        // Only a JSON object that names "shortcuts" reaches load. Null or anything else leaves the
        // current state untouched.
        if (state == null || !state.startsWith("{")) return;
        // Only accept our own shape.
        if (!state.contains("\"shortcuts\"")) return;
        BrowserWindow.load(state);
    }

    // ----- configuration ---------------------------------------------------

    @Override
    public List<ConfigField> configFields()
    {
        return List.of(
                KeybindConfig.field("Open Browser", OPEN_KEY),
                KeybindConfig.field("Hide / Show (keeps playing)", HIDE_KEY),

                // What happens to the page when the browser screen is closed.
                new ConfigField.ChoiceField(
                        "When You Close the Window",
                        AWAY,
                        () -> BrowserWindow.away == BrowserWindow.Away.HIDDEN ? AWAY.get(1)
                                : BrowserWindow.away == BrowserWindow.Away.CLOSE ? AWAY.get(2) : AWAY.get(0),
                        value -> BrowserWindow.away = value.equals(AWAY.get(1)) ? BrowserWindow.Away.HIDDEN
                                : value.equals(AWAY.get(2)) ? BrowserWindow.Away.CLOSE : BrowserWindow.Away.PIP),

                // Takes effect on the next start.
                new ConfigField.ActionButtonField(
                        "Clear Browsing Data",
                        () -> {
                            // Nothing is cleared now; CEF drops its data at the next start.
                            CefRuntime.clearDataOnNextStart();
                            toast("Browsing data is cleared the next time the game starts.");
                        }),

                new ConfigField.SliderField(
                        "Small Window Opacity",
                        0.30,
                        1.00,
                        () -> BrowserWindow.pipOpacity,
                        value -> BrowserWindow.pipOpacity = (float) (Math.round(value * 100) / 100.0),
                        value -> Math.round(value * 100) + "%"),

                // What the start page looks like. "Picture" asks for a file on a
                // background thread.
                new ConfigField.ChoiceField(
                        "Start Page Background",
                        StartPage.BACKGROUNDS,
                        () -> BrowserWindow.background,
                        value -> {
                            // Picture is stored before a file is chosen, so it stays selected even
                            // if the dialog is cancelled.
                            BrowserWindow.background = value;
                            if (value.equals("Picture"))
                            {
                                // The native dialog blocks, so it runs off the game thread. A
                                // cancelled pick (null) or any exception leaves the old picture in
                                // place.
                                Thread picker = new Thread(() -> {
                                    try
                                    {
                                        Path picked = NativeFileDialog.pickFile(
                                                "Start page picture", "Pictures", "png", "jpg", "jpeg", "gif", "webp");
                                        if (picked != null) { BrowserWindow.picture = picked; saveSoon(); }
                                    }
                                    catch (Exception ignored) {}
                                }, "velo-browser-picture");
                                // A daemon thread, so an open dialog does not keep the JVM alive
                                // on exit.
                                picker.setDaemon(true);
                                picker.start();
                            }
                        }),

                new ConfigField.ActionButtonField(
                        "Open Browser",
                        () -> class_310.method_1551().method_1507(new BrowserScreen())),

                new ConfigField.ActionButtonField(
                        "Close the Page",
                        BrowserWindow::closePage));
    }
}
