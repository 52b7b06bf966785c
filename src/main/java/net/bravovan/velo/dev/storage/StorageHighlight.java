package net.bravovan.velo.dev.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The guidance layer (everything in-world is cyan): a route of stops, each drawn as a box with a
 * guide beam rising over it and a HUD line pointing the way, plus the wanted items outlined in
 * open containers. A route times out after 10 minutes.
 */
@Environment(EnvType.CLIENT)
public final class StorageHighlight {

	@Environment(EnvType.CLIENT)
	private record Target(String world, String dim, double x, double y, double z, double w, double h, double d, String label, String hint) {}

	private static final List<Target> TARGETS = new ArrayList<>();
	private static int step;
	private static long until;

	private static Set<String> items = Set.of();
	private static long itemsUntil;

	/** Banner shown once a route or a one-shot pointer is done, and whether the current pointer
	 *  clears itself when reached. */
	private static String finished;
	private static long finishedUntil;
	private static boolean arriveOnReach;

	/** Id of the lead set by {@link #point}. */
	private static String leadId;

	private StorageHighlight() {
	}

	public static void register() {
		WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context -> renderWorld());
		HudElementRegistry.attachElementAfter(
				VanillaHudElements.CROSSHAIR,
				class_2960.method_60655("velo-client", "dev_storage_target"),
				(context, tickCounter) -> renderHud(context));
		// Each initialised screen gets its own after-render listener.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
				ScreenEvents.afterRender(screen).register(
						(s, context, mouseX, mouseY, tickDelta) -> renderSlots(s, context)));
	}

	/**
	 * A block-space stop: exactly the named block, optionally widened to span a chest's other half.
	 */
	private static Target blockTarget(String world, String dim, int bx, int by, int bz, int[] other,
			String label, String hint) {
		double minX = bx, minZ = bz, w = 1, d = 1;
		if (other != null) {
			minX = Math.min(bx, other[0]);
			minZ = Math.min(bz, other[2]);
			// Only x and z of the other half are used, so the box stays one block tall. Example:
			// bx 5, other x 6 gives minX 5, w 2.
			w = Math.abs(bx - other[0]) + 1;
			d = Math.abs(bz - other[2]) + 1;
		}
		return new Target(world, dim, minX, by, minZ, w, 1, d, label, hint);
	}

	private static void start(List<Target> targets, Set<String> frame) {
		TARGETS.clear();
		TARGETS.addAll(targets);
		step = 0;
		until = System.currentTimeMillis() + 600_000L;
		items = frame;
		// Slot outlines expire together with the route unless a caller overrides this.
		itemsUntil = until;
		finished = null;
		arriveOnReach = false;
		leadId = null;
	}

	/** Point at a spot: a one-block box with a guide beam, cleared once the player reaches it.
	 *  {@code id} names the lead so {@link #leading} can report it. */
	public static void point(String worldKey, String dimension, double x, double y, double z, String what,
			String id) {
		// Shifts by half a block so the one-block box is centred on the given point.
		start(List.of(new Target(worldKey, dimension, x - 0.5, y - 0.5, z - 0.5, 1, 1, 1, what, null)),
				Set.of());
		arriveOnReach = true;
		leadId = id;
	}

	/** The id of the lead being pointed at right now, or {@code null} when no target is active. */
	public static String leading() {
		return current() != null ? leadId : null;
	}

	/** Point at one block, optionally with the item to outline in containers. A null dimension
	 *  means there is no in-world target, only the slot outlines. */
	public static void block(String worldKey, String dimension, int bx, int by, int bz, int[] other,
			String what, String itemId) {
		start(dimension == null ? List.of() : List.of(blockTarget(worldKey, dimension, bx, by, bz, other,
						what, null)),
				itemId == null ? Set.of() : Set.of(itemId));
		// Overrides the 10-minute item timeout that start set.
		if (dimension == null) {
			// No in-world target: keep the slot outlines for two minutes.
			itemsUntil = System.currentTimeMillis() + 120_000L;
		}
	}

	/** Point at an entity: a two-block-tall box around it. */
	public static void entity(String worldKey, String dimension, double ex, double ey, double ez,
			String what, String itemId) {
		// A 0.8-wide box centred on the entity, rising from its feet.
		start(List.of(new Target(worldKey, dimension, ex - 0.4, ey, ez - 0.4, 0.8, 2, 0.8, what, null)),
				itemId == null ? Set.of() : Set.of(itemId));
	}

	/** Guide through the given stops in order, each with a hint of what to take there. */
	public static void route(String worldKey, List<StorageIndex.Stop> stops, Set<String> frame) {
		List<Target> targets = new ArrayList<>();
		for (StorageIndex.Stop stop : stops) {
			StringBuilder hint = new StringBuilder();
			// Example hint: one entry of 3 gives "take 3 <name>". Entries keep the map's iteration
			// order.
			stop.take().forEach((id, n) ->
					hint.append(hint.isEmpty() ? "take " : ", ").append(n).append(" ")
							.append(StorageIndex.name(id)));
			// floor rather than a cast, so -0.5 maps to block -1 and not 0.
			int bx = (int) Math.floor(stop.x());
			int by = (int) Math.floor(stop.y());
			int bz = (int) Math.floor(stop.z());
			targets.add(blockTarget(worldKey, stop.dim(), bx, by, bz,
					stop.container() == null ? null : stop.container().other, stop.label(),
					hint.toString()));
		}
		start(targets, frame);
	}

	/**
	 * step and finished are left as they are; start resets both.
	 */
	public static void clear() {
		TARGETS.clear();
		until = 0;
		itemsUntil = 0;
		leadId = null;
	}

	private static Target current() {
		// Null once the route times out, or once step runs past the last stop. Setting until to 0
		// ends the route.
		return System.currentTimeMillis() <= until && step < TARGETS.size() ? TARGETS.get(step) : null;
	}

	/** Whether the guide is shown in-world: same world and the dimension you stand in. */
	private static boolean visible(Target t) {
		return t != null && t.world() != null && t.world().equals(StorageStore.currentWorldKey())
				&& t.dim() != null && t.dim().equals(StorageStore.here());
	}

	/**
	 * Opening the current stop's container advances to the next stop; the last stop ends the route.
	 * Any ender chest also counts for an ender-chest stop, wherever it stands.
	 */
	static void onContainerOpened(int[] pos) {
		Target t = current();
		// Only whole block positions match: y must equal the box floor, and x and z must fall in
		// [x, x + w). A double chest at x 10 and 11 has x 10, w 2, so opening either half matches.
		boolean place = pos != null && t != null && pos[1] == (int) t.y()
				&& pos[0] >= t.x() && pos[0] < t.x() + t.w() && pos[2] >= t.z() && pos[2] < t.z() + t.d();
		// An ender-chest stop is recognised by its label matching the ender chest's display name,
		// not by position.
		boolean remote = t != null && "minecraft:ender_chest".equals(blockAt(pos))
				&& t.label().equals(StorageIndex.name("minecraft:ender_chest"));
		if (!place && !remote) {
			return;
		}
		step++;
		if (step >= TARGETS.size()) {
			until = 0;
			// A single-stop route ends without a banner.
			if (TARGETS.size() > 1) {
				finished = "Route done - you've been to every stop";
				finishedUntil = System.currentTimeMillis() + 4_000L;
			}
		}
	}

	private static String blockAt(int[] pos) {
		return pos == null ? null : StorageMc.blockId(pos[0], pos[1], pos[2]);
	}

	// The guide is drawn straight into the world at the debug-render phase: a thin beam rising
	// above the target with a fainter halo around it, and up close a box around the target itself.
	private static void renderWorld() {
		Target t = current();
		double[] me = StorageMc.playerPos();
		if (!visible(t) || me == null) {
			return;
		}
		double cx = t.x() + t.w() / 2, cz = t.z() + t.d() / 2;
		double top = t.y() + t.h();
		// The pulse only breathes the alpha.
		double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 400.0);

		// The beam: a thin cyan column rising 24 blocks above the target.
		double above = 24;
		class_12180.method_75541(
				new class_238(cx - 0.06, top + 0.1, cz - 0.06, cx + 0.06, top + above, cz + 0.06),
				class_12179.method_75539((144 + (int) (64.0 * pulse)) << 24 | 0x8FE6FF));

		// The beam's halo: a wider, fainter column around it.
		class_12180.method_75541(
				new class_238(cx - 0.18, top + 0.1, cz - 0.18, cx + 0.18, top + above, cz + 0.18),
				class_12179.method_75539(0x228FE6FF));

		// Within 24 blocks horizontally, outline the target itself.
		double dx = cx - me[0], dz = cz - me[2];
		// Compares squared horizontal distance, so no square root is needed.
		if (dx * dx + dz * dz < 24.0 * 24.0) {
			double grow = 0.004;
			class_12180.method_75541(
					new class_238(t.x() - grow, t.y() - grow, t.z() - grow,
							t.x() + t.w() + grow, top + grow, t.z() + t.d() + grow),
					class_12179.method_75536((160 + (int) (80.0 * pulse)) << 24 | 0x8FE6FF, 2.0F));
		}
	}

	// === HUD: the direction line, with the stop's hint below it ===
	private static void renderHud(class_332 ctx) {
		if (ClientCompat.currentScreen() != null) {
			return;
		}
		int sw = ctx.method_51421(), sh = ctx.method_51443();

		// While the banner lasts, it replaces all guidance lines.
		if (finished != null && System.currentTimeMillis() < finishedUntil) {
			drawLine(ctx, finished, sw, sh / 2 + 18, 0xFF8FF0A8);
			return;
		}
		Target t = current();
		double[] me = StorageMc.playerPos();
		if (t == null || me == null) {
			return;
		}
		// Stops are shown 1-based, for example "Stop 2/5: ".
		String prefix = TARGETS.size() > 1 ? "Stop " + (step + 1) + "/" + TARGETS.size() + ": " : "";

		if (!visible(t)) {	// only name where the target is
			String where = t.world() != null && t.world().equals(StorageStore.currentWorldKey())
					? "in the " + StorageStore.dimensionLabel(t.dim()) : "on another world";
			drawLine(ctx, prefix + t.label() + " is " + where, sw, sh / 2 + 18, 0xFFB8C4D6);
			return;
		}

		double cx = t.x() + t.w() / 2, cz = t.z() + t.d() / 2;
		double dx = cx - me[0];
		// Subtracting 1.6 measures from about eye height above me[1] to the middle of the box.
		double dy = (t.y() + t.h() / 2) - me[1] - 1.6;
		double dz = cz - me[2];
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (dist < 3 && arriveOnReach) {
			// A one-shot pointer has done its job: say so once and clear it.
			finished = t.label() + " - you're there";
			finishedUntil = System.currentTimeMillis() + 2_500L;
			// clear() leaves finished set, so the banner outlives the pointer. It must be set
			// before this call.
			clear();
			drawLine(ctx, finished, sw, sh / 2 + 18, 0xFF8FF0A8);
			return;
		}
		String text;
		if (dist < 3) {
			text = prefix + t.label() + " - right here";
		} else {
			// Measured so that +z is 0 degrees and -x is 90: dx -1, dz 0 gives atan2(1, 0) = 90.
			// It is compared against me[3], so both must use this convention.
			double bearing = Math.toDegrees(Math.atan2(-dx, dz));
			// Java's % keeps the sign, so adding 540 before the second % keeps the result
			// positive; the final -180 puts it in -180..180. Example: bearing 10, me[3] 350: (-340
			// + 540) % 360 - 180 = 20, so the target is to the right.
			double rel = ((bearing - me[3]) % 360 + 540) % 360 - 180;	// -180..180 from where you look
			String way = Math.abs(rel) < 25 ? "ahead"
					: Math.abs(rel) > 150 ? "behind you"
					: rel < 0 ? "to your left" : "to your right";
			String vert = dy > 3 ? ", above" : dy < -3 ? ", below" : "";
			text = prefix + t.label() + "  -  " + Math.round(dist) + "m " + way + vert;
		}
		// The stop's hint goes on a second, quieter line.
		drawLine(ctx, text, sw, sh / 2 + 18, 0xFFB8EEFF);
		if (t.hint() != null && !t.hint().isEmpty()) {
			drawLine(ctx, t.hint(), sw, sh / 2 + 31, 0xFFD6DCE6);
		}
	}

	private static void drawLine(class_332 ctx, String text, int sw, int cy, int color) {
		class_327 tr = class_310.method_1551().field_1772;
		int tw = tr.method_1727(text);
		int x = sw / 2 - tw / 2;
		ctx.method_25294(x - 4, cy - 3, x + tw + 4, cy + 11, 0x70000000);
		ctx.method_25303(tr, text, x, cy, color);
	}

	/** Outline wanted items where they actually sit. Alternates between two shades of cyan to stay visible on any background. */
	private static void renderSlots(class_437 screen, class_332 ctx) {
		if (items.isEmpty() || System.currentTimeMillis() > itemsUntil || !StorageMc.isContainerScreen(screen)) {
			return;
		}
		// Switches shade every 400 ms.
		int color = System.currentTimeMillis() / 400L % 2L == 0L ? 0xFF8FE6FF : 0xFFD0F6FF;

		for (StorageMc.ScreenSlot s : StorageMc.screenSlots(screen)) {
			if (holds(s.stack(), 0)) {
				// An 18-pixel frame drawn one pixel outside the slot position, as four 1-pixel
				// bars.
				int px = s.x() - 1, py = s.y() - 1;
				ctx.method_25294(px, py, px + 18, py + 1, color);
				ctx.method_25294(px, py + 17, px + 18, py + 18, color);
				ctx.method_25294(px, py, px + 1, py + 18, color);
				ctx.method_25294(px + 17, py, px + 18, py + 18, color);
			}
		}
	}

	/** Whether the stack is a wanted item or holds one inside it, up to three levels deep. */
	private static boolean holds(class_1799 stack, int depth) {
		if (StorageMc.isEmpty(stack)) {
			return false;
		}
		if (items.contains(StorageMc.itemId(stack))) {
			return true;
		}
		// Top-level depth is 0, so nested contents are searched down to depth 3 and no deeper.
		if (depth < 3) {
			for (class_1799 inner : StorageMc.nested(stack)) {
				if (holds(inner, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Display name for a container block, or "Container" when the block is unknown. */
	static String describe(String blockId) {
		// The id is lowercased before the name lookup.
		return blockId == null ? "Container" : StorageIndex.name(blockId.toLowerCase(Locale.ROOT));
	}
}
