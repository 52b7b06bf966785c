/*
 * Keeps a rolling gameplay buffer on one of three paths: ProClipRecorder with the pro settings
 * when pro is on and NameStyles.plus() is true; ProClipRecorder with the free settings capped at
 * 30 fps and 720p once the graphics-card probe succeeds; or ClipRecorder otherwise. apply()
 * reconfigures both recorders each time it runs, switching on only the chosen one. The static
 * hardware state is filled by a background probe, which schedules apply() again when it finishes.
 * A tick handler rechecks the plan every 100 ticks and handles presses of the save key. Every
 * settings change that affects recording calls apply().
 */
package net.bravovan.velo.client.modules.qol;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.clips.AutoClips;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.clips.ProClipRecorder;
import net.bravovan.velo.client.gui.media.MediaScreen;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Clips: a rolling buffer of the last seconds of gameplay, saved with one key.
 */
@Environment(EnvType.CLIENT)
public final class ClipsModule extends AbstractModule implements Configurable {

    /** The save key, F8 (key code 297) by default. */
    public static final class_304 SAVE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.save_clip", class_3675.class_307.field_1668,
            297, VeloKeybinds.CATEGORY));

    /**
     * Entries are parsed with Integer.parseInt in apply(), so they must stay plain numbers.
     */
    private static final List<String> FPS = List.of("15", "20", "24", "30", "60");
    /**
     * apply() strips the "p" and parses the rest as the frame height, so "720p" becomes 720.
     */
    private static final List<String> RESOLUTION = List.of("360p", "480p", "720p", "1080p");

    /** Settings of the free clips buffer. */
    private double seconds = 30;
    private String fps = "24";
    private String resolution = "720p";
    private double quality = 75;

    /** Velo+ Clips Pro: a bigger, sharper buffer. */
    private static final List<String> PRO_QUALITY = List.of("Balanced", "High", "Max");
    private boolean pro = true;
    private double proMinutes = 3;
    private String proFps = "60";
    private String proResolution = "1080p";
    private String proQuality = "High";
    /** Whether saved clips get shrunk. */
    private boolean compressSaved = true;

    private boolean desktopSound = true;
    private double desktopVolume = 100;
    private boolean micSound = false;
    private double micVolume = 100;
    /** Tick counter for the periodic Velo+ check - the plan can flip while the game is open. */
    private int plusCheck;

    /** Graphics card recording state - see {@link #checkHardware()}. */
    private static volatile int hardware;
    // 0 untested, 1 testing, 2 hardware ok, 3 use the fallback recorder

    /** Find out off-thread whether the graphics card can record. */
    private void checkHardware() {
        // Set before the asynchronous work starts, so apply() sees a value other than 0 and never
        // starts a second probe while one is running.
        hardware = 1;
        FfmpegTool.ensure(problem -> {
            // With a reported problem the state becomes 3 and apply() is not run again;
            // ClipRecorder stays active from the earlier apply() call, since useGpu was false
            // there.
            if (problem != null) {
                hardware = 3;
                return;
            }
            // The encoder probe runs on its own virtual thread, so FfmpegTool.encoder does not
            // block the callback's caller.
            Thread.ofVirtual().name("velo-clips-encoder-probe").start(() -> {
                // Probe for a hardware encoder; libx264 means software only.
                FfmpegTool.Encoder encoder = FfmpegTool.encoder(6000);
                // A null encoder or the software libx264 both count as no graphics-card encoder,
                // which gives state 3.
                hardware = encoder != null && !"libx264".equals(encoder.name()) ? 2 : 3;
                BravoVan.LOGGER.info("Clips: {}", hardware == 2
                        ? "recording on the graphics card (" + encoder.label() + ")"
                        : "no graphics card encoder - the normal buffer");
                // Hands apply() to the client instance's execute, so the recorders are
                // reconfigured with the new hardware state once the probe is done.
                class_310.method_1551().execute(this::apply);
            });
        });
    }

    /** Which recorder should be buffering right now. */
    private void apply() {
        // Pro needs all three: the module enabled, the pro toggle on, and a true result from
        // NameStyles.plus().
        boolean usePro = isEnabled() && pro && NameStyles.plus();
        // Probe the graphics card once, the first time it matters.
        if (isEnabled() && !usePro && graphicsEncoder && hardware == 0) checkHardware();
        boolean useGpu = isEnabled() && !usePro && graphicsEncoder && hardware == 2;
        // Pro quality preset to bitrate in kbps.
        int kbps = switch (proQuality) {
            case "Balanced" -> 8000;
            case "Max" -> 20000;
            default -> 12000;
        };
        // Volumes are stored as percentages and passed as factors, so 150 becomes 1.5f.
        ProClipRecorder.configureAudio(desktopSound, (float) (desktopVolume / 100.0),
                micSound, (float) (micVolume / 100.0));
        int height = Integer.parseInt(resolution.replace("p", ""));
        // Graphics card recording runs on the pro recorder with the free buffer's settings,
        // capped at 30 fps and 720p.
        if (useGpu) {
            // Example: fps "60", "1080p" and 30 seconds give configure(true, 30, 720, 30, 6000,
            // compressSaved).
            ProClipRecorder.configure(true, Math.min(30, Integer.parseInt(fps)), Math.min(720, height),
                    (int) Math.round(seconds), 6000, compressSaved);
        } else {
            // When usePro is false this passes false and switches the pro recorder off; 3 minutes
            // becomes 180 seconds.
            ProClipRecorder.configure(usePro, Integer.parseInt(proFps),
                    Integer.parseInt(proResolution.replace("p", "")),
                    (int) Math.round(proMinutes * 60), kbps, compressSaved);
        }
        // ClipRecorder runs only when enabled and neither other path is in use; quality 75 becomes
        // 0.75f.
        ClipRecorder.configure(isEnabled() && !usePro && !useGpu, Integer.parseInt(fps),
                height, (int) Math.round(seconds), (float) (quality / 100.0));
    }
    /** Whether to try recording on the graphics card. */
    private boolean graphicsEncoder = true;

    /** What the save key does: grab the last seconds from the rolling buffer. */
    private static void saveNow() {
        // Read before save() runs, so the toast reports the buffer length at the moment of the key
        // press.
        double buffered = ClipRecorder.bufferedSeconds();
        // A null file gives "Nothing to save yet" with no action; a saved file gives a toast whose
        // action opens MediaScreen on that file.
        ClipRecorder.save("key", null, 0, file -> NotificationOverlay.show(new NotificationOverlay.Toast(null,
                null, file != null ? "Clip saved" : "Nothing to save yet",
                file != null ? String.format(Locale.ROOT, "%.0f seconds - R-Shift > Menu > Clips", buffered)
                        : "The replay buffer is still empty.",
                4000L, file == null ? null : () -> class_310.method_1551().method_1507(
                        new MediaScreen(null, file)), null, null)));
    }

    public ClipsModule() {
        super("clips", "Clips",
                "Save the last 30 seconds of gameplay with one key (F8). Velo+ Clips Pro: 2-5 minutes at 1080p60, auto clips and share links.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        // Registered once per construction and runs on every tick; the enabled state is checked
        // inside the handler.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (isEnabled() && pro && ++plusCheck % 100 == 0) {
                // Only re-apply when the plan flipped.
                boolean plus = NameStyles.plus();
                // Re-applies only when the plan result and ProClipRecorder.active() disagree, so
                // the recorders are not rebuilt every 100 ticks.
                if (plus != ProClipRecorder.active()) apply();
            }
            // Each true result counts as one press; while the module is disabled each press shows
            // a toast, and continue moves on to the next one.
            while (SAVE_KEY.method_1436()) {
                if (!isEnabled()) {
                    NotificationOverlay.show(new NotificationOverlay.Toast(null, null, "Clips are off",
                            "Turn on the Clips module to keep a replay buffer.", 3500L, null, null, null));
                    continue;
                }
                saveNow();
            }
        });
    }

    @Override
    public void onEnable() { apply(); }

    @Override
    public void onDisable() {
        // Passes false to both recorders to stop them; the other numbers match the field defaults,
        // for example 180 seconds for 3 minutes and 12000 for High.
        ProClipRecorder.configure(false, 60, 1080, 180, 12000, true);
        ClipRecorder.configure(false, 24, 720, 30, 0.75f);
    }

    @Override
    public List<ConfigField> configFields() {
        // Most setters call apply() so the change takes effect at once; the auto-clip fields write
        // AutoClips statics directly and call nothing. Volume sliders snap to multiples of 5, so
        // 123 becomes Math.round(24.6) × 5 = 125.
        return List.of(
                KeybindConfig.field("Save Clip Key", SAVE_KEY),
                new ConfigField.ToggleField("Clips Pro (Velo+)", () -> pro, v -> {
                    pro = v;
                    // pro is still stored as true without the plan; apply() then falls back to a
                    // non-pro path because NameStyles.plus() is false.
                    if (v && !NameStyles.plus()) {
                        NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                                "Clips Pro is part of Velo+", "A 2-5 minute 1080p60 buffer, auto "
                                + "clips and share links. Get it in the Store.", 5000L, null, null, null));
                    }
                    apply();
                }),
                new ConfigField.SliderField("Pro Buffer (min)", 2, 5, () -> proMinutes,
                        v -> { proMinutes = Math.round(v); apply(); }, v -> (int) Math.round(v) + " min"),
                new ConfigField.ChoiceField("Pro Frame Rate", List.of("30", "60"), () -> proFps,
                        v -> { proFps = v; apply(); }),
                new ConfigField.ChoiceField("Pro Resolution", List.of("720p", "1080p"), () -> proResolution,
                        v -> { proResolution = v; apply(); }),
                new ConfigField.ChoiceField("Pro Quality", PRO_QUALITY, () -> proQuality,
                        v -> { proQuality = v; apply(); }),
                new ConfigField.ToggleField("Record Game & Discord Sound", () -> desktopSound,
                        v -> { desktopSound = v; apply(); }),
                new ConfigField.SliderField("Game & Discord Volume", 0, 200, () -> desktopVolume,
                        v -> { desktopVolume = Math.round(v / 5) * 5; apply(); }, v -> (int) Math.round(v) + "%"),
                new ConfigField.ToggleField("Record My Microphone", () -> micSound,
                        v -> { micSound = v; apply(); }),
                new ConfigField.SliderField("Microphone Volume", 0, 200, () -> micVolume,
                        v -> { micVolume = Math.round(v / 5) * 5; apply(); }, v -> (int) Math.round(v) + "%"),
                new ConfigField.ToggleField("Record On The Graphics Card (smoother, with sound)", () -> graphicsEncoder,
                        v -> { graphicsEncoder = v; apply(); }),
                new ConfigField.ToggleField("Shrink Saved Clips", () -> compressSaved,
                        v -> { compressSaved = v; apply(); }),
                new ConfigField.ToggleField("Auto-Clip Kills", () -> AutoClips.kills, v -> AutoClips.kills = v),
                new ConfigField.ToggleField("Auto-Clip Wins", () -> AutoClips.wins, v -> AutoClips.wins = v),
                new ConfigField.SliderField("Auto-Clip Length (s)", 10, 120, () -> (double) AutoClips.length,
                        v -> AutoClips.length = (int) (Math.round(v / 5) * 5), v -> (int) Math.round(v) + "s"),
                new ConfigField.SliderField("Clip Length (s)", 10, 120, () -> seconds,
                        v -> { seconds = Math.round(v / 5) * 5; apply(); }, v -> (int) Math.round(v) + "s"),
                new ConfigField.ChoiceField("Frame Rate", FPS, () -> fps, v -> { fps = v; apply(); }),
                new ConfigField.ChoiceField("Resolution", RESOLUTION, () -> resolution, v -> { resolution = v; apply(); }),
                new ConfigField.SliderField("Quality", 40, 95, () -> quality,
                        v -> { quality = Math.round(v); apply(); }, v -> (int) Math.round(v) + "%")
        );
    }
}
