package net.bravovan.velo.client.gui.widget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

/**
 * Draws an aura emitter in the GUI as depth-sorted textured sprites. Every
 * emitter is simulated, its output is turned by a slow continuous yaw and a
 * small fixed tilt, the points are depth-sorted, and each is blitted as a
 * textured sprite from the 8×8 cell atlas. A simple silhouette is drawn
 * between the particles behind the figure and those in front of it, so the
 * orbit reads as 3D.
 *
 * <p>Each emitter is stepped at a fixed rate of 30 steps per second of wall
 * time, independent of how often the screen renders.
 */
@Environment(EnvType.CLIENT)
public final class AuraGuiRenderer {
	private AuraGuiRenderer() {
	}

	private static final class_2960 ATLAS = class_2960.method_60655("velo-client",
			"textures/cosmetics/aura/atlas.png");
	/** Fixed sim step rate and its wall-clock length (30 Hz). */
	private static final int STEPS_PER_SECOND = 30;
	/**
	 * 1_000_000_000 / 30 truncates to 33,333,333 ns, so steps run very slightly faster than 30 Hz.
	 */
	private static final long STEP_NANOS = 1_000_000_000L / STEPS_PER_SECOND;
	/** Flat cells render as squashed sprites seen near edge-on. */
	private static final float FLAT_SQUASH = 0.32f;
	/** cell packing: bits0-15 cell, bit16 flat. */
	private static final int FLAT_BIT = 0x10000;

	/** All arrays are allocated once, kept as fields, and grown by doubling on
	 *  demand, so the per-step projection callback doesn't allocate. */
	@Environment(EnvType.CLIENT)
	private static final class Frame {
		/**
		 * -1 marks a frame that has never been stepped, so the first draw steps at once without
		 * waiting for STEP_NANOS.
		 */
		int count = -1;
		long stepped;
		float[] x = new float[128], y = new float[128], depth = new float[128], size = new float[128];
		int[] argb = new int[128], cell = new int[128];
		long[] order = new long[128];

		void add(float px, float py, float pz, float s, int color, int c) {
			// Growth happens only when full; order is reallocated and not copied because step()
			// rewrites every key in it before reading.
			if (count == x.length) {
				int n = count * 2;
				x = Arrays.copyOf(x, n);
				y = Arrays.copyOf(y, n);
				depth = Arrays.copyOf(depth, n);
				size = Arrays.copyOf(size, n);
				argb = Arrays.copyOf(argb, n);
				cell = Arrays.copyOf(cell, n);
				// order must stay at least as long as the other arrays, since step() indexes it up
				// to count.
				order = new long[n];
			}
			x[count] = px;
			y[count] = py;
			depth[count] = pz;
			size[count] = s;
			argb[count] = color;
			cell[count] = c;
			count++;
		}
	}

	private static final Map<AuraEffects.Emitter, Frame> FRAMES = new WeakHashMap<>();
	/** Shared, cached emitters per (id, kind, settings). {@code FRAMES} is a
	 *  {@code WeakHashMap} keyed by emitter, so a caller that doesn't keep its
	 *  emitter reachable would lose its frame every time; this cache gives such
	 *  callers a stable, already-primed emitter. Bounded and access-ordered so
	 *  it doesn't grow without limit. */
	private static final Map<String, AuraEffects.Emitter> SHARED = new LinkedHashMap<String, AuraEffects.Emitter>(32,
			0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, AuraEffects.Emitter> eldest) {
			// The map is access-ordered, so the least recently used key is evicted once a 65th key
			// arrives.
			return size() > 64;
		}
	};

	/** Cached shared emitter for a stable key, pre-simulated for one second so
	 *  it never starts empty. */
	public static AuraEffects.Emitter shared(String id, AuraEffects.Kind kind, AuraEffects.Settings settings) {
		// The key includes settings.encode(), so any change to settings yields a separate emitter
		// and leaves the old one to age out.
		return SHARED.computeIfAbsent(id + "|" + kind + "|" + settings.encode(), k -> {
			AuraEffects.Emitter emitter = new AuraEffects.Emitter(kind);
			for (int i = 0; i < STEPS_PER_SECOND; i++) {
				// 30 steps of 1/30 s give one simulated second before the first draw.
				emitter.update(0.033333335f, settings, 0.0, 0.0, 0.0);
			}
			return emitter;
		});
	}

	private static int budget(float scale) {
		// The particle budget is scale × 3.2, clamped to 70..260; for example, scale 50 gives 160
		// and scale 10 gives 70.
		return Math.max(70, Math.min(260, Math.round(scale * 3.2f)));
	}

	/**
	 * Draw one emitter + its frame together with the figure silhouette.
	 * {@code scale} is the avatar's pixel scale (one model pixel ≈
	 * {@code scale/16}); particles scale with it.
	 *
	 * @param feetY screen y of the figure's feet
	 * @param scale avatar pixel scale
	 */
	public static void draw(class_332 context, AuraEffects.Emitter emitter, AuraEffects.Settings settings, float cx,
			float feetY, float scale) {
		Frame frame = FRAMES.computeIfAbsent(emitter, e -> new Frame());
		long now = System.nanoTime();
		// At most one step per 1/30 s of wall time, paused while a scroll
		// region is scrolling. The first priming step (count<0) always
		// happens immediately.
		if (frame.count < 0 || (now - frame.stepped >= STEP_NANOS && !VeloScrollRegion.scrolling())) {
			frame.stepped = now;
			// The minimum sprite size is 1.2 / scale in model units, so anything under about 1.2
			// screen pixels is dropped; scale is floored at 1 to avoid dividing by tiny values.
			step(frame, emitter, settings, now, budget(scale), 1.2f / Math.max(1f, scale));
		}
		boolean silhouetteDrawn = false;
		for (int k = 0; k < frame.count; k++) {
			// order holds plain indices after step(), already sorted far to near.
			int i = (int) frame.order[k];
			if (!silhouetteDrawn && frame.depth[i] > 0f) {
				// z axis points at the viewer, so z > 0 is nearer than the
				// figure: the silhouette lands between the far (behind) and
				// near (in front of) particles.
				silhouette(context, cx, feetY, scale);
				silhouetteDrawn = true;
			}
			sprite(context, cx + frame.x[i] * scale, feetY - frame.y[i] * scale, frame.size[i] * scale, frame.argb[i],
					frame.cell[i]);
		}
		if (!silhouetteDrawn)
			silhouette(context, cx, feetY, scale); // every particle is behind the figure
	}

	private static void step(Frame frame, AuraEffects.Emitter emitter, AuraEffects.Settings settings, long now,
			int budget, float minSize) {
		// The emitter's own tick clock gives the delta, so a step after a scroll pause may advance
		// by a longer time than 1/30 s.
		emitter.update(emitter.tick(now), settings, 0.0, 0.0, 0.0);
		// Slow continuous turn + a fixed tilt so the orbit shows its depth.
		// yaw around Y, then tilt around X.
		double yaw = (System.currentTimeMillis() / 4000.0);
		float cosP = (float) Math.cos(Math.toRadians(14.0));
		float sinP = (float) Math.sin(Math.toRadians(14.0));
		float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
		// The frame is refilled from scratch each step; the previous step's particles are
		// discarded.
		frame.count = 0;
		// Every piece of emitter output becomes one or more projected sprites.
		AuraEffects.Out out = new AuraEffects.Out() {
			@Override
			public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape) {
				if (alpha <= 0.02f)
					return;
				// Sprite size here is a full width, twice the emitter's size value.
				float px = size * 2.0f;
				if (px < minSize)
					return;
				// yaw → tilt; depth is kept for sorting
				float xr = x * cos - z * sin;
				float zr = x * sin + z * cos;
				float yr = y * cosP - zr * sinP;
				int a = Math.round(Math.min(1f, alpha) * 255f);
				// shapes that aren't upright are flagged flat and drawn squashed
				frame.add(xr, yr, zr, px, (a << 24) | (rgb & 0xFFFFFF),
						AuraEffects.cell(shape) | (AuraEffects.upright(shape) ? 0 : FLAT_BIT));
			}

			@Override
			public void panel(float x, float y, float z, float w, float h, float nx, float nz, int cell, int rgb,
					float alpha) {
				if (alpha <= 0.02f)
					return;
				// Panels seen edge-on shrink (down to 35%); those below the
				// pixel floor are dropped.
				float facing = Math.abs(nx * sin + nz * cos);
				float size = Math.max(w, h) * Math.max(0.35f, facing);
				if (size < minSize)
					return;
				float xr = x * cos - z * sin;
				float zr = x * sin + z * cos;
				float yr = y * cosP - zr * sinP;
				int a = Math.round(Math.min(1f, alpha) * 255f);
				frame.add(xr, yr, zr, size, (a << 24) | (rgb & 0xFFFFFF), cell);
			}

			@Override
			public void quad(float[] c, int cell, int rgb, float alpha) {
				// A quad becomes a single panel at its centre, sized by its edges.
				float x = (c[0] + c[3] + c[6] + c[9]) / 4f;
				float y = (c[1] + c[4] + c[7] + c[10]) / 4f;
				float z = (c[2] + c[5] + c[8] + c[11]) / 4f;
				float w = (float) Math.sqrt((c[9] - c[0]) * (c[9] - c[0])
						+ (c[10] - c[1]) * (c[10] - c[1]) + (c[11] - c[2]) * (c[11] - c[2]));
				float h = (float) Math.sqrt((c[3] - c[0]) * (c[3] - c[0])
						+ (c[4] - c[1]) * (c[4] - c[1]) + (c[5] - c[2]) * (c[5] - c[2]));
				// The normal (0,1) passes into panel's yaw formula, so facing becomes |cos yaw|.
				panel(x, y, z, w, h, 0f, 1f, cell, rgb, alpha);
			}

			@Override
			public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width, int rgb,
					float alpha) {
				// A beam becomes a line of six sprites along the segment.
				for (int i = 0; i <= 5; i++) {
					float t = i / 5f;
					sprite(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t,
							width * 1.4f, rgb, alpha * 0.6f, 0);
				}
			}
		};
		emitter.draw(settings, 0.0, 0.0, 0.0, out);
		// Bound the blit cost: when over budget keep the particles with the
		// largest alpha × size, then re-sort the kept ones by depth.
		// Sort keys are 64-bit (key<<32 | index) so the index stays
		// recoverable without a side array. The depth key maps the float to
		// an unsigned monotonic 32-bit value, so ascending order is far to
		// near.
		int n = frame.count;
		long[] order = frame.order;
		if (n > budget) {
			for (int i = 0; i < n; i++) {
				// Alpha 0..255 times size; both are non-negative, so their float bits order the
				// same way as their values.
				float w = (frame.argb[i] >>> 24) * frame.size[i];
				// Subtracting the float bits from MAX_VALUE makes the ascending sort put the
				// largest weights first.
				order[i] = (((long) (Integer.MAX_VALUE - Float.floatToIntBits(w))) << 32) | i;
			}
			Arrays.sort(order, 0, n);
			n = budget;
			for (int k = 0; k < n; k++) {
				// This keeps only the low 32 bits, the index, for the budget survivors.
				order[k] = (int) order[k];
			}
		} else {
			for (int i = 0; i < n; i++) {
				order[i] = i;
			}
		}
		// the index in the low bits keeps each key unique
		for (int k = 0; k < n; k++) {
			int i = (int) order[k];
			int bits = Float.floatToIntBits(frame.depth[i]);
			// For negative floats the bits are inverted and for positive ones the sign bit is set,
			// so unsigned order matches float order: -1 maps below 0, and 0 maps below 1.
			long mapped = bits < 0 ? ((~bits) & 0xFFFFFFFFL) : ((bits | 0x80000000L) & 0xFFFFFFFFL);
			order[k] = (mapped << 32) | i;
		}
		Arrays.sort(order, 0, n);
		for (int k = 0; k < n; k++) {
			// This strips the depth key, leaving only the index for draw().
			order[k] &= 0xFFFFFFFFL;
		}
		frame.count = n;
	}

	private static void sprite(class_332 context, float x, float y, float s, int argb, int cellAndFlags) {
		int cell = cellAndFlags & 0xFFFF;
		int size = Math.max(2, Math.round(s));
		boolean flat = (cellAndFlags & FLAT_BIT) != 0;
		// Flat cells keep full width, but their height is 32% of it; for example, s=10 gives a
		// 10×3 sprite.
		int height = flat ? Math.max(1, Math.round(s * FLAT_SQUASH)) : size;
		// screen-space: no pose push, so the GUI pose never rotates particles
		context.method_25293(class_10799.field_56883, ATLAS, Math.round(x - size / 2f), Math.round(y - height / 2f),
				(cell % 8) * 256f, (cell / 8) * 256f,
				size, height, 256, 256, 2048, 2048, argb);
	}

	/** Neutral dark figure painted at the feet position. */
	private static void silhouette(class_332 context, float cx, float feetY, float scale) {
		int color = 0xFF2A2A34;
		float px = scale / 16f;
		// The figure is 32 model pixels tall in total: head 8, body 12, legs 12, each scaled by
		// scale/16.
		VeloDraw.fillRounded(context, cx - 4f * px, feetY - 32f * px, 8f * px, 8f * px, px, color); // head
		VeloDraw.fillRounded(context, cx - 4f * px, feetY - 24f * px, 8f * px, 12f * px, px * 0.6f, color); // body
		VeloDraw.fillRounded(context, cx - 8f * px, feetY - 24f * px, 4f * px, 12f * px, px * 0.6f, 0xFF24242D); // arm L
		VeloDraw.fillRounded(context, cx + 4f * px, feetY - 24f * px, 4f * px, 12f * px, px * 0.6f, 0xFF24242D); // arm R
		VeloDraw.fillRounded(context, cx - 4f * px, feetY - 12f * px, 8f * px, 12f * px, px * 0.6f, 0xFF26262F); // legs
	}

}
