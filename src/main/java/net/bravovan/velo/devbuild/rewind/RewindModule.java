package net.bravovan.velo.devbuild.rewind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.modules.queue.BackgroundQueueManager;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Built-in QoL module: Velo Rewind, a 3D world recorder + replay viewer. */
@Environment(EnvType.CLIENT)
public final class RewindModule extends AbstractModule implements Configurable {

    /** F6 by default. */
    public static final class_304 RECORD_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.rewind_record", class_3675.class_307.field_1668, 295,
                    VeloKeybinds.CATEGORY));

    /** Unbound by default: pause or resume a running recording with a key. */
    public static final class_304 PAUSE_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.rewind_pause", class_3675.class_307.field_1668, -1,
                    VeloKeybinds.CATEGORY));

    /** Play key, Enter by default. */
    public static final class_304 PLAY_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.rewind_play", class_3675.class_307.field_1668, 257,
                    VeloKeybinds.CATEGORY));

    /**
     * The last constructed module; the static accessors read it and do nothing while it is null.
     */
    private static volatile RewindModule instance;

    /** Number of recordings rescued by the startup crash recovery. */
    public static volatile int recovered;

    public RewindModule() {
        super("velo-rewind", "Velo Rewind",
                "Record 3D replays of what happens around you - F6 to start / stop, pause from the pause menu. AI Access lets AI agents edit and export replays through a local API.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        RewindScreens.register();
        // Background queue work is suspended while a replay is playing.
        BackgroundQueueManager.suspended = RewindPlayer::active;
        // Flush the recorder and pending editor changes when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            RewindRecorder.shutdown();
            RewindPlayer.flushEdits();
        });
        // Rescue recordings left behind by a crash, in the background.
        Thread.ofVirtual().name("velo-rewind-recover").start(() -> {
            // Scans the same velo-rewind folder under the game directory that the library screen
            // lists.
            List<Path> found = RewindWriter.recover(
                    FabricLoader.getInstance().getGameDir().resolve("velo-rewind"));
            // recovered is only written when something was found, so a 0 count leaves the earlier
            // value.
            if (!found.isEmpty()) recovered = found.size();
        });
        // Local API for AI agents.
        RewindApi.init();
        // Key presses only act while the module is enabled; the rewind systems tick every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean on = isEnabled();
            // Key presses are drained even while the module is off, so presses queued while
            // disabled don't all fire once it is enabled.
            while (RECORD_KEY.method_1436())
                if (on) RewindRecorder.toggle();
            while (PAUSE_KEY.method_1436())
                if (on) RewindRecorder.togglePause();
            // Tick order is fixed here; the rewind systems run at the end of every client tick
            // even when the module is disabled.
            RewindRecorder.tick();
            RewindSaveScreen.pump();
            RewindRecorder.testTick();
            RewindPlayer.tick();
            RewindEditorScreen.worldTick();
            RewindApply.tick();
            RewindPlayer.testTick();
        });
    }

    @Override
    public void onDisable() {
        // Keep the API open while a system property forces it on.
        if (System.getProperty("velo.aiApi", System.getProperty("velo.rewindApi")) == null)
            RewindApi.setEnabled(false);
        // Stop a running recording when the module is turned off.
        if (RewindRecorder.active()) RewindRecorder.toggle();
    }

    private boolean aiAccess = false;
    private boolean recordVoice = true;
    private boolean recordMic = false;
    private boolean recordSystem = false;
    private String systemDevice = "Automatic";
    private String micDevice = "Default";

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Record Voice Chat", () -> recordVoice, v -> {
                    recordVoice = v;
                    RewindAudio.recordVoice = v;
                }),
                new ConfigField.ToggleField("Record My Microphone", () -> recordMic, v -> {
                    recordMic = v;
                    RewindAudio.recordMic = v;
                }),
                new ConfigField.ToggleField("Record System Audio (Discord, ...)", () -> recordSystem, v -> {
                    recordSystem = v;
                    RewindAudio.recordSystem = v;
                }),
                new ConfigField.ChoiceField("System Audio Device",
                        withFirst("Automatic", RewindAudio.systemDevices()), () -> systemDevice, v -> {
                            systemDevice = v;
                            // The UI labels "Automatic" and "Default" are stored as "" in
                            // RewindAudio, the form onEnable and audioChanged map back.
                            RewindAudio.systemDevice = v.equals("Automatic") ? "" : v;
                        }),
                new ConfigField.ChoiceField("Microphone",
                        withFirst("Default", RewindAudio.micDevices()), () -> micDevice, v -> {
                            micDevice = v;
                            RewindAudio.micDevice = v.equals("Default") ? "" : v;
                        }),
                new ConfigField.ToggleField("AI Access (local API)", () -> aiAccess, v -> {
                    aiAccess = v;
                    // The API turns on only when AI Access is set and the module is enabled,
                    // unless a system property forces it.
                    RewindApi.setEnabled(v && isEnabled()
                            || System.getProperty("velo.aiApi", System.getProperty("velo.rewindApi")) != null);
                }));
    }

    private static List<String> withFirst(String first, List<String> rest) {
        List<String> out = new ArrayList<>();
        out.add(first);
        out.addAll(rest);
        return out;
    }

    /** Copies the current audio settings back into the module's fields and saves the active profile. */
    public static void audioChanged() {
        RewindModule m = instance;
        if (m == null) return;
        m.recordVoice = RewindAudio.recordVoice;
        m.recordMic = RewindAudio.recordMic;
        m.recordSystem = RewindAudio.recordSystem;
        m.systemDevice = RewindAudio.systemDevice.isBlank() ? "Automatic" : RewindAudio.systemDevice;
        m.micDevice = RewindAudio.micDevice.isBlank() ? "Default" : RewindAudio.micDevice;
        VeloProfileStore.saveActive();
    }

    @Override
    public void onEnable() {
        RewindAudio.refreshDevicesSoon();
        // Re-apply the persisted audio config to the static fields the recorder reads.
        RewindAudio.systemDevice = "Automatic".equals(systemDevice) ? "" : systemDevice;
        RewindAudio.micDevice = "Default".equals(micDevice) ? "" : micDevice;
        RewindAudio.recordVoice = recordVoice;
        RewindAudio.recordMic = recordMic;
        RewindAudio.recordSystem = recordSystem;
        RewindApi.setEnabled(aiAccess || System.getProperty("velo.aiApi", System.getProperty("velo.rewindApi")) != null);
    }

    /** AI Access: whether the local remote-control API is allowed. */
    public static boolean aiAccess() {
        RewindModule m = instance;
        return m != null && m.aiAccess;
    }

    /** Sets AI Access, applies it live and saves the active profile. */
    public static void setAiAccess(boolean on) {
        RewindModule m = instance;
        if (m == null) return;
        m.aiAccess = on;
        RewindApi.setEnabled(on && m.isEnabled()
                || System.getProperty("velo.aiApi", System.getProperty("velo.rewindApi")) != null);
        VeloProfileStore.saveActive();
    }

    /** Whether the module exists and is enabled. */
    public static boolean available() {
        RewindModule m = instance;
        return m != null && m.isEnabled();
    }
}
