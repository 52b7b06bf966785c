package net.bravovan.velo.client.gui.title;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloNavIcons;
import net.bravovan.velo.client.gui.widget.VeloStyle;

/** Design tokens + widget primitives shared by the menus. */
@Environment(EnvType.CLIENT)
public final class MenuKit {

	private MenuKit() {}

	// ─── palette ───
	public static final int TEXT   = 0xFFEDE6E6;
	public static final int TEXT_2 = 0xFFB3A8A9;
	public static final int TEXT_3 = 0xFF8E8384;
	public static final int PANEL  = 0xC40C0A0A;
	public static final int SURFACE_2 = 0x0FFFFFFF;
	public static final int HAIRLINE  = 0x17FFFFFF;

	public static final int GREEN = 0xFF3DDC97;
	/** Single accent color; a non-negative value overrides the theme accent. */
	public static int accentOverride = -1;

	public static int accent() {
		if (VeloStyle.glass()) return GlassPrefs.accent();
		// The theme accent is forced opaque by OR-ing in a full alpha byte, so a stored override
		// may leave its alpha at zero; -1 (or any negative) means no override.
		return accentOverride >= 0 ? (accentOverride | 0xFF000000) : (net.bravovan.velo.client.theme.ThemeManager.active().accentStart() | 0xFF000000);
	}
	public static int accentText() { return VeloAnim.lerpArgb(accent(), 0xFFFFFFFF, 0.28F); }
	/** Foreground that reads on an accent fill. */
	public static int onAccent() {
		if (VeloStyle.glass()) return GlassPrefs.onAccent();
		return net.bravovan.velo.client.theme.ThemeManager.active().onAccent();
	}
	public static final int GOLD  = 0xFFF7C04A;
	public static final int BLUE  = 0xFF5AA9FF;
	public static final int RED_TEXT = 0xFFFF7A7E;

	// ─── text ───
	private static final class_2960 LOGO = class_2960.method_60655("velo-client", "textures/icon/logo.png");
	private static final class_2960 DISPLAY = class_2960.method_60655("velo-client", "display");    // 10px base — H1 / big titles
	private static final class_2960 DISPLAY_SM = class_2960.method_60655("velo-client", "display_sm"); // 8px base — subtitles
	private static final class_2960 DISPLAY_LG = class_2960.method_60655("velo-client", "display_lg"); // 14px base — card titles
	private static final class_2960 HERO = class_2960.method_60655("velo-client", "hero");           // 21px base — hero mark
		private static final class_2960 UI_SM = class_2960.method_60655("velo-client", "ui_sm");         // small UI labels
		private static final class_2960 MONO = class_2960.method_60655("velo-client", "mono");           // numeric/code readouts
		private static final class_2960 UI = class_2960.method_60655("velo-client", "ui");               // 8px base — body/label
		private static final class_2960 UI_BOLD = class_2960.method_60655("velo-client", "ui_bold");     // bold UI text
	/** Display glyph height (base px). */
	public static final int H_DISPLAY = 10;
	/** Small display glyph height (base px). */
	public static final int H_DISPLAY_SM = 8;
	/** Large display glyph height (base px). */
	public static final int H_DISPLAY_LG = 14;
	public static final int H_HERO = 21;
	public static final int H_MONO = 6;
	public static final int H_UI = 8;

	/** Display/heading text in the display font. */
	public static class_2561 display(String s) { return font(s, DISPLAY); }
	/** Subtitle text in the small display font. */
	public static class_2561 displaySm(String s) { return font(s, DISPLAY_SM); }
	/** Heading text in the large display font. */
	public static class_2561 displayLg(String s) { return font(s, DISPLAY_LG); }
	public static class_2561 small(String s) { return font(s, UI_SM); }

	public static class_2561 hero(String s) { return font(s, HERO); }
		public static class_2561 mono(String s) { return font(s, MONO); }
		/** Title-screen menu-item cell text. */
		public static class_2561 title13(String s) { return font(s, class_2960.method_60655("velo-client", "menu_title")); }
		/** Renders {@code s} in the named Velo font (e.g. {@code "menu_title"}). */
		public static class_2561 inFont(String s, String fontPath) {
			return font(s, class_2960.method_60655("velo-client", fontPath));
		}
	public static class_2561 ui(String s) { return font(s, UI); }
	/** Bold UI font for emphasized text. */
	public static class_2561 uiBold(String s) { return font(s, UI_BOLD); }

	/**
	 * Re-styles {@code t} with the Velo UI font (bold or regular), keeping only its string;
	 * its previous style is not carried over.
	 */
	public static class_2561 restyle(class_2561 t, boolean bold) {
		return font(t.getString(), bold ? UI_BOLD : UI);
	}

	/** Keeps {@code t}'s styling but switches the font to the small display font or the bold UI font. */
	public static class_2561 inFont(class_2561 t, boolean sora) {
		class_5250 m = t.method_27661();
		m.method_10862(m.method_10866().method_27704(new class_11719.class_11721(sora ? DISPLAY_SM : UI_BOLD)));
		return m;
	}

	public static class_2561 inNamedFont(String s, String fontPath) {
		return font(s, class_2960.method_60655("velo-client", fontPath));
	}

	public static class_2561 inNamedFont(class_2561 t, String fontPath) {
		class_5250 m = t.method_27661();
		m.method_10862(m.method_10866().method_27704(new class_11719.class_11721(class_2960.method_60655("velo-client", fontPath))));
		return m;
	}

	private static class_2561 font(String s, class_2960 id) {
		return class_2561.method_43470(s).method_10862(class_2583.field_24360.method_27704(new class_11719.class_11721(id)));
	}

	public static int width(class_327 tr, class_2561 t) { return tr.method_27525(t); }

	public static void text(class_332 ctx, class_327 tr, class_2561 t, int x, int y, int color) {
		ctx.method_51439(tr, t, x, y, color, false);
	}
	public static void textOrdered(class_332 ctx, class_327 tr, class_5481 t, int x, int y, int color) {
		ctx.method_51430(tr, t, x, y, color, false);
	}

	/** Truncates to maxWidth with an ellipsis. */
	public static class_2561 fit(class_327 tr, class_2561 t, int maxWidth) {
		if (tr.method_27525(t) <= maxWidth) return t;
		String s = t.getString();
		class_2583 style = t.method_10866();
		// Drops one trailing character per pass from the longest prefix down, returning the first
		// candidate that fits; i stops at 1, so at least one character is kept before the
		// ellipsis.
		for (int i = s.length() - 1; i > 0; i--) {
			// Trailing spaces are stripped so the cut never leaves a gap before the ellipsis.
			class_2561 cand = class_2561.method_43470(s.substring(0, i).stripTrailing() + "...").method_10862(style);
			if (tr.method_27525(cand) <= maxWidth) return cand;
		}
		// Reached only when even a one-character prefix plus "..." is too wide; the original style
		// is kept on the bare ellipsis.
		return class_2561.method_43470("...").method_10862(style);
	}

	/** Word-wraps text to maxWidth, styling each line. */
	public static List<class_2561> wrap(class_327 tr, String raw, Function<String, class_2561> toText, int maxWidth) {
		List<class_2561> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		// Splitting on single spaces means runs of spaces yield empty words, which add extra
		// spaces to a line rather than being collapsed.
		for (String word : raw.split(" ")) {
			String next = line.length() == 0 ? word : line + " " + word;
			// A single word is never broken, so a word wider than maxWidth becomes its own
			// overlong line; the first word of a line is always accepted.
			if (line.length() > 0 && tr.method_27525(toText.apply(next)) > maxWidth) {
				out.add(toText.apply(line.toString()));
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(next);
			}
		}
		// An empty or all-space input yields no lines at all, not one empty line.
		if (line.length() > 0) out.add(toText.apply(line.toString()));
		return out;
	}

	// ─── primitives ───
	/** Gold logo swap: off = white mark, on = gold mark. */
	public static boolean goldLogo = false;

	private static final class_2960 LOGO_GOLD = class_2960.method_60655("velo-client", "textures/icon/logo_gold.png");

	/** Draws the logo texture as a square of the given size. */
	public static void logo(class_332 ctx, int x, int y, int size) {
		ctx.method_25302(class_10799.field_56883, goldLogo ? LOGO_GOLD : LOGO, x, y, 0, 0, size, size, 500, 500, 500, 500);
	}
	public static void icon(class_332 ctx, String key, int x, int y, int size, int color) {
		ctx.method_25293(class_10799.field_56883, VeloNavIcons.of(key), x, y, 0, 0, size, size, 1024, 1024, 1024, 1024, color);
	}
	/** Draws an arbitrary client texture as a square at (x,y) with the given size and source (authored) size. */
	public static void texture(class_332 ctx, class_2960 tex, int x, int y, int size, int sourceSize) {
		ctx.method_25302(class_10799.field_56883, tex, x, y, 0, 0, size, size, sourceSize, sourceSize, sourceSize, sourceSize);
	}
	/** When set, collects the rects (x, y, w, h, radius) of panels drawn on the game menu screen, up to 64. */
	public static java.util.List<int[]> panelSink;
	/** Horizontal offset added to the x of rects recorded in {@link #panelSink} (px). */
	public static int sinkOffsetX;

	public static void panel(class_332 ctx, int x, int y, int w, int h, int r) {
		// Rects are recorded only while the game menu screen is open, and at most 64 are kept so a
		// sink that is never cleared stops growing.
		if (panelSink != null && panelSink.size() < 64 && net.bravovan.velo.client.util.ClientCompat.currentScreen() instanceof class_433) {
			boolean g = net.bravovan.velo.client.gui.widget.VeloStyle.glass();
			// In glass style the recorded radius is the rounded glass radius, matching what is
			// actually drawn below.
			panelSink.add(new int[]{x + sinkOffsetX, y, w, h, g ? Math.round(net.bravovan.velo.client.gui.glass.GlassPrefs.radius(r)) : r});
		}
		if (net.bravovan.velo.client.gui.widget.VeloStyle.glass()) {
			float rr = net.bravovan.velo.client.gui.glass.GlassPrefs.radius(r);
			VeloDraw.fillRounded(ctx, x, y, w, h, rr, net.bravovan.velo.client.gui.glass.GlassPrefs.tint(0xA6141418));
			VeloDraw.strokeRounded(ctx, x, y, w, h, rr, 1f, 0x26FFFFFF);
			int ri = Math.round(rr);
			// The top highlight spans only the straight edge between the corners; it is skipped
			// when the panel is too narrow to have one.
			if (w > ri * 2) ctx.method_25294(x + ri, y, x + w - ri, y + 1, 0x33FFFFFF);
			return;
		}
		// soft drop shadow, then the rounded fill and hairline border
		VeloDraw.shadow(ctx, x, y, w, h, r, 14, 4, 0x55000000);
		VeloDraw.fillRounded(ctx, x, y, w, h, r, PANEL);
		VeloDraw.strokeRounded(ctx, x, y, w, h, r, HAIRLINE);
	}
	/** Soft raised tile — clean rounded fill, no border. */
	public static void tile(class_332 ctx, int x, int y, int w, int h, int r) {
		VeloDraw.fillRounded(ctx, x, y, w, h, r, net.bravovan.velo.client.gui.widget.VeloStyle.glassOr(0x0FFFFFFF, 0x14FFFFFF));
	}
	public static void hairline(class_332 ctx, int x, int y, int w) {
		ctx.method_25294(x, y, x + w, y + 1, HAIRLINE);
	}

	/** Small switch: the track blends to the accent and the knob slides right as {@code value} goes 0..1. */
	public static void toggle(class_332 ctx, int x, int y, float value) {
		int w = 16, h = 9;
		boolean gl = net.bravovan.velo.client.gui.widget.VeloStyle.glass();
		int off = gl ? 0x40FFFFFF : 0xFF3A3A42;
		int col = VeloAnim.lerpArgb(off, accent(), value);
		VeloDraw.fillRounded(ctx, x, y, w, h, h / 2, col);
		// The knob travels w - h = 7 px; at value 0.5 its left edge sits at x + 4.5.
		float kx = x + 1 + (w - h) * value;
		int kcol = VeloAnim.lerpArgb(0xFFFFFFFF, onAccent() | 0xFF000000, value);
		// Knob radius is (9 - 2) / 2 = 3.5, leaving a 1 px inset inside the 9 px track.
		VeloDraw.fillCircle(ctx, kx + (h - 2) / 2f, y + h / 2f, (h - 2) / 2f, kcol);
	}

	/** Right-aligned keybind chip in mono. */
	public static void keyHint(class_332 ctx, class_327 tr, String key, int right, int y, int color) {
		if (key == null || key.isEmpty()) return;
		class_2561 t = mono(key);
		text(ctx, tr, t, right - tr.method_27525(t), y, color);
	}

	// ─── animation state (hover/selection springs) ───
	private static final java.util.Map<Object, double[]> HOVER = new java.util.WeakHashMap<>();

	/** Spring-eased 0..1 hover/selection progress per stable key. */
	public static float hover(Object key, boolean active) {
		// Per key: [0] is progress, [1] is the last update time in nanoseconds (0 = never), [2] is
		// 1 while active. Weak keys let entries vanish with their element.
		double[] s = HOVER.computeIfAbsent(key, k -> new double[]{0, 0, 0});
		// subtle hover tick when the cursor enters an element
		if (active && s[2] == 0) net.bravovan.velo.client.sound.VeloUiSounds.hoverSoft();
		s[2] = active ? 1 : 0;
		long now = System.nanoTime();
		// The first call uses dt 0 so progress does not jump; dt is capped at 0.1 s so a long
		// pause between frames does not snap the spring.
		float dt = s[1] == 0 ? 0 : (float) Math.min(0.1, (now - s[1]) / 1e9);
		s[1] = now;
		s[0] = VeloAnim.step((float) s[0], active ? 1f : 0f, dt);
		return (float) s[0];
	}

	public static boolean inside(int mx, int my, int x, int y, int w, int h) {
		// Right and bottom edges are exclusive.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	public static void hGradient(class_332 ctx, int x, int y, int w, int h, int a, int b) {
		// Uses one band per 4 px, between 1 and 48 bands; each band is colored at its midpoint,
		// e.g. w = 40 gives 10 bands, the first at t = 0.05.
		int steps = Math.max(1, Math.min(48, w / 4));
		for (int i = 0; i < steps; i++) {
			// Edges come from integer division of the full width, so bands tile w exactly with no
			// gaps even when w is not a multiple of steps.
			int x0 = x + w * i / steps;
			int x1 = x + w * (i + 1) / steps;
			int c = VeloAnim.lerpArgb(a, b, (i + 0.5f) / steps);
			ctx.method_25294(x0, y, x1, y + h, c);
		}
	}
}
