/*
 * Reacts to finished fights reported by FightTracker. Depending on settings, it asks ClipRecorder
 * to save a clip covering the fight and shows a toast summing up the result, and clicking the
 * toast opens the recap screen. A key binding registered when the class loads opens the same
 * screen from an end-of-tick handler. The constructor registers both the fight listener and the
 * tick handler, so each constructed module adds its own pair.
 */
package net.bravovan.velo.client.modules.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import net.bravovan.velo.client.gui.media.FightRecapScreen;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import org.lwjgl.glfw.GLFW;

/**
 * The post-fight toast, the open key, and the optional auto-clip through the
 * clip recorder.
 */
@Environment(EnvType.CLIENT)
public final class FightRecapModule extends AbstractModule implements Configurable {

    /**
     * Created in a static initializer, so the binding is registered once per class load, with K as
     * the default key.
     */
    public static final net.minecraft.class_304 OPEN_KEY = KeyBindingHelper.registerKeyBinding(new net.minecraft.class_304(
        "key.velo-client.fight_recap",
        net.minecraft.class_3675.class_307.field_1668,
        GLFW.GLFW_KEY_K,
        VeloKeybinds.CATEGORY
    ));

    /**
     * Matched by exact string in onFight's switch; any other value means no clip.
     */
    private static final java.util.List<String> AUTO_CLIP = java.util.List.of("Off", "Won fights", "All fights");

    private boolean popup = true;
    private String autoClip = "Won fights";

    public FightRecapModule() {
        super(
            "fight-recap",
            "Fight Recap",
            "After a fight: hits, combo, reach and damage both ways, a hit timeline - and an automatic clip.",
            ModuleCategory.PVP,
            SafetyTag.ALWAYS_SAFE,
            false
        );
        net.bravovan.velo.client.pvp.FightTracker.addListener(this::onFight);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press; presses made while the module is disabled or a screen is
            // open are consumed rather than kept for later.
            while (OPEN_KEY.method_1436()) {
                if (this.isEnabled() && net.bravovan.velo.client.util.ClientCompat.currentScreen() == null) {
                    client.method_1507(new FightRecapScreen(null));
                }
            }
        });
    }

    private void onFight(net.bravovan.velo.client.pvp.FightTracker.Recap recap) {
        // The listener stays registered after disabling, so this check is what stops the handling.
        if (!this.isEnabled()) return;

        // Both clip choices also require ClipRecorder.active(), so nothing is saved while clips
        // are off.
        boolean clip = switch (this.autoClip) {
            case "All fights" -> net.bravovan.velo.client.clips.ClipRecorder.active();
            case "Won fights" -> net.bravovan.velo.client.clips.ClipRecorder.active()
                && recap.outcome() == net.bravovan.velo.client.pvp.FightTracker.Outcome.WON;
            default -> false;
        };
        if (clip) {
            // The whole fight plus a short tail.
            double clipSeconds = (System.currentTimeMillis() - recap.startedAt()) / 1000.0 + 2.0;
            net.bravovan.velo.client.clips.ClipRecorder.save("fight", recap, clipSeconds,
                file -> { if (file != null) FightRecapScreen.linkClip(recap, file); });
        }

        if (this.popup) {
            // The switch covers all three outcomes, so the title is always set.
            String title = switch (recap.outcome()) {
                case WON -> "Won vs " + recap.opponent();
                case LOST -> "Lost vs " + recap.opponent();
                case ENDED -> "Fight vs " + recap.opponent();
            };
            // Reads like "7-3 hits · combo 4 · ... dealt", with the clip note added whenever a
            // clip was requested.
            String body = recap.hitsDealt() + "-" + recap.hitsTaken() + " hits  \u00B7  combo " + recap.bestCombo()
                + "  \u00B7  " + net.bravovan.velo.client.gui.media.FightRecapRows.hearts(recap.damageDealt()) + " dealt"
                + (clip ? "  \u00B7  clip saved" : "");
            // The toast's click action opens a new recap screen, constructed with null.
            net.bravovan.velo.client.social.NotificationOverlay.show(
                new net.bravovan.velo.client.social.NotificationOverlay.Toast(
                    recap.opponentUuid(), recap.opponent(), title, body, 6000L,
                    () -> class_310.method_1551().method_1507(new FightRecapScreen(null)),
                    null, null));
        }
    }

    @Override
    public java.util.List<ConfigField> configFields() {
        return java.util.List.of(
            net.bravovan.velo.client.keybind.KeybindConfig.field("Open Recap Key", OPEN_KEY),
            new ConfigField.ToggleField("Popup After Each Fight", () -> this.popup, value -> this.popup = value),
            new ConfigField.ChoiceField("Auto-Clip (needs Clips on)", AUTO_CLIP, () -> this.autoClip, value -> this.autoClip = value)
        );
    }
}
