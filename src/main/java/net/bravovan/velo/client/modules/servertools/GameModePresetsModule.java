/*
 * Maps each minigame mode's enum name to a Velo profile name and keeps that map, plus a
 * switch-back flag, in a JSON file in the config folder. The constructor reads the file and
 * subscribes to mode changes; each event is handed to the client thread, which picks the target
 * profile and swaps it in. Before the first swap in a run, the module records the active profile.
 * When the session goes offline or lands on an unmapped mode, it restores that profile. Edits from
 * the presets screen and the config toggle rewrite the whole file straight away.
 */
package net.bravovan.velo.client.modules.servertools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.ModePresetsScreen;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.serverpacks.GameSession;
import net.bravovan.velo.client.serverpacks.ServerPacks;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;
import net.bravovan.velo.profile.VeloProfileManager;

/** Profile auto-switching per minigame mode: each {@link ServerPacks.Mode} can get its own Velo
 *  profile, applied when the mode changes, and the previous profile is switched back to when
 *  leaving the game. */
@Environment(EnvType.CLIENT)
public final class GameModePresetsModule extends AbstractModule implements Configurable {
	/**
	 * A sentinel that is never stored: setPreset removes the entry instead, and presetFor returns
	 * it for any unmapped mode.
	 */
	public static final String NONE = "Don't switch";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static GameModePresetsModule instance;

	/**
	 * Keys come from ServerPacks.Mode.name(), so renaming an enum constant orphans its saved
	 * preset.
	 */
	private Map<String, String> presets = new LinkedHashMap<>();
	private boolean restoreOnLeave = true;
	/** The profile that was active before this module first switched away from it. */
	private String profileBeforeSwitch;
	/**
	 * Non-null only while a switch made by this module is in effect; it gates both recording
	 * profileBeforeSwitch and the restore branch.
	 */
	private String switchedTo;

	public GameModePresetsModule() {
		super("mode-presets", "Game Mode Presets",
			"Loads a different Velo profile per game mode (Bed Wars, duels, SkyWars...) and "
				+ "switches back after.", ModuleCategory.SERVER_TOOLS, SafetyTag.ALWAYS_SAFE, false);
		instance = this;
		load();
		// The event is re-posted through execute so that the profile swap runs on the client
		// thread.
		GameSession.onModeChange(session -> class_310.method_1551().execute(() -> onModeChange(session)));
	}

	public static GameModePresetsModule instance() {
		return instance;
	}

	private static Path file() {
		return VeloPaths.config().resolve("mode-presets.json");
	}

	@SuppressWarnings("unchecked")
	private void load() {
		try {
			if (Files.exists(file())) {
				Map<String, Object> data = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8),
					new TypeToken<Map<String, Object>>() {
					}.getType());
				Object m = data.get("presets");
				if (m instanceof Map<?, ?> map) {
					// Keys and values are coerced with String.valueOf, so a non-string JSON value
					// still loads, as its text form.
					map.forEach((k, v) -> presets.put(String.valueOf(k), String.valueOf(v)));
				}
				// The flag is overwritten only when it is stored as a JSON boolean; otherwise it
				// keeps its default of true.
				if (data.get("restoreOnLeave") instanceof Boolean b) {
					restoreOnLeave = b;
				}
			}
		} catch (Exception e) {
			BravoVan.LOGGER.warn("Couldn't read mode presets", e);
		}
	}

	private void save() {
		try {
			Files.createDirectories(file().getParent());
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("presets", presets);
			data.put("restoreOnLeave", restoreOnLeave);
			Files.writeString(file(), GSON.toJson(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			BravoVan.LOGGER.warn("Couldn't save mode presets", e);
		}
	}

	public String presetFor(ServerPacks.Mode mode) {
		return presets.getOrDefault(mode.name(), NONE);
	}

	public void setPreset(ServerPacks.Mode mode, String profile) {
		if (profile == null || profile.equals(NONE)) {
			presets.remove(mode.name());
		} else {
			presets.put(mode.name(), profile);
		}
		save();
	}

	private void onModeChange(GameSession session) {
		if (!isEnabled()) {
			return;
		}
		// An offline session counts as NONE, which leads into the restore branch.
		String target = session.online() ? presetFor(session.mode()) : NONE;
		if (!target.equals(NONE)) {
			// If the mapped profile is already active, nothing is recorded, so leaving later does
			// not switch anything back.
			if (target.equals(VeloProfileManager.activeName())) {
				return;
			}
			// Only the first switch in a chain records the original, e.g. Default→BedWars→Duels
			// still restores Default on leave.
			if (switchedTo == null) {
				profileBeforeSwitch = VeloProfileManager.activeName();
			}
			// If the profile can't be loaded, switchedTo keeps its earlier value and no toast is
			// shown.
			if (switchTo(target)) {
				switchedTo = target;
				NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
					session.mode().label + " preset",
					"Switched to profile \"" + target + "\"", 3000L, null, null, null));
			}
		} else if (switchedTo != null && restoreOnLeave && profileBeforeSwitch != null) {
			String back = profileBeforeSwitch;
			// State is cleared before switching back, so a failed restore still ends the chain.
			switchedTo = null;
			profileBeforeSwitch = null;
			if (!back.equals(VeloProfileManager.activeName())) {
				switchTo(back);
			}
		}
	}

	private boolean switchTo(String name) {
		var profile = VeloProfileManager.loadByName(name);
		if (profile.isEmpty()) {
			return false;
		}
		// persist the active profile, then swap
		VeloProfileStore.saveActive();
		VeloProfileStore.applyToLive(profile.get());
		VeloProfileManager.setActiveName(name);
		// Profile application may disable this module; re-enabling it keeps later mode changes
		// handled.
		if (!isEnabled()) {
			setEnabled(true);
		}
		return true;
	}

	@Override
	public List<ConfigField> configFields() {
		// Button labels are built at call time, so the toggle text reflects restoreOnLeave only as
		// of this call.
		return List.of(
			new ConfigField.ActionButtonField("Choose A Profile Per Game Mode",
				() -> class_310.method_1551().method_1507(new ModePresetsScreen(ClientCompat.currentScreen()))),
			new ConfigField.ActionButtonField(
				restoreOnLeave ? "Switch Back When Leaving: On" : "Switch Back When Leaving: Off",
				() -> {
					restoreOnLeave = !restoreOnLeave;
					save();
				}));
	}
}
