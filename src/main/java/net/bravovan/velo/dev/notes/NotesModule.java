/*
 * Sets up the World Notes feature in its constructor: an open key bound to O by default, the world
 * renderer, start and end tick hooks, and a listener that passes social-server events to the note
 * store. Settings live in static fields behind static getters, so other note classes can read them
 * without an instance. The instance only answers whether the module is enabled. On each end tick
 * the key's queued presses are drained, and each press opens either the note under the crosshair
 * or the list, unless something prevents it.
 */
package net.bravovan.velo.dev.notes;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import org.lwjgl.glfw.GLFW;

/**
 * World Notes - sticky notes floating in the world that you can fill with
 * checklists, people, a whiteboard and pictures, and share with the friends and
 * the party you choose.
 */
@Environment(EnvType.CLIENT)
public final class NotesModule extends AbstractModule implements Configurable, ModuleShortcut {

    /**
     * Registered once when the class loads. The list screen's footer shows this key's bound name.
     */
    public static final class_304 OPEN_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.world_notes",
                    class_3675.class_307.field_1668, GLFW.GLFW_KEY_O,
                    VeloKeybinds.CATEGORY));

    /**
     * Style choices for new notes; defaultStyle() returns the chosen one lower-cased, for example
     * "paper".
     */
    private static final List<String> STYLE_NAMES = List.of("Paper", "Sticky", "Glass", "Sign", "Neon");

    /**
     * Set by the constructor; active() treats a missing instance as off.
     */
    private static NotesModule instance;

    /** Backing values for the config fields. */
    private static boolean showInWorld = true;
    private static boolean showOthers = true;
    private static boolean sharedOn = true;
    private static boolean mentionPings = true;
    private static boolean othersPictures = true;
    private static boolean farPins = false;
    /**
     * Draw distance in blocks; the slider keeps it a whole number between 8 and 128.
     */
    private static double distance = 48.0;
    /**
     * Note size multiplier, set by a slider from 0.5 to 2.0 and shown as a percentage.
     */
    private static double scale = 1.0;
    private static String defaultStyle = "Paper";
    private static int defaultColor = Note.COLORS[0];

    public NotesModule() {
        super("world-notes", "World Notes",
                "Notes floating in the world with checklists, a whiteboard and pictures - private or shared with friends and your party. O opens them.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;

        NotesRenderer.register();
        // NotePlacer ticks at the start of each client tick, before onTick at the end of that tick
        // checks NotePlacer.active().
        ClientTickEvents.START_CLIENT_TICK.register(client -> NotePlacer.tick());
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);

        // Pass social server events to the note store while the module is on.
        SocialClient.addEventListener((type, data) -> {
            // Events that arrive while the module is off are dropped, not queued.
            if (NotesModule.active()) {
                NoteStore.onEvent(type, data);
            }
        });
    }

    public static boolean active() {
        return instance != null && instance.isEnabled();
    }

    /** Whether notes show in the world at all. */
    public static boolean showInWorld() {
        // Only this getter and sharedOn() also require the module to be on; the other getters
        // return the raw setting.
        return active() && showInWorld;
    }

    public static boolean showOthers() {
        return showOthers;
    }

    public static boolean sharedOn() {
        return active() && sharedOn;
    }

    public static boolean mentionPings() {
        return mentionPings;
    }

    public static boolean othersPictures() {
        return othersPictures;
    }

    public static boolean farPins() {
        return farPins;
    }

    public static double distance() {
        return distance;
    }

    public static double scale() {
        return scale;
    }

    public static String defaultStyle() {
        return defaultStyle.toLowerCase(java.util.Locale.ROOT);
    }

    public static int defaultColor() {
        return defaultColor;
    }

    /** Flipped by the list screen's show/hide toggle, which writes the module's own setting. */
    public static void setShowInWorld(boolean value) {
        // Writes the same field as the config toggle, so both stay in step.
        showInWorld = value;
    }

    // --- ticking ------------------------------------------------------------

    private void onTick(class_310 client) {
        if (!isEnabled()) {
            // Presses are drained while off so they don't build up and fire once the module is
            // turned back on.
            while (OPEN_KEY.method_1436()) {
                // module off, swallow the press
            }
            return;
        }

        // The store ticks before key handling, so a press sees this tick's state.
        NoteStore.tick();

        while (OPEN_KEY.method_1436()) {
            // Each press is consumed either way; one made without a player or with a screen open
            // has no effect.
            if (client.field_1724 == null || ClientCompat.currentScreen() != null) {
                continue;
            }
            if (NotePlacer.active()) {
                // The key does nothing while a note is being placed.
                continue;
            }
            // A note under the crosshair opens directly; otherwise the list opens.
            Note aimed = NotesRenderer.aimed();
            if (aimed != null) {
                NotesScreens.open(aimed);
            } else {
                NotesScreens.list();
            }
        }
    }

    // --- the hub ------------------------------------------------------------

    @Override
    public String shortcutLabel() {
        return "Open World Notes";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // The hub's shortcut opens the list with the hub as the screen to return to.
        class_310.method_1551().method_1507(new NotesListScreen(parent));
    }

    @Override
    public List<ConfigField> configFields() {
        // Each field reads and writes the static settings above. The distance is rounded on write,
        // and the colour is forced fully opaque by OR-ing in 0xFF000000.
        return List.of(
                KeybindConfig.field("Notes Key", OPEN_KEY),
                new ConfigField.ToggleField("Show Notes In The World", () -> showInWorld, v -> showInWorld = v),
                new ConfigField.ToggleField("Show Notes From Friends & Party", () -> showOthers, v -> showOthers = v),
                new ConfigField.ToggleField("Shared Notes (sync with the Velo server)", () -> sharedOn, v -> sharedOn = v),
                new ConfigField.ToggleField("Mention Pings", () -> mentionPings, v -> mentionPings = v),
                new ConfigField.ToggleField("Show Pictures From Others", () -> othersPictures, v -> othersPictures = v),
                new ConfigField.ToggleField("Show Far Notes As Small Pins", () -> farPins, v -> farPins = v),
                new ConfigField.SliderField("Draw Distance", 8.0, 128.0,
                        () -> distance, v -> distance = Math.round(v), v -> Math.round(v) + " blocks"),
                new ConfigField.SliderField("Note Size", 0.5, 2.0,
                        () -> scale, v -> scale = v, v -> Math.round(v * 100) + "%"),
                new ConfigField.ChoiceField("Style For New Notes", STYLE_NAMES,
                        () -> defaultStyle, v -> defaultStyle = v),
                new ConfigField.ColorField("Colour For New Notes", () -> defaultColor,
                        v -> defaultColor = v | 0xFF000000, false));
    }
}
