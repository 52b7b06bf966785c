package net.bravovan.velo.client.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.modules.hud.HudStyleModule;

/**
 * The single source of truth for how every HUD element reads: typeface, text shadow, and panel look.
 *
 * Every font-aware element routes its strings through here, so the whole HUD is in one typeface,
 * shadows the same way, and sits on consistent panels when the style is on — and reverts to the pixel
 * font over the bare world when it's off. The style state comes from {@link HudStyleModule}.
 */
@Environment(EnvType.CLIENT)
public final class HudLook {
	/** Horizontal and vertical text padding inside a panel. */
	private static final int PAD_X = 6;
	private static final int PAD_Y = 4;
	/** Glass and solid panel fills (ARGB). */
	private static final int GLASS = 0xA00C0C10;
	private static final int SOLID = 0xF0141418;

	private HudLook() {
	}

	/** The enabled style module, or {@code null} when the pixel-font vanilla look is in effect. */
	private static HudStyleModule style() {
		HudStyleModule style = HudStyleModule.get();
		return style != null && style.isEnabled() ? style : null;
	}

	/** Whether the style is driving text + panels (vs. plain pixel font). */
	public static boolean on() {
		return style() != null;
	}

	/** The selected typeface name — the live one when on, the stock "Minecraft" pixel font when off. */
	public static String font() {
		HudStyleModule s = style();
		return s == null ? "Minecraft" : s.font();
	}

	/** Each selectable HUD font's shipped typeface — name -> font id. Absent = no shipped font. */
	private static final Map<String, String> FONT_IDS = Map.of(
		"Sora", "hud_sora",
		"Space Grotesk", "hud_space_grotesk",
		"Poppins", "hud_poppins",
		"IBM Plex Sans", "hud_plex",
		"JetBrains Mono", "hud_mono",
		"Audiowide", "hud_audiowide");

	/**
	 * The HUD font preview for a selector. Fonts with a shipped id render in that typeface; Inter
	 * previews in the bold UI font; anything else is literal pixel-font text.
	 */
	public static class_2561 preview(String fontName, String s) {
		String id = FONT_IDS.get(fontName);
		if (id != null) return MenuKit.inNamedFont(s, id);
		if (fontName.equals("Inter")) return MenuKit.uiBold(s);
		return class_2561.method_43470(s);
	}

	private static final Map<String, class_2561> VALUE_TEXTS = new HashMap<>();
	private static final Map<String, class_2561> LABEL_TEXTS = new HashMap<>();
	/**
	 * Prepared (reordered) text + measured width, keyed per shared text instance, so the reorder and
	 * measure happen once per string instead of on every draw. Cleared together with the text tables
	 * in {@link #shared}.
	 */
	@Environment(EnvType.CLIENT)
	private record Prepared(class_5481 ordered, int width) {
	}
	/**
	 * Identity keys on purpose: only the exact instances handed out by shared() get cached, so
	 * equal but separately built texts never pick up a stale width.
	 */
	private static final Map<class_2561, Prepared> PREPARED = new IdentityHashMap<>();
	/**
	 * Starts empty so the first shared() call always counts as a font change and resets the
	 * tables.
	 */
	private static String preparedFont = "";

	/**
	 * Returns a shared HUD value/label text for the current font, creating and caching it on first use.
	 * The tables are cleared when the font changes or they grow past their bound.
	 */
	private static class_2561 shared(boolean value, String s) {
		// With the cache bypassed nothing enters PREPARED, so width() and text() fall back to
		// measuring and drawing the raw text each time.
		if (NO_TEXT_CACHE) return value ? makeValue(s) : makeLabel(s);
		String font = font();
		// Rebuilding everything on a font change is required because cached texts embed the font
		// they were made in; the 2048 bound caps growth from ever-changing strings such as
		// counters, at the cost of re-preparing them all on the next draws.
		if (!font.equals(preparedFont) || VALUE_TEXTS.size() + LABEL_TEXTS.size() > 2048) {
			VALUE_TEXTS.clear();
			LABEL_TEXTS.clear();
			PREPARED.clear();
			preparedFont = font;
		}
		Map<String, class_2561> texts = value ? VALUE_TEXTS : LABEL_TEXTS;
		class_2561 text = texts.get(s);
		if (text == null) {
			text = value ? makeValue(s) : makeLabel(s);
			texts.put(s, text);
			// A null entry marks the text as shared so prepared() will measure it lazily on first
			// draw; texts not entered here stay one-off and are measured every time.
			PREPARED.put(text, null);
		}
		return text;
	}

	/** The cached prepared form of a shared text, or null for one-off texts (caller draws the raw
	 * text instead). */
	private static Prepared prepared(class_2561 text) {
		// containsKey separates "shared but not yet prepared" (null value) from "not shared at
		// all" (no key), which get() alone cannot.
		if (!PREPARED.containsKey(text)) return null;
		Prepared p = PREPARED.get(text);
		if (p == null) {
			var ordered = text.method_30937();
			p = new Prepared(ordered, class_310.method_1551().field_1772.method_30880(ordered));
			PREPARED.put(text, p);
		}
		return p;
	}

	/** System property switch that bypasses the shared text cache in {@link #shared}. */
	private static final boolean NO_TEXT_CACHE = Boolean.getBoolean("velo.noHudTextCache");

	/** A value string in the selected HUD font. */
	public static class_2561 value(String text) {
		return shared(true, text);
	}

	private static class_2561 makeValue(String text) {
		return preview(font(), text);
	}

	/** A label / word in the label face for the selected font. */
	public static class_2561 label(String text) {
		return shared(false, text);
	}

	private static class_2561 makeLabel(String text) {
		return switch (font()) {
			case "Inter", "Sora" -> MenuKit.ui(text);
			case "Minecraft" -> class_2561.method_43470(text);
			default -> preview(font(), text);
		};
	}

	private static class_2561 inHudFont(class_2561 text) {
		String id = FONT_IDS.get(font());
		return id != null ? MenuKit.inNamedFont(text, id) : MenuKit.inFont(text, false);
	}

	/** Line height for vertical stacking. */
	public static int lineHeight() {
		// The pixel font's line height minus one; styled fonts use a fixed 8 so stacked lines keep
		// the same spacing whatever the face.
		return font().equals("Minecraft")
			? class_310.method_1551().field_1772.field_2000 - 1 : 8;
	}

	/** Whether the active HUD font is a styled font, rather than the stock pixel font. */
	private static boolean fontActive() {
		// Style on with "Minecraft" selected still counts as inactive, so those strings take the
		// plain vanilla draw and measure path.
		return style() != null && !font().equals("Minecraft");
	}

	/** Draws a bare string in HUD color/font settings. */
	public static void draw(class_332 graphics, String text, int x, int y, int color) {
		if (!fontActive()) {
			graphics.method_25303(class_310.method_1551().field_1772, text, x, y, color);
			return;
		}
		// Styled fonts are drawn one pixel lower.
		text(graphics, value(text), x, y + 1, color);
	}

	/** Draws a text component in HUD color/font settings. Prefer this for localized or styled labels. */
	public static void draw(class_332 graphics, class_2561 text, int x, int y, int color) {
		if (!fontActive()) {
			graphics.method_27535(class_310.method_1551().field_1772, text, x, y, color);
			return;
		}
		// Components are wrapped fresh on each call and so never hit the prepared cache.
		text(graphics, inHudFont(text), x, y + 1, color);
	}

	/** Measures a string in the HUD face, matching {@link #draw(class_332, String, int, int, int)}. */
	public static int measure(String text) {
		return fontActive() ? width(value(text))
			: class_310.method_1551().field_1772.method_1727(text);
	}

	/** Measures a text component in the same HUD face it is drawn with. */
	public static int measure(class_2561 text) {
		return fontActive() ? width(inHudFont(text))
			: class_310.method_1551().field_1772.method_27525(text);
	}

	/** Measured pixel width, served from the prepared cache for shared (HUD-drawn) text. */
	public static int width(class_2561 text) {
		Prepared p = prepared(text);
		return p != null ? p.width()
			: class_310.method_1551().field_1772.method_27525(text);
	}

	/** The fractional width of a text, as reported by the text handler. */
	public static float exactWidth(class_2561 text) {
		return class_310.method_1551().field_1772.method_27527()
			.method_27488(text);
	}

	/** Whether the panel is drawn at all (vs. no backdrop). */
	public static boolean hasBackground() {
		HudStyleModule s = style();
		return s != null && !s.background().equals("None");
	}

	/**
	 * The accent color with full alpha. Falls back to the stock HUD red when the style is off.
	 */
	public static int accent() {
		HudStyleModule s = style();
		// Forces alpha to 0xFF so a module color stored without alpha still draws opaque.
		return s == null ? 0xFFFF4444 : s.accent() | 0xFF000000;
	}

	/**
	 * An element's own color: while {@code value} still equals its registered default and the style is
	 * on, the styled {@code fallback} is used instead.
	 */
	public static int own(int value, int registered, int fallback) {
		// Comparing to the registered default lets a user-picked color win even when it is the
		// styled one.
		return value == registered && HudLook.on() ? fallback : value;
	}

	/**
	 * Draws text with the style's shadow setting: shadowed when the style is off or has shadow on,
	 * flat via {@link MenuKit} otherwise.
	 */
	public static void text(class_332 graphics, class_2561 text, int x, int y, int color) {
		HudStyleModule s = style();
		class_327 font = class_310.method_1551().field_1772;
		Prepared p = prepared(text);
		if (p != null) {
			// Prepared text is drawn from its cached ordered form; the raw path below serves
			// one-off texts.
			if (s == null || s.shadow()) graphics.method_35720(font, p.ordered(), x, y, color);
			else MenuKit.textOrdered(graphics, font, p.ordered(), x, y, color);
			return;
		}
		if (s == null || s.shadow()) graphics.method_27535(font, text, x, y, color);
		else MenuKit.text(graphics, font, text, x, y, color);
	}

	/** A translucent rounded glass surface. */
	public static void glassPanel(class_332 graphics, int x, int y, int w, int h, int radius) {
		record(graphics, x, y, w, h, radius);
		VeloDraw.fillRounded(graphics, x, y, w, h, radius, 0x5C141418);
	}

	/** Collection target between beginRects()/endRects(); null otherwise. */
	private static List<int[]> rectSink;

	private static List<int[]> lastRects = List.of();

	public static void beginRects() {
		rectSink = new ArrayList<>();
	}

	public static void endRects() {
		// Publish only a frame that was being recorded.
		if (rectSink != null) lastRects = rectSink;
		rectSink = null;
	}

	/** The last published rect list, else an empty list. */
	public static List<int[]> rects() {
		return lastRects;
	}

	/** Whether panels use the Glass background. */
	public static boolean glassBlur() {
		HudStyleModule s = style();
		return s != null && s.background().equals("Glass");
	}

	// Recording point for glass panels; does nothing outside beginRects()/endRects().
	private static void record(
		class_332 graphics,
		int x,
		int y,
		int w,
		int h,
		int radius
	) {
		if (rectSink == null) return;
		
	}

	/**
	 * Paints the current panel recipe at integer-pixel bounds: Solid paints an opaque dark fill with a
	 * faint rim, anything else a {@link #glassPanel}.
	 */
	public static void stylePanel(class_332 graphics, int x, int y, int w, int h, int radius) {
		HudStyleModule s = style();
		if (s != null && s.background().equals("Solid")) {
			VeloDraw.fillRounded(graphics, x, y, w, h, radius, SOLID);
			VeloDraw.strokeRounded(graphics, x, y, w, h, radius, 0x1CFFFFFF);
		} else {
			glassPanel(graphics, x, y, w, h, radius);
		}
	}

	/** Derived-radius convenience for elements with no rounded-corner override of their own. */
	public static void stylePanel(class_332 graphics, int x, int y, int w, int h) {
		HudStyleModule s = style();
		// 2px corners when rounding is disabled, else min(h/2, 6).
		int radius = s != null && !s.rounded() ? 2 : Math.min(h / 2, 6);
		stylePanel(graphics, x, y, w, h, radius);
	}

	/** Draws the style-selected panel for an element whose text carries explicit left/right padding. */
	public static void panel(class_332 graphics, int x, int y, int w, int h) {
		// With the background "None" nothing is drawn, and padX()/padY() are also zero, so text
		// sits flush at x,y.
		if (!hasBackground()) return;
		HudStyleModule s = style();
		// Caps at 7 instead of 6 here, so panel() and stylePanel() round the same height
		// differently.
		int radius = s != null && s.rounded() ? Math.min(h / 2, 7) : 2;
		if (s == null || !s.background().equals("Solid")) {
			glassPanel(graphics, x, y, w, h, radius);
			return;
		}
		VeloDraw.fillRounded(graphics, x, y, w, h, radius, SOLID);
		VeloDraw.strokeRounded(graphics, x, y, w, h, radius, 0x1CFFFFFF);
	}

	/** Horizontal text padding — zero when there is no background (panel hugs the text). */
	public static int padX() {
		return hasBackground() ? PAD_X : 0;
	}

	/** Vertical text padding — zero when there is no background. */
	public static int padY() {
		return hasBackground() ? PAD_Y : 0;
	}

	/** The unit text drawn after a stat's value. */
	private static class_2561 unitText(String unit) {
		return label(unit);
	}

	/** A stat panel's width: value, optional unit, and padding. */
	public static int statWidth(String value, String unit) {
		int w = width(value(value));
		// The 3px gap must match the offset stat() uses for the unit, or the panel and text
		// disagree.
		if (unit != null && !unit.isEmpty()) w += 3 + width(unitText(unit));
		return w + padX() * 2;
	}

	/** The panel height a {@code statWidth}-measured stat draws into. */
	public static int statHeight() {
		return lineHeight() + padY() * 2;
	}

	/**
	 * A single stat: a value followed by a unit ("169 FPS" shape), on a panel measured via
	 * {@link #statWidth}, with the text padded inside it.
	 */
	public static void stat(class_332 graphics, int x, int y, String value, String unit, int valueColor) {
		int w = statWidth(value, unit);
		panel(graphics, x, y, w, statHeight());

		int tx = x + padX();
		int ty = y + padY();
		class_2561 v = value(value);
		text(graphics, v, tx, ty, valueColor);
		if (unit != null && !unit.isEmpty()) {
			// Grey unit when styled, else the value's color.
			int unitColor = on() ? 0xFFB4B4BE : valueColor;
			// Places the unit 3px after the value's measured width, matching statWidth().
			text(graphics, unitText(unit), tx + width(v) + 3, ty, unitColor);
		}
	}

	/** A whole-line text token — panel-backed when there is a background. */
	public static void line(class_332 graphics, int x, int y, String text, int color) {
		class_2561 t = value(text);
		// Uses statHeight() so single lines match stat panels in height.
		panel(graphics, x, y, width(t) + padX() * 2, statHeight());
		text(graphics, t, x + padX(), y + padY(), color);
	}

	/** The measured width a {@link #line} draws. */
	public static int lineWidth(String text) {
		return width(value(text)) + padX() * 2;
	}
}
