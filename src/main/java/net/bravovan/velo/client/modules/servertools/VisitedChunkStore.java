/*
 * Stores the visited chunk keys through ConfigManager under the profiler's module id, as a list
 * wrapped in a record.
 */
package net.bravovan.velo.client.modules.servertools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

/** Persists the set of chunks the Chunk Load Profiler has visited. */
@Environment(EnvType.CLIENT)
final class VisitedChunkStore {
	private static final String MODULE_ID = "chunk-load-profiler";

	private VisitedChunkStore() {
	}

	@Environment(EnvType.CLIENT)
	record Data(List<String> visited) {
	}

	static Set<String> load() {
		Data data = ConfigManager.load(MODULE_ID, Data.class, new Data(new ArrayList<>()));
		// When nothing is stored, the default empty list applies; the HashSet copy collapses
		// duplicates and can be changed by the caller.
		return new HashSet<>(data.visited());
	}

	static void save(Set<String> visited) {
		// The list follows the set's iteration order, so the saved order is unspecified.
		ConfigManager.save(MODULE_ID, new Data(new ArrayList<>(visited)));
	}
}
