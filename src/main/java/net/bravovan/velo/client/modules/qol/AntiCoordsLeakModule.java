/*
 * Each client tick, update() works out whether coordinates should be hidden from the enabled flag,
 * the chosen mode and, in Automatic, ScreenShareDetector. It pushes the related settings into
 * static state held by CoordScrambler, MinimapPrivacy, DropScrambler, AntiDeepslateModule and the
 * water tint. Other code reads the result through the static hiding() getter. Forced Anti
 * Deepslate, uniform water and the toast change only when that flag flips, while the config
 * setters push their own change at once. onDisable stops detection and undoes any active hiding.
 */
package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.rendering.AntiDeepslateModule;
import net.bravovan.velo.client.privacy.CoordScrambler;
import net.bravovan.velo.client.privacy.DropScrambler;
import net.bravovan.velo.client.privacy.MinimapPrivacy;
import net.bravovan.velo.client.privacy.ScreenShareDetector;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Hides every coordinate on screen while the player shares or records their screen - and, through
 * {@link DropScrambler}, items dropped while doing it fly in random directions.
 */
@Environment(EnvType.CLIENT)
public final class AntiCoordsLeakModule extends AbstractModule implements Configurable {
    public static final String OFF = "Off";
    public static final String AUTO = "Automatic";
    public static final String ON = "On";
    /**
     * Mode strings are compared with equals against these constants, so the choice values must
     * match them exactly.
     */
    private static final List<String> MODES = List.of(AUTO, ON, OFF);

    public static final String SCRAMBLED = "Scrambled";
    public static final String FAKE = "Fake coordinates";

    /** Water color used when the uniform-water safety setting is on. */
    public static final int WATER_COLOR = 0x3F76E4;

    private static final List<String> MINIMAP_STYLES = List.of("Blurred", "Fake", "Hidden", "Normal");

    /**
     * Static so other code can read it without the module instance, and volatile so a write on the
     * tick thread is seen by readers on other threads.
     */
    private static volatile boolean hiding;
    private String mode = AUTO;
    private boolean antiDeepslate = true;
    private boolean notify = true;
    private String style = SCRAMBLED;
    private boolean scrambleDrops = true;
    private boolean sameWater = true;
    private String minimap = "Blurred";

    /** Whether water uses the same color in every biome. */
    private static volatile boolean uniformWater;

    public static boolean uniformWater() {
        return uniformWater;
    }

    /**
     * Rendering is reloaded only on a real change, so repeated calls with the same value from
     * update() or the setters cost nothing.
     */
    private static void setUniformWater(boolean on) {
        if (uniformWater != on) {
            uniformWater = on;
            // Reload rendering so the new water tint shows.
            PerformanceBoostModule.reloadRendering();
        }
    }

    public AntiCoordsLeakModule() {
        super("anti-coords-leak", "Anti Coords Leak",
                "Hides every coordinate on screen (chat, F3, HUD, waypoints, Litematica, any mod) while you share your screen or record (Discord, OBS, browsers, any app) - automatically, or always on.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        // The handler runs on every tick even while the module is disabled, which is why update()
        // checks isEnabled() itself.
        ClientTickEvents.END_CLIENT_TICK.register(client -> update());
    }

    /** Whether coordinates should currently be hidden. */
    public static boolean hiding() {
        return hiding;
    }

    private void update() {
        // Synced every tick, not only from the config setters, so values set without going through
        // a setter still reach the scramblers.
        CoordScrambler.fake = FAKE.equals(style);
        MinimapPrivacy.style = minimap;

        boolean on = isEnabled() && !mode.equals(OFF);
        // Detection runs only in Automatic; in On, in Off, or while the module is disabled, the
        // detector is told to stop watching.
        ScreenShareDetector.watch(on && mode.equals(AUTO));
        // In On this is true whatever the detector says; in Automatic it is true only while
        // sharing() reports true.
        boolean now = on && (mode.equals(ON) || ScreenShareDetector.sharing());
        // Drop scrambling runs every tick while hiding, not only when the state flips.
        DropScrambler.tick(now && scrambleDrops);
        // The steps below run only on a transition, for example false to true when sharing starts,
        // and not on every tick.
        if (now == hiding) return;
        hiding = now;
        AntiDeepslateModule.setForced(now && antiDeepslate);
        setUniformWater(now && sameWater);
        // The toast appears only in Automatic, so turning on the On mode hides coordinates without
        // a notification.
        if (notify && mode.equals(AUTO)) {
            NotificationOverlay.show(new NotificationOverlay.Toast(null,null,
                    now ? "Screen share detected" : "Screen share ended",
                    now ? "Coordinates are hidden" + (antiDeepslate ? ", Anti Deepslate is on" : "")
                            : "Coordinates are visible again",
                    3000L, null, null, null));
        }
    }

    @Override
    public void onDisable() {
        ScreenShareDetector.watch(false);
        // Mirrors the flip branch of update(), but without a toast; with hiding already false
        // there is nothing to undo.
        if (hiding) {
            hiding = false;
            AntiDeepslateModule.setForced(false);
            setUniformWater(false);
        }
    }

    @Override
    public List<ConfigField> configFields() {
        // The setters apply changes at once; Anti Deepslate and water use hiding && v, so toggling
        // them while not hiding forces nothing.
        return List.of(
                new ConfigField.ChoiceField("Hide Coordinates", MODES, () -> mode, v -> mode = v),
                new ConfigField.HeaderField(status()),
                new ConfigField.ChoiceField("Show Them As", List.of(SCRAMBLED, FAKE),
                        () -> style, v -> { style = v; CoordScrambler.fake = FAKE.equals(v); }),
                new ConfigField.ToggleField("Also Turn On Anti Deepslate", () -> antiDeepslate,
                        v -> { antiDeepslate = v; AntiDeepslateModule.setForced(hiding && v); }),
                new ConfigField.ToggleField("Dropped Items Fly In Random Directions", () -> scrambleDrops,
                        v -> scrambleDrops = v),
                new ConfigField.ToggleField("Same Water Color In Every Biome", () -> sameWater,
                        v -> { sameWater = v; setUniformWater(hiding && v); }),
                new ConfigField.ChoiceField("Minimap While Hidden", MINIMAP_STYLES,
                        () -> minimap, v -> { minimap = v; MinimapPrivacy.style = v; }),
                new ConfigField.ToggleField("Notify When Sharing Starts / Ends", () -> notify,
                        v -> notify = v)
        );
    }

    /**
     * Read once, when configFields builds the header, so the text shows the state at that moment;
     * for example, Automatic while sharing gives "Sharing now (source) - coordinates hidden".
     */
    private String status() {
        if (mode.equals(OFF)) return "Coordinates always show";
        if (mode.equals(ON)) return "Coordinates are always hidden";
        return ScreenShareDetector.sharing()
                ? "Sharing now (" + ScreenShareDetector.source() + ") - coordinates hidden"
                : "Hides coordinates while your screen is shared or recorded";
    }
}
