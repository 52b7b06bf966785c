/*
 * Builds, on each call, the list of render passes for a chained wing cosmetic: the model's wing
 * halves with colour and chrome layers, animated dark, glow and shine overlays, and four simulated
 * hanging chains, two of which end in a blade. prep derives per-model data from the mesh's atlas
 * coordinates once and caches it per model. Per-wearer scratch buffers and rope states live in a
 * map keyed by the caller's wearer key. frame is the entry point: it fills reused buffers, emits
 * cutout, blend and glow passes, then calls chains, which steps a Verlet simulation and meshes
 * links and blades through chainMesh and its helpers. When a World is given, rope nodes live in
 * world space and are mapped back to body space for collision and meshing.
 */
package net.bravovan.velo.client.cosmetics.wings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds only static members, and its caches PREP, WEARERS and FILLS are shared by every caller.
 */
public final class ChainWings {
	public static final String ID = "chainwings";

	/**
	 * Atlas size in pixels, so a uv of u corresponds to pixel column u * AW.
	 */
	static final int AW = 4096, AH = 2048;
	/**
	 * Pixel column where the tinted mono copy of the wing layout starts. CXR (2032) is where the
	 * chrome copy starts, and prep adds BX / AW and CXR / AW to the model's u.
	 */
	static final int BX = 1016, CXR = 2 * BX;
	static final int RW = 1008, RH = 3 * 500;
	/**
	 * Layout space is atlas pixels divided by K and shifted by (CX0, CY0), and the ChainWingsCells
	 * grids use cells of CELL layout units. For example, atlas pixel (260, 140) becomes (106.67,
	 * 66.67), which is cell (22, 12).
	 */
	static final int K = 3, CX0 = 20, CY0 = 20, CELL = 4;
	static final int GU = 84, GV = 125;

	/**
	 * The flow strip sampled by the glow and shine overlays starts at pixel (3072, 0), and the
	 * overlay v coordinate advances FP pixels per unit.
	 */
	static final int FLX = 3072, FLY = 0, FLW = 1024, FP = 1024;
	/**
	 * The dark strip sampled by the dark overlay starts at pixel (0, 1520), and v advances DP
	 * pixels per unit.
	 */
	static final int DKX = 0, DKY = 1520, DKW = 1024, DP = 256;
	/**
	 * A 16 by 256 pixel band of chain shading. ring and stud sample a single column of it, running
	 * down its height.
	 */
	static final int ST_X = 1100, ST_Y = 1520, ST_W = 16, ST_H = 256;

	/**
	 * Pivot and chain anchors in layout space. ANCHORS holds two (x, y) pairs, one for each rope
	 * hung from a half.
	 */
	static final float PIV_X = 318f, PIV_Y = 268f;
	static final float[] ANCHORS = { 242f, 244f, 296f, 304f };

	public static final int CUTOUT = 0, BLEND = 1, GLOW = 2;

	/**
	 * Seconds per animation cycle. frame divides time by this, so the glow overlay repeats every
	 * 2.2 s.
	 */
	private static final float LOOP = 2.2f;
	/**
	 * Glow colour used when tint is negative, meaning the wearer's own texture is drawn.
	 */
	private static final int OWN_GLOW = 0xFF6A72;

	private ChainWings() {}

	public static boolean is(String id) {
		return ID.equals(id);
	}

	/**
	 * quads holds four vertex indices per quad into data (six floats per vertex, position then
	 * normal) and into uv (two floats per vertex). colors holds one ARGB per vertex, or is null.
	 * key names the pass across frames, and version is one fresh object shared by the passes built
	 * together.
	 */
	public record Pass(int layer, int[] quads, int vertexCount, float[] data, float[] uv, int[] colors,
			Object key, Object version) {}

	/**
	 * Body yaw is in degrees. A null World keeps chains in model space.
	 */
	public record World(double x, double y, double z, float bodyYaw) {}

	/**
	 * Data derived once per model half by prep and shared by every wearer of that model.
	 */
	private static final class Half {
		int[] quads;
		/**
		 * These index the 2n overlay vertices built in frame: the first n are pushed along the
		 * normal, the last n against it.
		 */
		int[] innerOff;
		int[] chromeOff;

		float[] uvMono;
		float[] uvChrome;

		/**
		 * Polar coordinates around PIV, normalised to [0, 1] over all halves of the model
		 * together.
		 */
		float[] radius;
		float[] across;

		/**
		 * edge and darkColors have 2n entries, with the same weight repeated for both overlay
		 * copies.
		 */
		float[] edge;
		int[] darkColors;
		/**
		 * Indices of the vertices nearest each ANCHORS point, where the chains attach.
		 */
		int[] anchors = new int[2];
	}

	/**
	 * Weak keys let cached data go once a model is otherwise unreachable. An entry is only written
	 * on a cache miss, so changes to a model's mesh after its first use are not picked up.
	 */
	private static final Map<WingModel, Half[]> PREP = new WeakHashMap<>();

	/**
	 * Returns false for any cell outside the grid, so vertices off the grid count as unflagged.
	 */
	private static boolean flag(String[] rows, int i, int j) {
		return j >= 0 && j < rows.length
				&& i >= 0 && i < rows[j].length()
				&& rows[j].charAt(i) == '1';
	}

	/**
	 * On a cache miss, maps each vertex into layout space, builds quads and overlay index lists,
	 * reads edge weights and finds anchor vertices. Polar values are normalised only after every
	 * half has been visited.
	 */
	private static Half[] prep(WingModel m) {
		Half[] cached = PREP.get(m);
		if (cached != null) return cached;

		Half[] out = new Half[m.halves.length];

		// rMax starts at 0.001, so a model whose vertices all sit on the pivot still divides
		// safely.
		float rMax = 0.001f, aMin = Float.MAX_VALUE, aMax = -Float.MAX_VALUE;
		for (int h = 0; h < out.length; h++) {
			WingModel.Half src = m.halves[h];
			Half p = new Half();
			int n = src.vertexCount();

			float[] cx = new float[n], cy = new float[n];
			p.uvMono = new float[n * 2];
			p.uvChrome = new float[n * 2];
			p.radius = new float[n];
			p.across = new float[n];
			for (int v = 0; v < n; v++) {
				float u = src.uv[v * 2], w = src.uv[v * 2 + 1];
				// For example, u = 0.25 and w = 0.5 give cx = 20 + 341.33 = 361.33 and cy = 20 +
				// 341.33 = 361.33.
				cx[v] = CX0 + u * AW / K;
				cy[v] = CY0 + w * AH / K;

				// This shifts the model's u right by BX pixels, so u = 0.1 becomes 0.1 + 0.248 =
				// 0.348 in the mono copy.
				p.uvMono[v * 2] = u + BX / (float) AW;
				p.uvMono[v * 2 + 1] = w;
				p.uvChrome[v * 2] = u + CXR / (float) AW;
				p.uvChrome[v * 2 + 1] = w;

				float dx = cx[v] - PIV_X, dy = cy[v] - PIV_Y;
				p.radius[v] = (float) Math.sqrt(dx * dx + dy * dy);
				// Negating dx mirrors the angle about the vertical. atan2 returns a value in (-π,
				// π], which is later rescaled.
				p.across[v] = (float) Math.atan2(dy, -dx);
				rMax = Math.max(rMax, p.radius[v]);
				aMin = Math.min(aMin, p.across[v]);
				aMax = Math.max(aMax, p.across[v]);
			}

			int[] t = src.triangles;
			// Each cell spans six triangle indices, and only positions 0, 1, 2 and 5 are read as
			// the quad's corners.
			int cells = t.length / 6;
			p.quads = new int[cells * 4];
			List<Integer> inner = new ArrayList<>(), chrome = new ArrayList<>();
			for (int c = 0; c < cells; c++) {
				int a = t[c * 6], b = t[c * 6 + 1], vc = t[c * 6 + 2], d = t[c * 6 + 5];
				p.quads[c * 4] = a;
				p.quads[c * 4 + 1] = b;
				p.quads[c * 4 + 2] = vc;
				p.quads[c * 4 + 3] = d;
				// A cell is classified by its first corner. INNER is tested before CHROME, and
				// cells in neither get no overlay.
				int ci = Math.round((cx[a] - CX0) / CELL), cj = Math.round((cy[a] - CY0) / CELL);
				List<Integer> into = flag(ChainWingsCells.INNER, ci, cj) ? inner
						: flag(ChainWingsCells.CHROME, ci, cj) ? chrome : null;
				if (into != null) {
					into.add(a);
					into.add(b);
					into.add(vc);
					into.add(d);
				}
			}

			p.edge = new float[n * 2];
			p.darkColors = new int[n * 2];
			for (int v = 0; v < n; v++) {
				int ci = Math.round((cx[v] - CX0) / CELL), cj = Math.round((cy[v] - CY0) / CELL);
				// EDGE digits map '0' to '9' onto ninths. For example, '6' gives 0.667 and an
				// alpha of 170. A vertex off the grid gets 0.
				float e = cj >= 0 && cj < ChainWingsCells.EDGE.length
						&& ci >= 0 && ci < ChainWingsCells.EDGE[cj].length()
						? (ChainWingsCells.EDGE[cj].charAt(ci) - '0') / 9f : 0f;

				p.edge[v] = p.edge[v + n] = e;
				// Only alpha is set, with black rgb, so the dark pass darkens in proportion to the
				// edge weight.
				p.darkColors[v] = p.darkColors[v + n] = Math.round(255 * e) << 24;
			}
			p.innerOff = lifted(inner, src.geometry, n);
			p.chromeOff = lifted(chrome, src.geometry, n);

			// nearest vertex to each chain anchor point
			for (int k = 0; k < 2; k++) {
				// Squared distances are compared. On a tie the earlier vertex is kept.
				float best = Float.MAX_VALUE;
				for (int v = 0; v < n; v++) {
					float dx = cx[v] - ANCHORS[k * 2], dy = cy[v] - ANCHORS[k * 2 + 1];
					if (dx * dx + dy * dy < best) {
						best = dx * dx + dy * dy;
						p.anchors[k] = v;
					}
				}
			}

			out[h] = p;
		}

		for (Half p : out)
			for (int v = 0; v < p.radius.length; v++) {
				p.radius[v] /= rMax;
				// Maps aMin to 0 and aMax to 1, using a floor of 0.001 on the span so a zero span
				// cannot divide by zero.
				p.across[v] = (p.across[v] - aMin) / Math.max(0.001f, aMax - aMin);
			}

		PREP.put(m, out);
		return out;
	}

	// splits quads into a front copy and a reversed back copy, choosing sides by face normal
	private static int[] lifted(List<Integer> q, float[] geo, int n) {
		// The output is all front quads, then the same quads reversed, so it holds twice as many
		// indices as q.
		int[] out = new int[q.size() * 2];
		int half = q.size();
		for (int i = 0; i < half; i += 4) {
			int a = q.get(i), b = q.get(i + 1), c = q.get(i + 2), d = q.get(i + 3);
			float ux = geo[b * 6] - geo[a * 6], uy = geo[b * 6 + 1] - geo[a * 6 + 1],
					uz = geo[b * 6 + 2] - geo[a * 6 + 2];
			float vx = geo[d * 6] - geo[a * 6], vy = geo[d * 6 + 1] - geo[a * 6 + 1],
					vz = geo[d * 6 + 2] - geo[a * 6 + 2];
			// Face normal from the cross product of edges a→b and a→d, compared with the normal
			// stored at offsets 3 to 5 of vertex a.
			float fx = uy * vz - uz * vy, fy = uz * vx - ux * vz, fz = ux * vy - uy * vx;
			boolean along = fx * geo[a * 6 + 3] + fy * geo[a * 6 + 4] + fz * geo[a * 6 + 5] >= 0;
			// When the face agrees with the stored normal, the front quad uses the copy pushed
			// along the normal (offset 0) and the reversed quad uses the copy at n. When it
			// disagrees, the two are swapped, so each overlay surface winds outward.
			int f = along ? 0 : n, r = along ? n : 0;

			out[i] = a + f;
			out[i + 1] = b + f;
			out[i + 2] = c + f;
			out[i + 3] = d + f;
			out[half + i] = d + r;
			out[half + i + 1] = c + r;
			out[half + i + 2] = b + r;
			out[half + i + 3] = a + r;
		}

		return out;
	}

	/**
	 * Appends a reversed-winding copy of every quad over the same vertices, so the faces render
	 * from either side.
	 */
	private static int[] bothSides(int[] q) {
		int[] out = new int[q.length * 2];
		System.arraycopy(q, 0, out, 0, q.length);
		for (int i = 0; i < q.length; i += 4) {
			out[q.length + i] = q[i + 3];
			out[q.length + i + 1] = q[i + 2];
			out[q.length + i + 2] = q[i + 1];
			out[q.length + i + 3] = q[i];
		}

		return out;
	}

	/**
	 * Per-wearer state. The arrays handed out in passes are overwritten by the next frame call for
	 * the same key.
	 */
	private static final class Wearer {
		Rope[] ropes;
		float ropeScale;
		boolean worldMode;
		long lastNanos;
		long lastSeen;

		/**
		 * Per-half buffers, reallocated only when their required length changes.
		 */
		float[][] flat;
		float[][] over;
		float[][] uvGlow;
		float[][] uvDark;
		float[][] uvShine;
		int[][] glowColors;
		/**
		 * -1 means no glow has been built yet, which forces the first glowColors build.
		 */
		int glowRgb = -1;
	}

	private static final Map<Object, Wearer> WEARERS = new HashMap<>();

	/**
	 * Returns the passes for one wearer at one moment. geometry[h] holds six floats per vertex
	 * (position, normal) for model half h. wearerKey must be non-null, because List.of rejects
	 * null elements.
	 */
	public static List<Pass> frame(Object wearerKey, WingModel model, float[][] geometry,
			float seconds, int tint, World world, float scale, boolean lite) {
		Half[] cfg = prep(model);
		long now = System.nanoTime();

		Wearer w = WEARERS.computeIfAbsent(wearerKey, k -> new Wearer());
		w.lastSeen = now;
		// Eviction only runs once more than 64 wearers are tracked, and then drops those unseen
		// for over 10 s.
		if (WEARERS.size() > 64) WEARERS.values().removeIf(x -> now - x.lastSeen > 10_000_000_000L);

		boolean own = tint < 0;
		// A negative tint selects the model's own texture. Otherwise the tint's rgb is made fully
		// opaque, and the glow is that colour moved 45% toward white.
		int base = own ? -1 : 0xFF000000 | tint;
		int glowRgb = own ? OWN_GLOW : lift(tint, 0.45f);

		if (w.flat == null || w.flat.length != cfg.length) {
			w.flat = new float[cfg.length][];
			w.over = new float[cfg.length][];
			w.uvGlow = new float[cfg.length][];
			w.uvDark = new float[cfg.length][];
			w.uvShine = new float[cfg.length][];
			w.glowColors = new int[cfg.length][];
		}

		boolean recolour = w.glowRgb != glowRgb;
		w.glowRgb = glowRgb;
		float tt = seconds / LOOP;
		// One identity shared by every wing pass of this call.
		Object version = new Object();
		List<Pass> passes = new ArrayList<>();

		for (int h = 0; h < cfg.length; h++) {
			Half p = cfg[h];
			WingModel.Half src = model.halves[h];
			int n = src.vertexCount();
			float[] g = geometry[h];

			float[] flat = w.flat[h];
			if (flat == null || flat.length != g.length) flat = w.flat[h] = new float[g.length];

			// Copies positions and replaces every normal with (0, -1, 0), so the wing shades
			// uniformly whatever its curvature.
			for (int v = 0; v < n; v++) {
				int i = v * 6;
				flat[i] = g[i];
				flat[i + 1] = g[i + 1];
				flat[i + 2] = g[i + 2];
				flat[i + 3] = 0;
				flat[i + 4] = -1;
				flat[i + 5] = 0;
			}

			passes.add(
					new Pass(CUTOUT, p.quads, n, flat, own ? src.uv : p.uvMono,
							own ? null : fill(n, base), List.of(wearerKey, "wing", h, own), version));
			passes.add(
					new Pass(CUTOUT, p.quads, n, flat, p.uvChrome, null,
							List.of(wearerKey, "chrome", h), version));

			// Lite mode stops after the two cutout passes per half and also skips the chains.
			if (lite) continue;

			// Sized for 2n vertices: two uv floats each (n * 4), or six data floats each (n * 12).
			float[] glow = w.uvGlow[h] = arr(w.uvGlow[h], n * 4);
			float[] dark = w.uvDark[h] = arr(w.uvDark[h], n * 4);
			float[] shine = w.uvShine[h] = arr(w.uvShine[h], n * 4);
			float[] over = w.over[h] = arr(w.over[h], n * 12);

			// overlay surfaces pushed slightly off both faces of the wing
			float lift = 0.004f * scale;
			// With scale 1, each copy sits 0.004 units off the surface, one along the normal and
			// one against it.
			for (int v = 0; v < n; v++) {
				int i = v * 6;
				float nx = g[i + 3], ny = g[i + 4], nz = g[i + 5];
				for (int side = 0; side < 2; side++) {
					int o = (v + side * n) * 6;
					float e = side == 0 ? lift : -lift;
					over[o] = g[i] + nx * e;
					over[o + 1] = g[i + 1] + ny * e;
					over[o + 2] = g[i + 2] + nz * e;
					over[o + 3] = 0;
					over[o + 4] = -1;
					over[o + 5] = 0;
				}
			}

			// Each offset falls from 1 toward 0 and wraps, so the strips scroll. Glow repeats
			// every 2.2 s, dark every 3.14 s and shine every 6.29 s.
			float offGlow = 1 - frac(tt), offDark = 1 - frac(tt * 0.7f + 0.31f);
			float offShine = 1 - frac(tt * 0.35f + 0.6f);
			for (int v = 0; v < n; v++) {
				float a = p.across[v], r = p.radius[v];
				// For example, a = 0.5, r = 1 and offGlow = 0.5 give gu = 3584 / 4096 = 0.875 and
				// gv = 1024 × 1.499 / 2048 ≈ 0.7495.
				float gu = (FLX + 4 + a * BX) / (float) AW, gv = (FLY + FP * (r * 0.999f + offGlow)) / (float) AH;
				float du = (DKX + 4 + a * BX) / (float) AW, dv = (DKY + DP * (r * 0.999f + offDark)) / (float) AH;
				// Shine u starts at the middle of the strip and wraps, so it spans the same width
				// but shifted by half.
				float su = (FLX + 4 + frac(a * 0.5f + 0.5f) * BX) / (float) AW,
						sv = (FLY + FP * (r * 0.999f + offShine)) / (float) AH;
				for (int side = 0; side < 2; side++) {
					int o = (v + side * n) * 2;
					glow[o] = gu;
					glow[o + 1] = gv;
					dark[o] = du;
					dark[o + 1] = dv;
					shine[o] = su;
					shine[o + 1] = sv;
				}
			}

			int[] gc = w.glowColors[h];
			// Rebuilt when the size changes or when this wearer's glow colour differs from the
			// previous call.
			if (gc == null || gc.length != n * 2 || recolour) {
				gc = w.glowColors[h] = new int[n * 2];
				for (int v = 0; v < n * 2; v++)
					gc[v] = Math.round(255 * p.edge[v]) << 24 | glowRgb;
			}

			passes.add(
					new Pass(BLEND, p.innerOff, n * 2, over, dark, p.darkColors,
							List.of(wearerKey, "dark", h), version));
			passes.add(
					new Pass(GLOW, p.innerOff, n * 2, over, glow, gc,
							List.of(wearerKey, "glow", h), version));
			passes.add(
					new Pass(GLOW, p.chromeOff, n * 2, over, shine, fill(n * 2, 0xC0FFFFFF),
							List.of(wearerKey, "shine", h), version));
		}

		if (!lite) chains(w, model, cfg, geometry, world, scale, own, base, glowRgb, tt, now, wearerKey, passes);
		return passes;
	}

	/**
	 * Reuses the array when its length already matches, and otherwise allocates a new one.
	 */
	private static float[] arr(float[] old, int n) {
		return old != null && old.length == n ? old : new float[n];
	}

	private static final Map<Long, int[]> FILLS = new HashMap<>();

	/**
	 * The key packs n into the high 32 bits and argb into the low 32. The cache is cleared
	 * wholesale once it passes 256 entries.
	 */
	private static synchronized int[] fill(int n, int argb) {
		if (FILLS.size() > 256) FILLS.clear();
		return FILLS.computeIfAbsent(((long) n << 32) | (argb & 0xFFFFFFFFL), k -> {
			int[] a = new int[n];
			Arrays.fill(a, argb);
			return a;
		});
	}

	/**
	 * Moves each channel toward 255 by fraction f. For example, 0x204060 at 0.45 gives 0x8496A8.
	 */
	private static int lift(int rgb, float f) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		return Math.round(r + (255 - r) * f) << 16
				| Math.round(g + (255 - g) * f) << 8
				| Math.round(b + (255 - b) * f);
	}

	/**
	 * Always returns a value in [0, 1), negative inputs included. For example, frac(-0.25) = 0.75.
	 */
	private static float frac(float x) {
		return x - (float) Math.floor(x);
	}

	/**
	 * Chain lengths and link pitch are given as pixel counts divided by PX.
	 */
	private static final float PX = 260f;

	private static final class Rope {
		final int half, side, which;
		final boolean blade;
		final float pitch;
		/**
		 * p holds current and q previous node positions, three doubles per node. Their difference
		 * is the Verlet velocity.
		 */
		final double[] p, q;
		/**
		 * step interpolates the pinned root from lastAnchor to anchor across the substeps of one
		 * frame.
		 */
		final double[] anchor = new double[3], lastAnchor = new double[3];
		boolean placed;

		Rope(int half, int side, int which, boolean blade, float length, float pitch) {
			this.half = half;
			this.side = side;
			this.which = which;
			this.blade = blade;
			this.pitch = pitch;
			// For example, a length of 160 and a pitch of 22 (both over PX) give round(7.27) + 1 =
			// 8 nodes, and never fewer than 3.
			int n = Math.max(3, Math.round(length / pitch) + 1);
			p = new double[n * 3];
			q = new double[n * 3];
		}

		int nodes() {
			return p.length / 3;
		}
	}

	/**
	 * Index 0 is the shorter, blade-carrying rope and index 1 the plain one.
	 */
	private static final float[] LENGTHS = { 160 / PX, 250 / PX };
	private static final float LINK_PITCH = 22 / PX;
	private static final float LINK_W = 0.66f, LINK_WIRE = 0.13f, STUD = 0.09f, BLADE = 0.42f;
	/**
	 * Gravity is in simulation units per second squared, and STEP is the 120 Hz substep length.
	 */
	private static final double GRAVITY = 14;
	private static final double STEP = 1 / 120.0;
	private static final int LU = 10, LV = 5;
	/**
	 * A ring has LU × (LV + 1) = 60 vertices and 50 quads, and a link adds a 10-vertex, 4-quad
	 * stud.
	 */
	private static final int RING_VERTS = LU * (LV + 1), RING_QUADS = LU * LV;
	private static final int STUD_VERTS = 10, STUD_QUADS = 4;
	private static final int LINK_VERTS = RING_VERTS + STUD_VERTS, LINK_QUADS = RING_QUADS + STUD_QUADS;
	private static final int BS = 18;
	/**
	 * The blade has 19 cross-sections of 5 vertices each (95 vertices) and 72 quads.
	 */
	private static final int BLADE_VERTS = (BS + 1) * 5, BLADE_QUADS = BS * 4;

	/**
	 * Skipped when the model has fewer than two halves. Builds four ropes, two per half, hung from
	 * each half's two anchor vertices.
	 */
	private static void chains(Wearer w, WingModel model, Half[] cfg, float[][] geometry,
			World world, float scale, boolean own, int tintArgb, int glowRgb, float tt, long now,
			Object key, List<Pass> out) {
		if (cfg.length < 2) return;
		boolean worldMode = world != null;

		// Ropes are rebuilt when scale or world mode changes. Zeroing lastNanos makes the next dt
		// 0.
		if (w.ropes == null || w.ropeScale != scale || w.worldMode != worldMode) {
			w.ropes = new Rope[4];
			int k = 0;
			for (int h = 0; h < 2; h++)
				for (int c = 0; c < 2; c++)
					w.ropes[k++] = new Rope(h, model.halves[h].side, c, c == 0, LENGTHS[c] * scale,
							LINK_PITCH * scale);

			w.ropeScale = scale;
			w.worldMode = worldMode;
			w.lastNanos = 0;
		}

		// dt is capped at 0.06 s, so a long pause cannot make the simulation explode.
		double dt = w.lastNanos == 0 ? 0 : Math.min(0.06, (now - w.lastNanos) / 1e9);
		w.lastNanos = now;

		double[] tmp = new double[3];

		for (Rope r : w.ropes) {
			int v = cfg[r.half].anchors[r.which];
			float[] g = geometry[r.half];
			// The anchor is raised 0.02 × scale in z off the wing surface before mapping into
			// simulation space.
			toSim(world, g[v * 6], g[v * 6 + 1], g[v * 6 + 2] + 0.02 * scale, tmp);
			System.arraycopy(r.anchor, 0, r.lastAnchor, 0, 3);
			System.arraycopy(tmp, 0, r.anchor, 0, 3);

			if (!r.placed) {
				// A fresh rope hangs straight down: -y in world space, +y in model space, where y
				// grows downward.
				double[] down = worldMode ? new double[] { 0, -1, 0 } : new double[] { 0, 1, 0 };
				for (int i = 0; i < r.nodes(); i++)
					for (int a = 0; a < 3; a++) {
						r.p[i * 3 + a] = r.anchor[a] + down[a] * i * r.pitch;
						r.q[i * 3 + a] = r.p[i * 3 + a];
					}

				// Clearing the sweep keeps a newly placed rope from being dragged from an old
				// anchor.
				System.arraycopy(r.anchor, 0, r.lastAnchor, 0, 3);
				r.placed = true;
			}
		}

		// For example, dt = 0.03 gives ceil(3.6) = 4 steps of 0.0075 s, and dt = 0.06 gives 8
		// steps. Steps are capped at 8, so a longer dt lengthens each step instead.
		int steps = (int) Math.min(8, Math.ceil(dt / STEP));
		double h = steps == 0 ? 0 : dt / steps;
		double gy = worldMode ? -GRAVITY : GRAVITY;
		for (int s = 1; s <= steps; s++) {
			// Fraction of the way from lastAnchor to anchor reached at this substep.
			double f = (double) s / steps;
			for (Rope r : w.ropes)
				step(r, f, h, gy, world);
		}

		chainMesh(w, world, scale, own, tintArgb, glowRgb, tt, key, out);
	}

	// one Verlet step with the anchor interpolated by f, followed by length constraints and body collision
	private static void step(Rope r, double f, double h, double gy, World world) {
		int n = r.nodes();
		double[] p = r.p, q = r.q;
		// Keeps 98.5% of velocity per substep. Gravity acts only on y.
		double drag = 0.985;

		for (int i = 1; i < n; i++) {
			int o = i * 3;
			for (int a = 0; a < 3; a++) {
				double vel = (p[o + a] - q[o + a]) * drag;
				q[o + a] = p[o + a];
				p[o + a] += vel + (a == 1 ? gy * h * h : 0);
			}
		}

		// Node 0 is pinned to the interpolated anchor with zero velocity.
		for (int a = 0; a < 3; a++) {
			p[a] = r.lastAnchor[a] + (r.anchor[a] - r.lastAnchor[a]) * f;
			q[a] = p[a];
		}

		// Eight relaxation passes pull each segment toward pitch length.
		for (int it = 0; it < 8; it++) {
			for (int i = 0; i + 1 < n; i++) {
				int o = i * 3;
				double dx = p[o + 3] - p[o], dy = p[o + 4] - p[o + 1], dz = p[o + 5] - p[o + 2];
				double len = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
				// The root gets weight 0, so only its neighbour moves. The blade tip gets 0.3, so
				// of the correction on the last segment its neighbour takes 1 / 1.3 ≈ 77% and the
				// tip 23%.
				double w0 = i == 0 ? 0 : 1, w1 = r.blade && i + 1 == n - 1 ? 0.3 : 1;
				double k = (len - r.pitch) / len / (w0 + w1);
				p[o] += dx * k * w0;
				p[o + 1] += dy * k * w0;
				p[o + 2] += dz * k * w0;
				p[o + 3] -= dx * k * w1;
				p[o + 4] -= dy * k * w1;
				p[o + 5] -= dz * k * w1;
			}
		}

		double[] m = new double[3];
		// In body space, nodes inside the box |x| < 0.3, -0.15 < y < 1.55, z < 0.15 are pushed out
		// to z = 0.15. q is left alone, so the push feeds the next step's velocity.
		for (int i = 1; i < n; i++) {
			int o = i * 3;
			toBody(world, p[o], p[o + 1], p[o + 2], m);
			if (Math.abs(m[0]) < 0.3 && m[1] > -0.15 && m[1] < 1.55 && m[2] < 0.15) {
				m[2] = 0.15;
				toSim(world, m[0], m[1], m[2], m);
				p[o] = m[0];
				p[o + 1] = m[1];
				p[o + 2] = m[2];
			}
		}
	}

	/**
	 * Model space to world space: scale by 0.9375, mirror x, flip y about 1.501, then rotate by
	 * 180 - bodyYaw around world y. With yaw 180, model (0, 0, 0) lands at the world position plus
	 * 1.407 in y.
	 */
	private static void toSim(World world, double x, double y, double z, double[] out) {
		if (world == null) {
			out[0] = x;
			out[1] = y;
			out[2] = z;
			return;
		}

		double s = 0.9375;
		double mx = -x * s, my = -(y - 1.501) * s, mz = z * s;
		double th = Math.toRadians(180 - world.bodyYaw()), c = Math.cos(th), sn = Math.sin(th);

		out[0] = world.x() + mx * c + mz * sn;
		out[1] = world.y() + my;
		out[2] = world.z() - mx * sn + mz * c;
	}

	/**
	 * Exact inverse of toSim, used for collision and for building meshes in body space.
	 */
	private static void toBody(World world, double x, double y, double z, double[] out) {
		if (world == null) {
			out[0] = x;
			out[1] = y;
			out[2] = z;
			return;
		}

		double s = 0.9375;
		double dx = x - world.x(), dy = y - world.y(), dz = z - world.z();
		double th = Math.toRadians(180 - world.bodyYaw()), c = Math.cos(th), sn = Math.sin(th);
		double mx = dx * c - dz * sn, mz = dx * sn + dz * c;

		out[0] = -mx / s;
		out[1] = 1.501 - dy / s;
		out[2] = mz / s;
	}

	/**
	 * Allocates new arrays on every call and writes every link and blade into them through the
	 * shared cursor, then emits a cutout pass and, if there are blades, a blade glow pass.
	 */
	private static void chainMesh(Wearer w, World world, float scale, boolean own, int tintArgb,
			int glowRgb, float tt, Object key, List<Pass> out) {
		int links = 0, blades = 0;
		for (Rope r : w.ropes) {
			links += r.nodes() - 1;
			if (r.blade) blades++;
		}

		// At scale 1, the ropes have 8 and 12 nodes, so each half has 18 links and there are 36 in
		// all. With 2 blades this gives 36 × 70 + 2 × 155 = 2830 vertices and 36 × 54 + 2 × 122 =
		// 2188 quads.
		int verts = links * LINK_VERTS + blades * (RING_VERTS + BLADE_VERTS);
		int quadCount = links * LINK_QUADS + blades * (RING_QUADS + BLADE_QUADS);

		float[] data = new float[verts * 6], uv = new float[verts * 2], uvGlow = new float[verts * 2];
		int[] colors = new int[verts];
		int[] quads = new int[quadCount * 4];
		// Holds just the blade body quads, for the glow pass.
		int[] bladeQuads = new int[blades * BLADE_QUADS * 4];
		// vertex, quad and blade-quad write positions
		int[] cursor = { 0, 0, 0 };

		double[] a = new double[3], b = new double[3];
		// The glint's position along the rope cycles once every 2.2 / 0.6 ≈ 3.67 s.
		float glint = frac(tt * 0.6f);

		for (Rope r : w.ropes) {
			int n = r.nodes();
			// Links are 1.25 × pitch long, so neighbours overlap.
			float linkLen = r.pitch / 0.8f;
			for (int i = 0; i + 1 < n; i++) {
				toBody(world, r.p[i * 3], r.p[i * 3 + 1], r.p[i * 3 + 2], a);
				toBody(world, r.p[i * 3 + 3], r.p[i * 3 + 4], r.p[i * 3 + 5], b);

				// Distance from the glint, wrapped into [-0.5, 0.5].
				float x = (float) i / n - glint;
				x -= Math.round(x);
				// Brightness peaks at 255 where the link is at the glint and falls to about 227 at
				// distance 0.1.
				int lum = Math.round(225 + 30 * (float) Math.exp(-x * x / 0.004f));
				int argb = 0xFF000000 | lum << 16 | lum << 8 | lum;
				// Every odd link is turned 90° about the chain axis.
				link(a, b, linkLen, i % 2 == 1, argb, data, uv, colors, quads, cursor);
			}

			if (r.blade) {
				// The blade hangs off the direction of the rope's last segment.
				toBody(world, r.p[(n - 2) * 3], r.p[(n - 2) * 3 + 1], r.p[(n - 2) * 3 + 2], a);
				toBody(world, r.p[(n - 1) * 3], r.p[(n - 1) * 3 + 1], r.p[(n - 1) * 3 + 2], b);
				blade(a, b, BLADE * scale, r.side, own, tintArgb, tt, linkLen, data, uv, uvGlow, colors,
						quads, bladeQuads, cursor);
			}
		}

		Object version = new Object();
		out.add(new Pass(CUTOUT, quads, verts, data, uv, colors, List.of(key, "chains"), version));
		// Both windings are drawn. Only blade vertices have glow uvs written.
		if (blades > 0)
			out.add(new Pass(GLOW, bothSides(bladeQuads), verts, data, uvGlow, fill(verts, 0xFF000000 | glowRgb),
					List.of(key, "bladeglow"), version));
	}

	private static void link(double[] a, double[] b, float len, boolean turned, int argb, float[] data,
			float[] uv, int[] colors, int[] quads, int[] cursor) {
		double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
		double l = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
		dx /= l;
		dy /= l;
		dz /= l;

		// xa is perpendicular to the link axis, starting from the x axis. Turning replaces it with
		// axis × xa.
		double[] xa = perpendicular(dx, dy, dz, 1, 0, 0);
		if (turned) xa = cross(dx, dy, dz, xa[0], xa[1], xa[2]);
		double[] ya = cross(dx, dy, dz, xa[0], xa[1], xa[2]);
		double cx = (a[0] + b[0]) / 2, cy = (a[1] + b[1]) / 2, cz = (a[2] + b[2]) / 2;

		// The oval is 0.66 × len wide and len long, with a wire thickness of 0.13 × len.
		double rx = len * LINK_W / 2, rz = len / 2, wire = len * LINK_WIRE;
		ring(cx, cy, cz, xa, ya, new double[] { dx, dy, dz }, rx, rz, wire, 0, argb, data, uv, colors,
				quads, cursor);
		// The stud spans the ring's inner width and never falls below 1.2 × wire.
		stud(cx, cy, cz, xa, ya, new double[] { dx, dy, dz }, Math.max(wire * 1.2, rx - wire),
				len * STUD, argb, data, uv, colors, quads, cursor);
	}

	// oval torus of LU x LV segments around the given axes
	private static void ring(double cx, double cy, double cz, double[] xa, double[] ya,
			double[] za, double rx, double rz, double wire, int strip, int argb, float[] data,
			float[] uv, int[] colors, int[] quads, int[] cursor) {
		int v0 = cursor[0];
		// Radii are moved inward by the wire thickness, with a floor of 1.2 × wire, so the tube
		// stays inside the requested outline.
		rx = Math.max(wire * 1.2, rx - wire);
		rz = Math.max(wire * 1.2, rz - wire);

		// strip selects a column 20 pixels apart within the metal band: 0 for links, 2 for the
		// blade ring.
		float u = (ST_X + strip * 20 + 8f) / (float) AW;
		for (int i = 0; i < LU; i++) {
			double phi = 2 * Math.PI * i / LU;
			double px = rx * Math.cos(phi), pz = rz * Math.sin(phi);
			// The ellipse's outward normal comes from its gradient (cos/rx, sin/rz), normalised.
			double ox = Math.cos(phi) / rx, oz = Math.sin(phi) / rz;
			double ol = Math.sqrt(ox * ox + oz * oz);
			ox /= ol;
			oz /= ol;
			// LV + 1 vertices per ring section repeat the seam so v runs fully from top to bottom
			// of the band.
			for (int j = 0; j <= LV; j++) {
				double al = 2 * Math.PI * j / LV;
				double nx = ox * Math.cos(al), ny = Math.sin(al), nz = oz * Math.cos(al);
				double lx = px + nx * wire, ly = ny * wire, lz = pz + nz * wire;

				put(cursor[0]++,
						cx + xa[0] * lx + ya[0] * ly + za[0] * lz,
						cy + xa[1] * lx + ya[1] * ly + za[1] * lz,
						cz + xa[2] * lx + ya[2] * ly + za[2] * lz,
						xa[0] * nx + ya[0] * ny + za[0] * nz,
						xa[1] * nx + ya[1] * ny + za[1] * nz,
						xa[2] * nx + ya[2] * ny + za[2] * nz,
						u, (ST_Y + 0.5f + (ST_H - 1) * (j / (float) LV)) / AH, argb, data, uv, colors);
			}
		}

		for (int i = 0; i < LU; i++) {
			// The last section connects back to the first.
			int i2 = (i + 1) % LU;
			for (int j = 0; j < LV; j++) {
				int q = cursor[1]++ * 4;
				quads[q] = v0 + i * (LV + 1) + j;
				quads[q + 1] = v0 + i2 * (LV + 1) + j;
				quads[q + 2] = v0 + i2 * (LV + 1) + j + 1;
				quads[q + 3] = v0 + i * (LV + 1) + j + 1;
			}
		}
	}

	// square bar across the middle of a link
	private static void stud(double cx, double cy, double cz, double[] xa, double[] ya, double[] za,
			double half, double r, int argb, float[] data, float[] uv, int[] colors, int[] quads,
			int[] cursor) {
		int v0 = cursor[0];
		float u = (ST_X + 8f) / (float) AW;
		for (int e = 0; e < 2; e++) {
			double s = e == 0 ? -half : half;
			for (int k = 0; k <= STUD_QUADS; k++) {
				// Offset by 45° so the four faces sit square to the axes.
				double al = 2 * Math.PI * k / STUD_QUADS + Math.PI / 4;
				double ny = Math.cos(al), nz = Math.sin(al);
				put(cursor[0]++,
						cx + xa[0] * s + (ya[0] * ny + za[0] * nz) * r,
						cy + xa[1] * s + (ya[1] * ny + za[1] * nz) * r,
						cz + xa[2] * s + (ya[2] * ny + za[2] * nz) * r,
						ya[0] * ny + za[0] * nz, ya[1] * ny + za[1] * nz, ya[2] * ny + za[2] * nz,
						u, (ST_Y + 0.5f + (ST_H - 1) * (k / (float) STUD_QUADS)) / AH, argb, data, uv,
						colors);
			}
		}

		// Connects the two end rings of five vertices each. The ends are left uncapped.
		for (int k = 0; k < STUD_QUADS; k++) {
			int q = cursor[1]++ * 4;
			quads[q] = v0 + k;
			quads[q + 1] = v0 + STUD_QUADS + 1 + k;
			quads[q + 2] = v0 + STUD_QUADS + 1 + k + 1;
			quads[q + 3] = v0 + k + 1;
		}
	}

	/**
	 * Writes one vertex's position, normal, uv and colour at index v. It does not advance the
	 * cursor.
	 */
	private static void put(int v, double x, double y, double z, double nx, double ny, double nz,
			float u, float w, int argb, float[] data, float[] uv, int[] colors) {
		data[v * 6] = (float) x;
		data[v * 6 + 1] = (float) y;
		data[v * 6 + 2] = (float) z;
		data[v * 6 + 3] = (float) nx;
		data[v * 6 + 4] = (float) ny;
		data[v * 6 + 5] = (float) nz;
		uv[v * 2] = u;
		uv[v * 2 + 1] = w;
		colors[v] = argb;
	}

	// hanging ring plus a curved, toothed blade swept along BS segments
	private static void blade(double[] a, double[] b, float size, int side, boolean own,
			int tintArgb, float tt, float linkLen, float[] data, float[] uv, float[] uvGlow,
			int[] colors, int[] quads, int[] bladeQuads, int[] cursor) {
		double hx = b[0] - a[0], hy = b[1] - a[1], hz = b[2] - a[2];
		double hl = Math.sqrt(hx * hx + hy * hy + hz * hz) + 1e-9;
		hx /= hl;
		hy /= hl;
		hz /= hl;
		// The side axis comes from the reference (side, 0, 0) made perpendicular to the hanging
		// direction.
		double[] sa = perpendicular(hx, hy, hz, side, 0, 0);
		double[] ta = cross(hx, hy, hz, sa[0], sa[1], sa[2]);

		double ringLen = linkLen * 0.9;
		// Axes are swapped relative to a link, so the ring is turned. It is drawn white from strip
		// 2.
		ring(b[0] + hx * ringLen * 0.35, b[1] + hy * ringLen * 0.35, b[2] + hz * ringLen * 0.35,
				ta, sa, new double[] { hx, hy, hz }, ringLen * 0.55 / 2, ringLen / 2, ringLen * LINK_WIRE, 2,
				0xFFFFFFFF, data, uv, colors, quads, cursor);

		double ox = b[0] + hx * ringLen * 0.8, oy = b[1] + hy * ringLen * 0.8,
				oz = b[2] + hz * ringLen * 0.8;
		// Own mode samples texture columns from DKX, and tinted mode samples the mono copy at BX.
		int v0 = cursor[0], argb = own ? 0xFFFFFFFF : tintArgb;
		int regionX = own ? DKX : BX;
		float offGlow = 1 - frac(tt * 1.4f);
		// The spine follows a circular arc of radius 0.46 from 180° to 292°, scaled by size. It
		// starts at (0, -0.1) and ends near (0.632, -0.527).
		double radius = 0.46, a0 = Math.toRadians(180), a1 = Math.toRadians(292);

		for (int k = 0; k <= BS; k++) {
			double t = k / (double) BS, ang = a0 + (a1 - a0) * t;
			double spx = radius + radius * Math.cos(ang), spz = -0.1 + radius * Math.sin(ang);
			double onx = Math.cos(ang), onz = Math.sin(ang);

			// Width starts at 0.07, bulges mid-blade and tapers to 0 at the tip.
			double wd = 0.07 * (1 - t) + 0.25 * Math.sin(Math.PI * Math.pow(Math.min(1, t * 1.3), 0.65))
					* Math.pow(1 - t, 0.75);
			double tooth = 0;
			// Three sawtooth teeth rise over 0.07 in t and drop over 0.0175 on the inner edge. At
			// t = 7/18 the tooth is 0.046 × 0.556 ≈ 0.026.
			for (double c0 : new double[] { 0.26, 0.42, 0.58 }) {
				double x = (t - c0) / 0.07;
				if (x > -1 && x < 0.25) tooth = Math.max(tooth, 0.06 * (1 - t * 0.6) * (x < 0 ? 1 + x : 1 - x / 0.25));
			}

			// Thickness tapers from 0.029 at the root to 0.003 at the tip.
			double th = 0.026 * Math.pow(1 - t, 0.45) + 0.003;
			// Diamond cross-section: outer edge, top, inner edge with tooth, bottom, then the
			// outer edge again so the last face gets its own uv.
			double[][] pts = { { spx + onx * wd * 0.62, 0, spz + onz * wd * 0.62 },
					{ spx + onx * wd * 0.12, th, spz + onz * wd * 0.12 },
					{ spx - onx * (wd * 0.38 + tooth), 0, spz - onz * (wd * 0.38 + tooth) },
					{ spx + onx * wd * 0.12, -th, spz + onz * wd * 0.12 },
					{ spx + onx * wd * 0.62, 0, spz + onz * wd * 0.62 } };
			double[][] nrm = { { onx, 0, onz }, { 0, 1, 0 }, { -onx, 0, -onz }, { 0, -1, 0 },
					{ onx, 0, onz } };

			for (int c = 0; c < 5; c++) {
				int v = cursor[0];
				double bx = pts[c][0] * size, by = pts[c][1] * size, bz = pts[c][2] * size;
				// s is 0 on the outer edge, 1 on the inner edge and 0.5 on the faces, and sets the
				// row sampled.
				float s = c == 2 ? 1 : (c == 0 || c == 4) ? 0 : 0.5f;
				// Maps layout coordinates back to atlas pixels. For example, t = 0 and s = 0 give
				// x = 570 + regionX and y = 582.
				float tx = (float) (210 - t * 100 - CX0) * K + regionX;
				float ty = (214 + s * 16 - CY0) * K;
				put(v,
						ox + sa[0] * bx + ta[0] * by - hx * bz,
						oy + sa[1] * bx + ta[1] * by - hy * bz,
						oz + sa[2] * bx + ta[2] * by - hz * bz,
						sa[0] * nrm[c][0] + ta[0] * nrm[c][1] - hx * nrm[c][2],
						sa[1] * nrm[c][0] + ta[1] * nrm[c][1] - hy * nrm[c][2],
						sa[2] * nrm[c][0] + ta[2] * nrm[c][1] - hz * nrm[c][2],
						tx / (float) AW, ty / (float) AH, argb, data, uv, colors);

				// The blade glow scrolls down the flow strip and repeats every 2.2 / 1.4 ≈ 1.57 s.
				uvGlow[v * 2] = (FLX + 4 + (0.3f + s * 0.15f) * BX) / (float) AW;
				uvGlow[v * 2 + 1] = (FLY + FP * ((float) t * 0.5f + offGlow)) / (float) AH;
				cursor[0]++;
			}
		}

		// Each quad is also copied into bladeQuads for the glow pass.
		for (int k = 0; k < BS; k++)
			for (int c = 0; c < 4; c++) {
				int q = cursor[1]++ * 4;
				quads[q] = v0 + k * 5 + c;
				quads[q + 1] = v0 + (k + 1) * 5 + c;
				quads[q + 2] = v0 + (k + 1) * 5 + c + 1;
				quads[q + 3] = v0 + k * 5 + c + 1;
				System.arraycopy(quads, q, bladeQuads, cursor[2], 4);
				cursor[2] += 4;
			}
	}

	/**
	 * Removes from r its component along d (d must be unit length) and normalises the rest.
	 */
	private static double[] perpendicular(double dx, double dy, double dz, double rx, double ry,
			double rz) {
		double dot = rx * dx + ry * dy + rz * dz;
		rx -= dx * dot;
		ry -= dy * dot;
		rz -= dz * dot;

		double l = Math.sqrt(rx * rx + ry * ry + rz * rz);
		// reference parallel to the direction: fall back to the z axis
		if (l < 1e-4) {
			// Uses the z axis minus its projection onto d.
			rx = -dx * dz;
			ry = -dy * dz;
			rz = 1 - dz * dz;

			l = Math.sqrt(rx * rx + ry * ry + rz * rz) + 1e-9;
		}

		return new double[] { rx / l, ry / l, rz / l };
	}

	private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
		return new double[] { ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx };
	}
}
