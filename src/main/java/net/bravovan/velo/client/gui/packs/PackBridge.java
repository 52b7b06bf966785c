package net.bravovan.velo.client.gui.packs;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5369;
import net.minecraft.class_5375;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_630;
import net.minecraft.class_7367;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The pack editor's seam to Minecraft's pack machinery — resource-pack management, the vanilla
 * Resource Packs screen, game resources, the clipboard and model layers. Pack entries cross this
 * boundary as plain {@code Object}s.
 */
@Environment(EnvType.CLIENT)
public final class PackBridge {
	private PackBridge() {
	}

	/** A managed resource-pack dialog (selected + available list). */
	@Environment(EnvType.CLIENT)
	public static final class Model {
		final Object handle;
		/**
		 * Cache from pack id to registered icon texture, filled lazily by the organizer's icon
		 * lookup; its textures are freed by releaseIcons.
		 */
		final Map<String, class_2960> icons;

		private Model(Object handle, Map<String, class_2960> icons) {
			this.handle = handle;
			this.icons = icons;
		}
	}

	/**
	 * Build a {@link Model} over the client's current pack state; {@code onChanged} fires whenever the
	 * selection or order changes.
	 */
	public static Model newModel(Runnable onChanged) {
		class_310 client = class_310.method_1551();
		Map<String, class_2960> icons = new HashMap<>();
		class_5369 organizer = new class_5369(
			pack -> onChanged.run(),
			entry -> icons.computeIfAbsent(entry.method_14463(), id -> loadIcon(entry)),
			client.method_1520(),
			manager -> client.field_1690.method_49598(manager)
		);
		return new Model(organizer, icons);
	}

	/** Rescan the pack directory, resetting the dialog to its just-opened state. */
	public static void rescan(Model model) {
		((class_5369) model.handle).method_29981();
		// Free the cached icon textures; icons are loaded again on the next lookup.
		releaseIcons(model);
	}

	/** Apply the dialog's current selection and order. */
	public static void commit(Model model) {
		((class_5369) model.handle).method_29642();
	}

	/** The dialog's current selection. */
	public static List<Object> selected(Model model) {
		List<Object> out = new ArrayList<>();
		((class_5369) model.handle).method_29643().forEach(out::add);
		return out;
	}

	/** The dialog's current non-selected entries. */
	public static List<Object> available(Model model) {
		List<Object> out = new ArrayList<>();
		((class_5369) model.handle).method_29639().forEach(out::add);
		return out;
	}

	public static void releaseIcons(Model model) {
		for (class_2960 id : model.icons.values())
			if (!id.equals(UNKNOWN_ICON)) class_310.method_1551().method_1531().method_4615(id);
		// Cleared so the next lookup loads and registers a fresh texture.
		model.icons.clear();
	}

	// ---- entry reads — arguments cross as Objects; the cast lives only here ---------------------
	private static class_5369.class_5371 asEntry(Object entry) {
		return (class_5369.class_5371) entry;
	}

	public static String id(Object entry) {
		return asEntry(entry).method_48276();
	}

	public static class_2561 title(Object entry) {
		return asEntry(entry).method_29650();
	}

	public static class_2561 description(Object entry) {
		return asEntry(entry).method_29651();
	}

	public static class_2960 icon(Object entry) {
		return asEntry(entry).method_30286();
	}

	public static boolean compatible(Object entry) {
		return asEntry(entry).method_29648().method_14437();
	}

	/** "Older version" / "Newer version" when vanilla flags the pack, else null. */
	public static String versionBadge(Object entry) {
		// Classifies by enum constant name: any name containing OLD or NEW gets a badge, and every
		// other value yields null.
		String name = ((Enum<?>) asEntry(entry).method_29648()).name();
		return name.contains("OLD") ? "Older version" : name.contains("NEW") ? "Newer version" : null;
	}

	public static class_2561 compatibilityNote(Object entry) {
		return asEntry(entry).method_29648().method_14439();
	}

	public static class_2561 compatibilityQuestion(Object entry) {
		return asEntry(entry).method_29648().method_14438();
	}

	public static boolean fixed(Object entry) {
		return asEntry(entry).method_29654();
	}

	public static boolean required(Object entry) {
		return asEntry(entry).method_29655();
	}

	public static boolean isSelected(Object entry) {
		return asEntry(entry).method_29660();
	}

	public static boolean canSelect(Object entry) {
		return asEntry(entry).method_29661();
	}

	public static boolean canUnselect(Object entry) {
		return asEntry(entry).method_29662();
	}

	public static void select(Object entry) {
		asEntry(entry).method_29656();
	}

	public static void unselect(Object entry) {
		asEntry(entry).method_29657();
	}

	public static boolean canMoveUp(Object entry) {
		return asEntry(entry).method_29663();
	}

	public static boolean canMoveDown(Object entry) {
		return asEntry(entry).method_29664();
	}

	public static void moveUp(Object entry) {
		asEntry(entry).method_29658();
	}

	public static void moveDown(Object entry) {
		asEntry(entry).method_29659();
	}

	// ---- pack icon (the pack's pack.png, registered as a texture) -------------------------------
	/** Fallback icon when a pack ships no {@code pack.png}. */
	static final class_2960 UNKNOWN_ICON = class_2960.method_60656("textures/misc/unknown_pack.png");

	private static int iconCounter;

	private static class_2960 loadIcon(class_3288 handler) {
		// The pack is opened only to read its icon and is closed by try-with-resources afterwards.
		try (class_3262 pack = handler.method_14458()) {
			class_7367<InputStream> stream = pack.method_14410("pack.png");
			// A pack with no pack.png gets the shared placeholder, which releaseIcons skips.
			if (stream == null) return UNKNOWN_ICON;
			try (InputStream in = stream.get()) {
				return registerIcon(class_1011.method_4309(in));
			}
		} catch (Exception e) {
			return UNKNOWN_ICON; // unreadable icon just gets the placeholder
		}
	}

	private static class_2960 registerIcon(class_1011 image) {
		// The counter gives each icon a distinct id even when two packs share a name.
		class_2960 id = class_2960.method_60655("velo-client", "pack_icon/" + (iconCounter++));
		class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "velo pack icon", image));
		return id;
	}

	// ---- screens ---------------------------------------------------------------------------------
	/** Is this the vanilla Resource Packs screen? */
	public static boolean isResourcePackScreen(class_437 screen) {
		// The type check alone is not enough; the title must also match the Resource Packs title,
		// compared as rendered strings.
		return screen instanceof class_5375 && screen.method_25440().getString().equals(class_2561.method_43471("resourcePack.title").getString());
	}

	public static void closeVanillaScreen(class_437 screen) {
		screen.method_25419();
	}

	/** Open the real Minecraft Resource Packs dialog; its Done returns to {@code parent}. */
	public static void openVanillaScreen(class_437 parent) {
		class_310 client = class_310.method_1551();
		client.method_1507(new class_5375(client.method_1520(),
			manager -> {
				client.field_1690.method_49598(manager);
				// Saving the pack choice runs before returning to parent, so parent sees the
				// applied packs.
				client.method_1507(parent);
			}, client.method_1479(), class_2561.method_43471("resourcePack.title")));
	}

	/** The resource-pack directory. */
	public static Path packDir() {
		return class_310.method_1551().method_1479();
	}

	/** Reload the client's resources. */
	public static void reloadResources() {
		class_310 client = class_310.method_1551();
		client.method_1521();
	}

	/** The running client's resource-pack format. */
	public static int packFormat() {
		return class_155.method_16673().method_70592(class_3264.field_14188).comp_4416();
	}

	// ---- the game's own assets -------------------------------------------------------------------
	/** Namespaced ids ({@code ns:path}) of the game's resources under {@code folder} ending in {@code suffix}. */
	public static List<String> listGame(String folder, String suffix) {
		List<String> out = new ArrayList<>();
		try {
			Map<class_2960, class_3298> found = class_310.method_1551().method_1478().method_14488(
				folder, location -> location.method_12832().endsWith(suffix));
			// Entries come from map keys, so their order is not defined.
			for (class_2960 id : found.keySet())
				out.add(id.method_12836() + ":" + id.method_12832());
		} catch (RuntimeException e) {
			// Listing failed — return what was collected.
		}
		return out;
	}

	/** Bytes of a game file by {@code ns:path} (namespace defaults to minecraft), or null when missing or unreadable. */
	public static byte[] readGame(String nsPath) {
		int colon = nsPath.indexOf(':');
		// An id with no colon falls back to the minecraft namespace; readGameStack has no such
		// fallback.
		String ns = colon < 0 ? "minecraft" : nsPath.substring(0, colon);
		String path = colon < 0 ? nsPath : nsPath.substring(colon + 1);
		try {
			class_2960 id = class_2960.method_60655(ns, path);
			Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(id);
			if (resource.isEmpty()) return null;
			try (InputStream in = resource.get().method_14482()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Bytes of every pack's copy of a game file by {@code ns:path}. */
	public static List<byte[]> readGameStack(String nsPath) {
		List<byte[]> out = new ArrayList<>();
		int colon = nsPath.indexOf(':');
		try {
			// With no colon, indexOf gives -1 and substring throws, so the result is an empty
			// list.
			class_2960 id = class_2960.method_60655(nsPath.substring(0, colon), nsPath.substring(colon + 1));
			// One entry per pack that supplies the file, each read in full.
			for (class_3298 resource : class_310.method_1551().method_1478().method_14489(id))
				try (InputStream in = resource.method_14482()) {
					out.add(in.readAllBytes());
				}
		} catch (Exception e) {
			// Unreadable id or resource — return what was read so far.
		}
		return out;
	}

	// ---- clipboard -------------------------------------------------------------------------------
	public static String clipboard() {
		return class_310.method_1551().field_1774.method_1460();
	}

	public static void setClipboard(String text) {
		class_310.method_1551().field_1774.method_1455(text);
	}

	// ---- model preview — vanilla's model-layer registry and root model geometry. ----------------
	/** Every registered model layer as {@code "<layer>#<variant>"}. */
	public static List<String> entityLayers() {
		List<String> out = new ArrayList<>();
		class_5602.method_32076().forEach(layer -> out.add(layer.comp_2995() + "#" + layer.comp_2996()));
		return out;
	}

	/** The root model part's every quad as {@code x,y,z,u,v} vertex runs (null on no match). */
	public static float[] entityQuads(String layer) {
		List<Float> out = new ArrayList<>();
		try {
			class_5601 key = class_5602.method_32076()
				.filter(candidate -> (candidate.comp_2995() + "#" + candidate.comp_2996()).equals(layer))
				.findFirst().orElse(null);
			if (key == null) return null;
			class_630 root = class_310.method_1551().method_31974().method_32072(key);
			// Walk every cuboid with its part's pose applied.
			root.method_35745(new class_4587(), (pose, path, index, cuboid) -> {
				Matrix4f matrix = pose.method_23761();
				for (class_630.class_593 quad : cuboid.field_3649)
					for (class_630.class_618 vertex : quad.comp_3184()) {
						Vector3f p = matrix.transformPosition(
							vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), new Vector3f());
						out.add(p.x);
						out.add(p.y);
						out.add(p.z);
						// Each vertex appends five floats: the posed x, y, z followed by its u, v
						// texture coordinates.
						out.add(vertex.comp_3187());
						out.add(vertex.comp_3188());
					}
			});
		} catch (RuntimeException e) {
			// Values gathered before the failure are discarded along with it.
			return null; // a layer that fails to build yields no preview
		}
		float[] quads = new float[out.size()];
		for (int i = 0; i < quads.length; i++) quads[i] = out.get(i);
		return quads;
	}
}
