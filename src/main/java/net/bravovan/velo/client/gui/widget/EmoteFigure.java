package net.bravovan.velo.client.gui.widget;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.emotes.EmoteGeometry;
import net.bravovan.velo.client.emotes.EmoteLibrary;
import net.bravovan.velo.client.emotes.Emotes;

/**
 * The preview figure that performs an emote live.
 *
 * <p>It builds six boxes (head / body / arm / arm / leg / leg) from the pose
 * via {@link EmoteGeometry}, turns them about the vertical axis and projects
 * them to screen as shaded, depth-sorted faces.
 *
 * <p>Timed effects fire on every animation cycle at the anchor they name,
 * projected through the same pose. Effect sprites are ordinary text glyphs
 * (● ✖ ♪ ⚡) that drift upwards and fade out.
 */
@Environment(EnvType.CLIENT)
public final class EmoteFigure {
	private EmoteFigure() {
	}

	// Pause at the rest pose after a non-looping emote before it repeats.
	private static final float REST_SECONDS = 0.9f;

	private static final int SKIN = 0xFFE3B08E;
	private static final int PANTS = 0xFF3D3F86;

	/**
	 * Weak keys let a caller's sprite state disappear once the caller drops its key.
	 */
	private static final Map<Object, State> STATES = new WeakHashMap<>();
	private static final Random RANDOM = new Random();

	@Environment(EnvType.CLIENT)
	private static final class State {
		final long start = System.nanoTime();
		/** Animation time up to which effects have already fired; −1 before
		 *  the first frame. */
		float firedUntil = -1f;
		final List<Sprite> sprites = new ArrayList<>();
	}

	@Environment(EnvType.CLIENT)
	private record Sprite(String glyph, int color, float x, float y, float vx, float vy,
					long born, float life) {
	}

	/**
	 * Draw one posed figure centre-aligned at ({@code cx}, {@code footY}).
	 * {@code key} owns the effect-sprite simulation.
	 */
	public static void draw(class_332 context, Object key, String emoteId, float cx, float footY,
			float scale, int accent) {
		State state = STATES.computeIfAbsent(key, k -> new State());
		EmoteLibrary.Emote emote = EmoteLibrary.get(emoteId);
		float t = (System.nanoTime() - state.start) / 1e9f;

		float[] pose = EmoteGeometry.restPose();
		if (emote != null) {
			float cycle = emote.durationSeconds() + (emote.loop() ? 0f : REST_SECONDS);
			// With non-looping emotes, time after the duration holds the rest pose for
			// REST_SECONDS before the cycle wraps.
			float local = t % cycle;
			if (local <= emote.durationSeconds())
				Emotes.poseAt(emote, local * emote.fps(), pose);
			fireEffects(state, emote, t, cycle, pose, cx, footY, scale);
		}

		// A fixed three-quarter angle (28°) wobbling ±12° so it never looks
		// frozen.
		float yaw = (float) Math.toRadians(28 + Math.sin(t * 0.6) * 12);
		drawPose(context, pose, cx, footY, scale, yaw, accent);
		drawSprites(context, state);

		// unknown emote: a spinner so the panel never looks broken
		if (emote == null)
			VeloDraw.strokeArc(context, cx, footY - 36f * scale, 4f, 1.5f, (t * 360f) % 360f, 260f, 0xC0FFFFFF);
	}

	/**
	 * Fires and draws the effect sprites of the emote currently playing in
	 * {@link Emotes#preview()}, without drawing a figure.
	 */
	public static void drawPreviewEffects(class_332 context, Object key, float cx, float footY,
			float scale) {
		Emotes.Playing playing = Emotes.preview();
		State state = STATES.computeIfAbsent(key, k -> new State());
		if (playing != null && !playing.stopping()) {
			EmoteLibrary.Emote emote = EmoteLibrary.get(playing.id);
			float t = playing.seconds();
			if (emote != null && t >= 0f) {
				float[] pose = new float[36];
				// The frame wraps at frameCount-1, and the max(1, ...) guard keeps a one-frame
				// emote from taking a modulo by zero.
				Emotes.poseAt(emote, (t * emote.fps()) % Math.max(1, emote.frameCount() - 1), pose);
				// Preview effects use durationSeconds as the cycle and add no rest gap.
				fireEffects(state, emote, t, emote.durationSeconds(), pose, cx, footY, scale);
			}
		}
		drawSprites(context, state);
	}

	/**
	 * Project and depth-sort the six parts and rasterise their faces.
	 * Z grows away from the viewer; faces are orientation-corrected, culled
	 * when facing away, then drawn back-to-front.
	 *
	 * @param yaw  radians, rotation about the vertical axis
	 */
	public static void drawPose(class_332 context, float[] pose, float cx, float footY,
			float scale, float yaw, int accent) {
		float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
		@Environment(EnvType.CLIENT)
		record Face(float depth, float[] xy, int color) {
		}
		List<Face> faces = new ArrayList<>();
		int shirt = accent | 0xFF000000;
		int[] colors = {SKIN, shirt, SKIN, SKIN, PANTS, PANTS};

		for (int part = 0; part < 6; part++) {
			float[] c = EmoteGeometry.corners(pose, part);
			// yaw about Y, then project: screen-x = cx + x, screen-y grows down
			float[] r = new float[24];
			for (int i = 0; i < 8; i++) {
				float x = c[i * 3], z = c[i * 3 + 2];
				// This rotation about Y uses the opposite sign from AuraGuiRenderer's yaw.
				r[i * 3] = x * cos + z * sin;
				r[i * 3 + 1] = c[i * 3 + 1];
				r[i * 3 + 2] = -x * sin + z * cos;
			}
			for (int[] f : EmoteGeometry.FACES) {
				// winding-independent orientation fix: flip the normal if it
				// points against box centre → face centre
				float[] a = {r[f[0] * 3], r[f[0] * 3 + 1], r[f[0] * 3 + 2]};
				float[] b = {r[f[1] * 3], r[f[1] * 3 + 1], r[f[1] * 3 + 2]};
				float[] d = {r[f[3] * 3], r[f[3] * 3 + 1], r[f[3] * 3 + 2]};
				float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
				float vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
				float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
				float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				if (len < 1e-4f)
					continue;
				nx /= len;
				ny /= len;
				nz /= len;
				float mx = 0, my = 0, mz = 0;
				for (int i = 0; i < 8; i++) {
					mx += r[i * 3] / 8f;
					my += r[i * 3 + 1] / 8f;
					mz += r[i * 3 + 2] / 8f;
				}
				float fx = (a[0] + r[f[2] * 3]) / 2f - mx;
				float fy = (a[1] + r[f[2] * 3 + 1]) / 2f - my;
				float fz = (a[2] + r[f[2] * 3 + 2]) / 2f - mz;
				// The face centre is taken as the midpoint of diagonal corners 0 and 2, and
				// comparing the normal with its offset from the box centre makes the normal point
				// outwards.
				if (nx * fx + ny * fy + nz * fz < 0f) {
					nx = -nx;
					ny = -ny;
					nz = -nz;
				}
				if (nz > 0.02f)
					continue; // back-face cull (normal along +z, away from camera)
				// fixed key light
				float light = 0.55f + 0.45f * Math.max(0f, -0.45f * nx - 0.6f * ny - 0.65f * nz);
				float[] xy = new float[8];
				float depth = 0f;
				for (int k = 0; k < 4; k++) {
					int corner = f[k];
					xy[k * 2] = cx + r[corner * 3] * scale;
					// y = 24 is the feet
					xy[k * 2 + 1] = footY + (r[corner * 3 + 1] - 24f) * scale;
					depth += r[corner * 3 + 2];
				}
				faces.add(new Face(depth / 4f, xy, shade(colors[part], light)));
			}
		}

		// The sort is by descending depth: larger z is farther away, so far faces are drawn first.
		faces.sort(Comparator.comparingDouble(f -> -f.depth()));
		VeloDraw.beginBatch();
		for (Face f : faces) {
			float[] p = f.xy();
			VeloDraw.fillQuad(context, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], f.color());
		}
		VeloDraw.endBatch(context);
	}

	//  effect sprites

	private static int shade(int argb, float light) {
		int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * light));
		int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * light));
		int b = Math.min(255, Math.round((argb & 0xFF) * light));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/** Fires every event whose time, in any cycle, lies after the last call's
	 *  time and no later than {@code t}. */
	private static void fireEffects(State state, EmoteLibrary.Emote emote, float t, float cycle,
			float[] pose, float cx, float footY, float scale) {
		float from = state.firedUntil;
		// firedUntil is updated before firing, so each call covers the half-open range (from, t].
		state.firedUntil = t;
		if (from < 0f)
			from = -0.001f; // first frame: fire everything from the start
		int first = (int) Math.floor(Math.max(0f, from) / cycle);
		int last = (int) Math.floor(t / cycle);

		float[] point = new float[3];
		for (int k = first; k <= last; k++) {
			for (EmoteLibrary.Event e : emote.events()) {
				float at = k * cycle + e.t();
				// skip events already fired or not yet due
				if (e.fx() == null || at <= from || at > t)
					continue;
				String bone = anchorOf(e.at());
				EmoteGeometry.anchor(pose, bone, point);
				float ax = cx + point[0] * scale;
				float ay = footY + (point[1] - 24f) * scale;
				// Each event spawns count/4 glyphs, clamped to 1..6; for example, count 10 gives
				// 2.
				int n = Math.min(6, Math.max(1, e.fx().count() / 4));
				for (int i = 0; i < n; i++) {
					String glyph = glyph(e.fx().cells()[RANDOM.nextInt(e.fx().cells().length)],
							e.fx().text());
					int color = e.fx().colors()[RANDOM.nextInt(e.fx().colors().length)];
					// A colour of -1 stands for a random hue at 0.6 saturation and full
					// brightness.
					if (color == -1)
						color = Color.HSBtoRGB(RANDOM.nextFloat(), 0.6f, 1f);
					// min(1.2, ...) caps the inner value at 1.2, and max(3, ...) keeps spread at
					// least 3 px.
					float spread = Math.max(3f, Math.min(1.2f, e.fx().radius() + e.fx().speed() * 0.3f)
							* 16f * scale);
					state.sprites.add(new Sprite(glyph, 0xFF000000 | color,
							ax + (RANDOM.nextFloat() - 0.5f) * spread,
							ay + (RANDOM.nextFloat() - 0.5f) * spread,
							(RANDOM.nextFloat() - 0.5f) * 10f, -10f - RANDOM.nextFloat() * 10f,
							System.nanoTime(), 0.9f + RANDOM.nextFloat() * 0.5f));
				}
			}
		}
		// keep only the newest 40 sprites
		if (state.sprites.size() > 40)
			state.sprites.subList(0, state.sprites.size() - 40).clear();
	}

	/** Maps an event's anchor name to an anchor of the figure. */
	private static String anchorOf(String at) {
		if (at != null && at.startsWith("@"))
			return "chest"; // markers float at the torso
		// A null anchor maps to "chest", and any name not listed passes through unchanged to
		// EmoteGeometry.anchor.
		return switch (at == null ? "chest" : at) {
			case "ground", "front" -> "feet";
			case "above" -> "head";
			default -> at == null ? "chest" : at;
		};
	}

	private static String glyph(int cell, String text) {
		return switch (cell) {
			case 0, 7 -> "●";
			case 3 -> "❤";
			case 4 -> "♪";
			case 5 -> "♫";
			case 8 -> "◯";
			case 9 -> "❄";
			case 10 -> "ᴥ";
			case 11 -> "☁";
			case 12 -> "Z";
			case 13 -> "•";
			case 14 -> "▲";
			case 15 -> "■";
			case 16 -> "☠";
			case 17 -> "⚡";
			case 18 -> "✖";
			case 19 -> "@";
			case 21 -> "○";
			default -> {
				// Cells 22..31 show the first character of the event text, or "!" if the text is
				// blank.
				if (cell >= 22 && cell <= 31)
					yield text != null && !text.isBlank() ? text.substring(0, 1) : "!";
				yield RANDOM.nextBoolean() ? "✦" : "✧";
			}
		};
	}

	private static void drawSprites(class_332 context, State state) {
		long now = System.nanoTime();
		class_327 renderer = class_310.method_1551().field_1772;
		// Expired sprites are removed before drawing, so fade stays between 0 and 1 in the loop.
		state.sprites.removeIf(s -> (now - s.born()) / 1e9f > s.life());
		for (Sprite s : state.sprites) {
			float age = (now - s.born()) / 1e9f;
			float fade = 1f - (age / s.life());
			// Alpha is floored at 8, so a fading sprite never fully vanishes before it is removed.
			int alpha = Math.max(8, Math.round(255f * fade));
			int x = Math.round(s.x() + s.vx() * age);
			int y = Math.round(s.y() + s.vy() * age);
			context.method_51433(renderer, s.glyph(),
					x - renderer.method_1727(s.glyph()) / 2, y - 4, (alpha << 24) | (s.color() & 0xFFFFFF),
					true);
		}
	}
}
