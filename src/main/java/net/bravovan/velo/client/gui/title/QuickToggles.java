/*
 * Keeps two persisted lists of module ids, favorites and recently touched, loaded lazily from a
 * JSON file in the config directory and rewritten after each change. data() caches the parsed
 * state in a static field and falls back to defaults when the file is absent or unreadable, or
 * when a list is null. The readers map ids to registered modules and silently drop ids with no
 * registered module.
 */
package net.bravovan.velo.client.gui.title;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.VeloPaths;

/** Recents + favorites for the quick-access toggles panel (persisted). */
@Environment(EnvType.CLIENT)
public final class QuickToggles {

	/**
	 * touch trims the recent list to this many entries by dropping from the end, the oldest side.
	 */
	private static final int MAX_RECENT = 8;
	private static final List<String> DEFAULT_FAVORITES = List.of("free-look", "zoom", "toggle-sprint", "minimap");
	private static final Gson GSON = new Gson();

	@Environment(EnvType.CLIENT)
	private static final class Data {
		List<String> favorites = new ArrayList<>(DEFAULT_FAVORITES);
		List<String> recent = new ArrayList<>();
	}

	private static Data data;

	private QuickToggles() {}

	private static Path file() { return VeloPaths.config().resolve("quick-toggles.json"); }

	private static Data data() {
		if (data == null) {
			try {
				if (Files.exists(file())) {
					data = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), new TypeToken<Data>() {}.getType());
				}
			} catch (Exception ignored) {
				// Any read or parse failure discards the partial result, so defaults are used
				// instead.
				data = null;
			}
			if (data == null) data = new Data();
			if (data.favorites == null) data.favorites = new ArrayList<>(DEFAULT_FAVORITES);
			if (data.recent == null) data.recent = new ArrayList<>();
		}
		return data;
	}

	private static void save() {
		// When this system property is set, changes stay in memory only and the file is left
		// untouched.
		if (System.getProperty("velo.screenshotTour") != null) return;
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), GSON.toJson(data()), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
		}
	}

	public static List<net.bravovan.velo.module.Module> favorites() {
		return resolve(data().favorites);
	}

	public static List<net.bravovan.velo.module.Module> recent() {
		List<net.bravovan.velo.module.Module> list = resolve(data().recent);
		return list.isEmpty() ? favorites() : list;
	}

	private static List<net.bravovan.velo.module.Module> resolve(List<String> ids) {
		List<net.bravovan.velo.module.Module> out = new ArrayList<>();
		for (String id : ids) {
			net.bravovan.velo.module.ModuleRegistry.get(id).ifPresent(out::add);
		}
		return out;
	}

	public static boolean isFavorite(String id) {
		return data().favorites.contains(id);
	}

	public static void setFavorite(String id, boolean favorite) {
		// Removing first keeps each id at most once; re-favoriting an existing id moves it to the
		// end.
		data().favorites.remove(id);
		if (favorite) data().favorites.add(id);
		save();
	}

	public static void touch(String id) {
		data().recent.remove(id);
		// Example: recent [a, b, c], touch("c") gives [c, a, b].
		data().recent.add(0, id);
		while (data().recent.size() > MAX_RECENT) data().recent.remove(data().recent.size() - 1);
		save();
	}

	/** Flip a module, record it as recently touched and save the active profile. */
	public static void toggle(net.bravovan.velo.module.Module module) {
		module.setEnabled(!module.isEnabled());
		touch(module.id());
		// The profile is saved after the flip so that the new enabled state is included.
		net.bravovan.velo.client.profile.VeloProfileStore.saveActive();
	}

}
