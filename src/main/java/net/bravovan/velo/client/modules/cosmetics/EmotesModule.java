package net.bravovan.velo.client.modules.cosmetics;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5498;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.emotes.EmoteEffects;
import net.bravovan.velo.client.emotes.EmoteLibrary;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.gui.EmoteWheelScreen;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The Emotes module. Pressing the {@link #WHEEL_KEY emote key} opens
 * {@link EmoteWheelScreen}; an emote chosen there is played through
 * {@link Emotes}, with effects, props, sounds and music configured per setting.
 * Own movement or combat input, riding or taking damage stops a running emote.
 * The third-person camera is forced only when {@link #thirdPerson} is set and
 * the player's perspective is first-person; it is restored when the emote is
 * done or the module is disabled.
 */
@Environment(EnvType.CLIENT)
public final class EmotesModule extends AbstractModule implements Configurable {

    /** Hold to open the emote wheel; point at an emote to play it. */
    public static final class_304 WHEEL_KEY = KeyBindingHelper.registerKeyBinding(
            new class_304("key.velo-client.emote_wheel", class_3675.class_307.field_1668, 66,
                    VeloKeybinds.CATEGORY));

    /** The wheel shows a fixed 8 slots. */
    public static final int SLOTS = 8;

    private static EmotesModule instance;

    private boolean thirdPerson = true;
    private boolean showOthers = true;
    private boolean particles = true;
    private boolean sounds = true;
    private boolean music = true;
    private boolean othersSounds = true;
    private double volume = 1.0;
    private double musicVolume = 0.8;
    private double othersVolume = 0.8;

    /** Last seen catalog version - a change re-prefetches the owned emotes. */
    private int catalogSeen = -1;

    private boolean wasPlaying;
    private boolean cameraChanged;
    /** Ticks after starting an emote during which input does not interrupt it. */
    private int graceTicks;
    /** Ticks the local emote has been playing; every 160 a server sync is requested. */
    private int keepAliveTicks;
    private class_5498 previousPerspective;

    public EmotesModule() {
        super("emotes", "Emotes",
                "Emote wheel: hold B, point at an emote and let go (or press 1-8) - with effects, "
                        + "props, sounds and music. Get emotes in the Store.",
                ModuleCategory.COSMETICS, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
        // The library is warmed as soon as the module exists, before any emote is chosen.
        EmoteLibrary.warmUp();
        // The handler runs every tick even while disabled, so other players' emotes, effects and
        // prefetching keep following the settings.
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public static EmotesModule get() {
        return instance;
    }

    /** The emote id in wheel {@code index}. */
    public String slot(int index) {
        return EmoteCatalog.slot(index);
    }

    /**
     * Plays {@code id} on the local player. Does nothing when there is no
     * player or {@code id} is not owned.
     */
    public void play(String id) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (!EmoteCatalog.owns(id)) return;
        net.bravovan.velo.client.emotes.Emotes.playLocal(PvpCompat.uuid(mc.field_1724), id);
        // Four ticks of grace keep a held key from cancelling the emote just started;
        // keepAliveTicks restarts so the first sync comes 160 ticks later.
        graceTicks = 4;
        keepAliveTicks = 0;
        if (thirdPerson) forceThirdPerson(mc);
    }

    @Override
    public void onDisable() {
        Emotes.stopLocal();
        restoreCamera(class_310.method_1551());
    }

    private void tick(class_310 mc) {
        // Disabling the module hides other players' emotes whatever showOthers says.
        net.bravovan.velo.client.emotes.Emotes.setShowOthers(isEnabled() && showOthers);

        // The effect engine follows the current settings every tick.
        EmoteEffects.configure(particles, sounds, music, othersSounds,
                (float) volume, (float) musicVolume, (float) othersVolume);
        EmoteEffects.tick();

        // Prefetch the owned emotes whenever the catalog version changes and a
        // wallet is loaded.
        int catalog = CosmeticsCatalog.version();
        // catalogSeen only moves once a wallet is loaded, so a version seen before login is
        // fetched again later; -1 forces the first fetch.
        if (catalog != catalogSeen && StoreClient.walletLoaded()) {
            catalogSeen = catalog;
            EmoteLibrary.prefetch(EmoteCatalog.owned());
        }

        // Everything below needs the module on; the settings above still apply while it is off.
        if (!isEnabled()) return;

        if (mc.field_1724 != null) net.bravovan.velo.client.emotes.Emotes.setLocalUuid(PvpCompat.uuid(mc.field_1724));

        // With no player, all local emote state is dropped without restoring the camera, so a
        // later world starts from scratch.
        if (mc.field_1724 == null) {
            net.bravovan.velo.client.emotes.Emotes.stopLocal();
            wasPlaying = false;
            cameraChanged = false;
            previousPerspective = null;
            return;
        }

        // Each key press opens the wheel, unless another screen is open; the
        // wheel gets the currently bound key code.
        while (WHEEL_KEY.method_1436()) {
            if (ClientCompat.currentScreen() == null) {
                mc.method_1507(new EmoteWheelScreen(this, KeybindConfig.currentKeyCode(WHEEL_KEY)));
            }
        }

        // After the grace ticks, own input or damage stops the running emote.
        boolean playing = net.bravovan.velo.client.emotes.Emotes.localEmote() != null;
        if (playing) {
            // Interruption is not checked during grace ticks; after four ticks any listed input
            // stops the emote.
            if (graceTicks > 0) graceTicks--;
            else if (interrupted(mc)) {
                net.bravovan.velo.client.emotes.Emotes.stopLocal();
                playing = false;
            }
            // Periodic server sync while the emote runs.
            if (++keepAliveTicks % 160 == 0) VeloServerClient.syncSoon();
        }

        // The camera is restored only after the emote ran, not when one is merely queued;
        // wasPlaying is cleared before being set from this tick.
        if (wasPlaying && net.bravovan.velo.client.emotes.Emotes.localDone()) {
            restoreCamera(mc);
            wasPlaying = false;
        }
        wasPlaying |= playing;
    }

    /** Whether own input or incoming damage should cancel the running emote. */
    private static boolean interrupted(class_310 mc) {
        // Riding or a positive hurt time counts as interruption like a held key.
        return mc.field_1690.field_1894.method_1434()
                || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434()
                || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434()
                || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434()
                || mc.field_1690.field_1904.method_1434()
                || mc.field_1724.method_5854() != null
                || PvpCompat.hurtTime(mc.field_1724) > 0;
    }

    private void forceThirdPerson(class_310 mc) {
        // Only first person is switched, so a player already in a third-person view keeps it and
        // nothing is later restored.
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;
        previousPerspective = mc.field_1690.method_31044();
        mc.field_1690.method_31043(class_5498.field_26665);
        cameraChanged = true;
    }

    private void restoreCamera(class_310 mc) {
        // Restores only what this class changed; the state is cleared either way, so calling it
        // twice is harmless.
        if (cameraChanged && previousPerspective != null) mc.field_1690.method_31043(previousPerspective);
        cameraChanged = false;
        previousPerspective = null;
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> f = new ArrayList<>();
        f.add(KeybindConfig.field("Emote Wheel Key", WHEEL_KEY));
        f.add(new ConfigField.ToggleField("Third Person While Emoting", () -> thirdPerson, v -> thirdPerson = v));
        f.add(new ConfigField.ToggleField("Show Other Players' Emotes", () -> showOthers, v -> showOthers = v));
        f.add(new ConfigField.HeaderField("Effects"));
        f.add(new ConfigField.ToggleField("Emote Effects & Props", () -> particles, v -> particles = v));
        f.add(new ConfigField.HeaderField("Sound"));
        f.add(new ConfigField.ToggleField("Emote Sounds", () -> sounds, v -> sounds = v));
        f.add(new ConfigField.ToggleField("Dance Music", () -> music, v -> music = v));
        f.add(new ConfigField.ToggleField("Hear Other Players' Emotes", () -> othersSounds, v -> othersSounds = v));
        // Sliders span 0 to 1 and show whole percents, e.g. 0.8 reads "80%".
        f.add(new ConfigField.SliderField("Emote Volume", 0.0, 1.0, () -> volume, v -> volume = v,
                v -> Math.round(v * 100) + "%"));
        f.add(new ConfigField.SliderField("Music Volume", 0.0, 1.0, () -> musicVolume, v -> musicVolume = v,
                v -> Math.round(v * 100) + "%"));
        f.add(new ConfigField.SliderField("Other Players' Volume", 0.0, 1.0, () -> othersVolume,
                v -> othersVolume = v, v -> Math.round(v * 100) + "%"));
        return f;
    }
}
