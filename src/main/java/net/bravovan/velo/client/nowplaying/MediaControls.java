package net.bravovan.velo.client.nowplaying;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.modules.hud.MediaPlayerModule;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * The in-menu media controls: a slim "Now Playing" pill docked into a
 * right-aligned slot, and an expanding control panel below it with the
 * cover art, playback buttons, a seek bar and volume.
 *
 * Uses spring-press buttons with an outer glow pass on the primary button,
 * marquee-scrolled titles, the equalizer glyph and the module's tint colour.
 */
@Environment(EnvType.CLIENT)
public final class MediaControls {

	private static final int PILL_H = 22;
	private static final int PANEL_W = 236;
	private static final int PANEL_H = 128;

	/** A clickable rectangle registered during render, replayed on click. */
	@Environment(EnvType.CLIENT)
	private record Hit(float x, float y, float w, float h, Runnable action) {

		boolean contains(double mx, double my) {
			return mx >= x && my >= y && mx < x + w && my < y + h;
		}
	}

	private final List<Hit> hits = new ArrayList<>();
	private final Map<String, Float> hover = new HashMap<>();
	private final Map<String, Long> pressed = new HashMap<>();

	private boolean open;
	private float openAnim;
	private float present; // 0 = absent, 1 = shown
	private float energy;  // eased playback glow
	private long lastFrame;
	private float frameDt;

	// Last-rendered geometry for hit testing. Updated during render.
	private int pillX, pillY, pillW;
	private int panelX, panelY;
	private int seekX, seekY, seekW;
	private int volX, volY, volW;
	private float shownVolume = -1f;

	@Environment(EnvType.CLIENT)
	private enum Drag { NONE, SEEK, VOLUME }

	private Drag drag = Drag.NONE;
	private double dragValue;

	public static boolean available() {
		return MediaPlayerModule.controlsInMenu();
	}

	/** True when the pill should occupy space (something is advertising). */
	public boolean visible() {
		return available() && (NowPlaying.state() != null || present > 0.02f);
	}

	private float dt() {
		long now = System.nanoTime();
		// The first frame yields 0, and any gap longer than 0.1 s is capped. After a long stall
		// the easings move at most a tenth of a second's worth, rather than jumping to their
		// target.
		float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
		lastFrame = now;
		return dt;
	}

	/**
	 * Draws the docked pill into the stack's right-aligned slot.
	 *
	 * @return the pill's current width (at most 210, growing in with
	 *         {@code present}), or 0 when absent.
	 */
	public int renderPill(class_332 context, class_327 textRenderer, int right, int y, int maxW, int mouseX, int mouseY) {
		// Hit rectangles are rebuilt every frame, so clicks only ever see geometry from the most
		// recent render. This must run before the early returns below, otherwise stale buttons
		// stay clickable after the pill disappears.
		hits.clear();
		float dt = dt();
		// The panel renders after the pill in the same frame and reuses this delta. Calling dt() a
		// second time would return nearly 0 and freeze the panel's hover easing.
		frameDt = dt;
		if (!available()) {
			present = 0f;
			return 0;
		}
		NowPlaying.syncCover();
		MediaState s = NowPlaying.state();
		present = VeloAnim.step(present, s != null ? 1f : 0f, dt * 0.8f);
		energy = VeloAnim.step(energy, s != null && s.playing() ? 1f : 0f, dt * 0.35f);
		// The open animation only targets 1 while a state exists, so the panel fades out on its
		// own when playback info vanishes. Clearing open on the next line keeps it from reopening
		// when the state returns.
		openAnim = VeloAnim.step(openAnim, (open && s != null) ? 1f : 0f, dt * 1.3f);
		if (s == null) open = false;
		// Below 90 px there is no room for the cover, the two buttons and a readable title. pillW
		// = 0 also makes renderPanel and mouseScrolled treat the pill as absent.
		if (present < 0.02f || maxW < 90) {
			pillW = 0;
			return 0;
		}

		int tint = MediaPlayerModule.tint();
		int full = Math.min(maxW, PANEL_W - 26);
		// The pill starts at 60% of its full width and reaches 100% when present is 1. For
		// example, full 210 and present 0.5 gives round(210 * 0.8) = 168. Since x = right - w, the
		// left edge moves and the right edge stays fixed.
		int w = Math.round(full * (0.6f + 0.4f * present)); // grows out from its right edge
		int x = right - w;
		pillX = x;
		pillY = y;
		pillW = w;
		int a = Math.round(255 * present);
		boolean overPill = MenuKit.inside(mouseX, mouseY, x, y, w, PILL_H);
		float lit = anim("pill", overPill || open, dt);

		// Pill body: dark fill warmed slightly by the tint, brightening on
		// hover through fill + ring alpha.
		VeloDraw.fillRounded(context, x, y, w, PILL_H, 7,
				VeloUi.withAlpha(VeloAnim.lerpArgb(0xFF16161C, tint, 0.10f + 0.08f * lit),
				Math.round(224 * present)));
		VeloDraw.strokeRounded(context, x, y, w, PILL_H, 7,
				VeloUi.withAlpha(tint, Math.round((48 + 80 * lit) * present)));

		// Cover art box (real texture when loaded, otherwise a tinted box
		// with the note mark).
		int cs = PILL_H - 6;
		if (CoverArt.has()) {
			CoverArt.draw(context, x + 3, y + 3, cs, present);
		} else {
			VeloDraw.fillRounded(context, x + 3, y + 3, cs, cs, 4, VeloUi.withAlpha(tint, Math.round(48 * present)));
			MediaGlyphs.note(context, x + 3 + cs / 2f, y + 3 + cs / 2f, 10, VeloUi.withAlpha(tint, a));
		}

		// Play/pause + next buttons (spring press with the outer glow pass).
		int bs = PILL_H - 6;
		int nx = x + w - 3 - bs;
		int px = nx - 2 - bs;
		button(context, "pill-play", px, y + 3, bs, mouseX, mouseY, dt, tint, true, NowPlaying::playPause,
				(cx, cy, c) -> {
					if (s != null && s.playing()) MediaGlyphs.pause(context, cx, cy, 7, c);
					else MediaGlyphs.play(context, cx + 0.5f, cy, 7, c);
				});
		button(context, "pill-next", nx, y + 3, bs, mouseX, mouseY, dt, tint, false, NowPlaying::next,
				(cx, cy, c) -> MediaGlyphs.skip(context, cx, cy, 6, 1, c));

		// Title (marquee, with the artist fainter) between cover and buttons.
		int tx = x + 3 + cs + 6;
		// The title runs from just after the cover to 4 px before the play button. It is skipped
		// below 17 px, where a marquee would show almost nothing.
		int tw = px - 4 - tx;
		if (s != null && tw > 16) {
			class_2561 line = MenuKit.uiBold(s.title());
			if (s.artist() != null) {
				line = class_2561.method_43473().method_10852(line).method_10852(MenuKit.ui("  " + s.artist())
						.method_27661().method_54663(0xA9A9B3));
			}
			marquee(context, textRenderer, line, tx, y + 7, tw, VeloUi.withAlpha(0xFFEDE6E6, a));
		}

		// Progress hairline along the bottom edge - the same tint language.
		if (s != null && s.lengthMs() > 0L) {
			// Reading positionNow() once per frame may let p pass 1 when the position runs past
			// the length. The hairline is not clamped, unlike the panel's seek bar.
			float p = (float) s.positionNow() / (float) s.lengthMs();
			int bw = w - 14;
			context.method_25294(x + 7, y + PILL_H - 2, x + 7 + Math.round(bw * p), y + PILL_H - 1,
					VeloUi.withAlpha(tint, Math.round(192 * present)));
		}

		// The toggle area covers only the part of the pill left of the buttons, ending 2 px before
		// play. A click on play therefore never also opens or closes the panel.
		hits.add(new Hit(x, y, px - x - 2, PILL_H, () -> open = !open));
		return w;
	}

	/** A tiny hover ease keyed by element id. */
	private float anim(String key, boolean on, float dt) {
		// Each key keeps its own eased value across frames. Keys must be unique per element, or
		// two controls would share one hover state.
		float t = VeloAnim.step(hover.getOrDefault(key, 0f), on ? 1f : 0f, dt * 1.6f);
		hover.put(key, t);
		return t;
	}

	/** A spring-press circular button; the primary one gets the outer glow pass, the others a hover ring. */
	private void button(class_332 context, String key, float x, float y, float size,
			int mouseX, int mouseY, float dt, int tint, boolean primary, Runnable action, Glyph glyph) {
		boolean over = mouseX >= x && mouseY >= y && mouseX < x + size && mouseY < y + size;
		float t = anim(key, over, dt);
		// The press time is stored when the hit fires, and the scale is pushed around both the
		// glow and the glyph. Because it pivots on the button centre, the press shrinks the button
		// in place.
		float scale = VeloStyle.pressScale(pressed.getOrDefault(key, 0L));
		float cx = x + size / 2f, cy = y + size / 2f;
		VeloStyle.pushScale(context, cx, cy, scale);
		if (primary) {
			VeloDraw.shadow(context, Math.round(x), Math.round(y), Math.round(size), Math.round(size),
					Math.round(size / 2f), Math.round(4 + 4 * t), 1, VeloUi.withAlpha(tint, Math.round((64 + 64 * t) * present)));
			VeloDraw.fillCircle(context, cx, cy, size / 2f,
					VeloUi.withAlpha(VeloAnim.lerpArgb(tint, 0xFFFFFFFF, 0.12f * t), Math.round(255 * present)));
			glyph.draw(cx, cy, VeloUi.withAlpha(0xFF101014, Math.round(255 * present)));
		} else {
			if (t > 0.02f) {
				VeloDraw.fillCircle(context, cx, cy, size / 2f,
						VeloUi.withAlpha(0xFFFFFFFF, Math.round(26 * t * present)));
			}
			glyph.draw(cx, cy, VeloUi.withAlpha(VeloAnim.lerpArgb(0xFFC9C9D1, 0xFFFFFFFF, t), Math.round(255 * present)));
		}
		VeloStyle.popScale(context);
		// The hit uses the unscaled rectangle, so clicks register even while the button is shrunk
		// mid-press.
		hits.add(new Hit(x, y, size, size, () -> {
			pressed.put(key, System.nanoTime());
			action.run();
		}));
	}

	/** A glyph drawer with the shared (cx, cy, color) shape. */
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	private interface Glyph {
		void draw(float cx, float cy, int color);
	}

	/** Draws the expanded control panel if open. */
	public void renderPanel(class_332 context, class_327 textRenderer, int mouseX, int mouseY, int screenW, int screenH) {
		MediaState s = NowPlaying.state();
		// pillW == 0 means the pill was not drawn this frame. pillX and pillY would then be stale,
		// so the panel has no anchor.
		if (openAnim < 0.02f || s == null || pillW == 0) return;
		float dt = frameDt;
		int tint = MediaPlayerModule.tint();
		// Cubic ease-out of the open animation drives the scale and slide.
		float e = 1f - (1f - openAnim) * (1f - openAnim) * (1f - openAnim);
		// Opacity reaches full at openAnim ≈ 0.77, ahead of the geometry, so content is readable
		// before the motion settles.
		int a = Math.round(255 * Math.min(1f, openAnim * 1.3f));

		// Anchored to the pill so the drop reads as coming from it, clamped
		// on-screen.
		int w = PANEL_W;
		int h = PANEL_H;
		// The panel is right-aligned under the pill's right edge, then clamped to keep a 4 px
		// margin on both screen sides.
		int x = Math.max(4, Math.min(screenW - w - 4, pillX + pillW - w));
		int y = pillY + PILL_H + 6;
		panelX = x;
		panelY = y;

		// The open transform: slide + scale compose on a pivot at the
		// panel's top-right.
		context.method_51448().pushMatrix();
		// The pivot is the pill's right edge at the panel top. Scaling from 0.86 to 1 and lifting
		// 6 px to 0 both collapse toward the point under the pill.
		float ox = pillX + pillW, oy = y;
		context.method_51448().translate(ox, oy + (1f - e) * -6f);
		float sc = 0.86f + 0.14f * e;
		context.method_51448().scale(sc, sc);
		context.method_51448().translate(-ox, -oy);
		// popMatrix in finally keeps the matrix stack balanced even if a draw call throws.
		try {
			VeloDraw.shadow(context, x, y, w, h, 12, 18, 5, VeloUi.withAlpha(0xFF000000, Math.round(160 * openAnim)));
			// The panel's own ambient bloom scales with the energy envelope.
			VeloDraw.shadow(context, x, y, w, h, 12, 12, 0,
					VeloUi.withAlpha(tint, Math.round(64 * openAnim * (0.6f + 0.4f * energy))));
			// Panel body: dark fill with a tint gradient over it.
			VeloDraw.fillRounded(context, x, y, w, h, 12, VeloUi.withAlpha(0xFF111116, a));
			VeloDraw.fillRoundedGradient(context, x, y, w, h, 12,
					VeloUi.withAlpha(tint, Math.round(64 * openAnim)), 0);
			VeloDraw.strokeRounded(context, x, y, w, h, 12,
					VeloUi.withAlpha(VeloAnim.lerpArgb(0xFFFFFFFF, tint, 0.5f), Math.round(56 * openAnim)));

			// Cover art: the box holds the image or the glyph fallback.
			int cs = 64;
			int cx = x + 10;
			int cy = y + 10;
			VeloDraw.fillRounded(context, cx, cy, cs, cs, 8, VeloUi.withAlpha(0xFF1E1E26, a));
			if (CoverArt.has()) CoverArt.draw(context, cx, cy, cs, openAnim);
			else MediaGlyphs.note(context, cx + cs / 2f, cy + cs / 2f, 26, VeloUi.withAlpha(tint, a));
			VeloDraw.strokeRounded(context, cx, cy, cs, cs, 4, VeloUi.withAlpha(0xFFFFFFFF, Math.round(36 * openAnim)));

			// Right column: what's playing + the player it's on.
			int tx = cx + cs + 10;
			int tw = x + w - 10 - tx;
			int head = VeloUi.withAlpha(VeloAnim.lerpArgb(0xFF8E8E9A, tint, 0.6f), a);
			float eq = MediaGlyphs.equalizer(context, tx, cy + 7, 6, energy, head);
			MenuKit.text(context, textRenderer, MenuKit.fit(textRenderer,
					MenuKit.small((s.playing() ? "PLAYING ON " : "PAUSED ON ") + s.playerLabel().toUpperCase()),
					tw - (int) eq - 4), tx + (int) eq + 4, cy + 1, head);
			marquee(context, textRenderer, MenuKit.display(s.title()), tx, cy + 14, tw,
					VeloUi.withAlpha(0xFFEDE6E6, a));
			if (s.artist() != null) {
				marquee(context, textRenderer, MenuKit.ui(s.artist()), tx, cy + 28, tw,
						VeloUi.withAlpha(0xFFB3A8A9, a));
			}
			// The album is hidden when it repeats the title, which is common for singles.
			if (s.album() != null && !s.album().equals(s.title())) {
				marquee(context, textRenderer, MenuKit.ui(s.album()), tx, cy + 40, tw,
						VeloUi.withAlpha(0xFF8E8384, a));
			}

			// Transport buttons.
			float by = cy + 58;
			float mid = tx + tw / 2f;
			button(context, "prev", mid - 34, by - 9, 18, mouseX, mouseY, dt, tint, false, NowPlaying::previous,
					(gx, gy, c) -> MediaGlyphs.skip(context, gx, gy, 7, -1, s.canPrevious() ? c : VeloUi.withAlpha(c, 96)));
			button(context, "play", mid - 11, by - 11, 22, mouseX, mouseY, dt, tint, true, NowPlaying::playPause,
					(gx, gy, c) -> {
						if (s.playing()) MediaGlyphs.pause(context, gx, gy, 9, c);
						else MediaGlyphs.play(context, gx + 0.8f, gy, 9, c);
					});
			button(context, "next", mid + 16, by - 9, 18, mouseX, mouseY, dt, tint, false, NowPlaying::next,
					(gx, gy, c) -> MediaGlyphs.skip(context, gx, gy, 7, 1, s.canNext() ? c : VeloUi.withAlpha(c, 96)));

			// Seek bar (the dragged value previews before the seek fires).
			seekX = x + 10;
			seekY = y + 90;
			seekW = w - 20;
			long length = s.lengthMs();
			// During a seek drag the bar and the left time show the dragged position. The real
			// seek fires only on release.
			long pos = drag == Drag.SEEK ? (long) (dragValue * length) : s.positionNow();
			float p = length > 0 ? Math.min(1f, (float) pos / (float) length) : 0f;
			boolean overSeek = s.canSeek() && length > 0
					&& MenuKit.inside(mouseX, mouseY, seekX - 2, seekY - 5, seekW + 4, 11);
			float st = anim("seek", overSeek || drag == Drag.SEEK, dt);
			float th = 2f + 1.5f * st;
			VeloDraw.fillRounded(context, seekX, seekY - th / 2f, seekW, th, th / 2f,
					VeloUi.withAlpha(0xFFFFFFFF, Math.round(34 * openAnim)));
			if (length > 0) {
				VeloDraw.fillRounded(context, seekX, seekY - th / 2f, Math.max(th, seekW * p), th, th / 2f,
						VeloUi.withAlpha(tint, a));
				if (st > 0.02f) {
					VeloDraw.fillCircle(context, seekX + seekW * p, seekY, 2.5f + 1.5f * st,
							VeloUi.withAlpha(0xFFFFFFFF, Math.round(255 * st * openAnim)));
				}
			}
			class_2561 left = MenuKit.mono(NowPlaying.time(pos));
			class_2561 right = MenuKit.mono(length > 0 ? NowPlaying.time(length) : "--:--");
			MenuKit.text(context, textRenderer, left, seekX, seekY + 5, VeloUi.withAlpha(0xFF8E8384, a));
			MenuKit.text(context, textRenderer, right, seekX + seekW - textRenderer.method_27525(right), seekY + 5,
					VeloUi.withAlpha(0xFF8E8384, a));

			// Volume row - only when the player shares its level.
			int vy = y + h - 14;
			double vol = s.volume();
			if (vol >= 0) {
				// A negative value means no volume has been shown yet, so the first frame snaps to
				// the real level instead of sliding up from 0.
				if (shownVolume < 0f) shownVolume = (float) vol;
				shownVolume = VeloAnim.step(shownVolume, (float) (drag == Drag.VOLUME ? dragValue : vol),
						drag == Drag.VOLUME ? 1f : dt * 0.6f);
				MediaGlyphs.volume(context, x + 16, vy, 9, shownVolume, VeloUi.withAlpha(0xFFC9C9D1, a));
				// This toggles mute: any level above 0.001 goes to 0, and silence goes to 0.5. It
				// does not restore the previous level.
				hits.add(new Hit(x + 9, vy - 7, 14, 14, () -> NowPlaying.setVolume(s.volume() > 0.001 ? 0.0 : 0.5)));
				volX = x + 28;
				volY = vy;
				// The track leaves 28 px on the left for the speaker glyph and 40 px on the right
				// for the percent label.
				volW = w - 28 - 40;
				boolean overVol = MenuKit.inside(mouseX, mouseY, volX - 3, vy - 6, volW + 6, 12);
				float vt = anim("vol", overVol || drag == Drag.VOLUME, dt);
				float vh = 3f + 1f * vt;
				VeloDraw.fillRounded(context, volX, vy - vh / 2f, volW, vh, vh / 2f,
						VeloUi.withAlpha(0xFFFFFFFF, Math.round(34 * openAnim)));
				VeloDraw.fillRounded(context, volX, vy - vh / 2f, Math.max(vh, volW * shownVolume), vh, vh / 2f,
						VeloUi.withAlpha(VeloAnim.lerpArgb(0xFFE4E4E8, tint, 0.55f), a));
				VeloDraw.fillCircle(context, volX + volW * shownVolume, vy, 3.2f + 1f * vt,
						VeloUi.withAlpha(0xFFFFFFFF, a));
				class_2561 pct = MenuKit.mono(Math.round(shownVolume * 100) + "%");
				MenuKit.text(context, textRenderer, pct, x + w - 10 - textRenderer.method_27525(pct), vy - 3,
						VeloUi.withAlpha(0xFFB3A8A9, a));
			} else {
				// volW = 0 disables volume hit testing in mouseClicked. Without it, the last
				// frame's track would still accept drags.
				volW = 0;
				MenuKit.text(context, textRenderer,
						MenuKit.ui(s.playerLabel() + " doesn't share its volume - use its own slider."),
						x + 10, vy - 3, VeloUi.withAlpha(0xFF8E8384, a));
			}
		} finally {
			context.method_51448().popMatrix();
		}
	}

	/**
	 * "Bouncing"-style marquee: scrolls only when the text overflows, with a
	 * pause at each end so the first words read before the motion starts.
	 */
	private static void marquee(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int w, int color) {
		int tw = textRenderer.method_27525(text);
		int over = tw - w;
		if (over <= 0) {
			MenuKit.text(context, textRenderer, text, x, y, color);
			return;
		}
		// The cycle is a 1.5 s hold, a scroll of period seconds, another 1.5 s hold, and a scroll
		// back, for 2 * period + 3 in total. For example, 44 px of overflow gives period 4.4 s and
		// a 11.8 s cycle.
		double period = 2.4 + over / 22.0; // scroll time grows with the overflow
		double t = (System.nanoTime() / 1_000_000_000.0) % (period * 2 + 3.0);
		double shift = t < 1.5 ? 0
				: t < 1.5 + period ? smooth((t - 1.5) / period) * over
				: t < 3.0 + period ? over
				: (1 - smooth((t - 3.0 - period) / period)) * over;
		// The scissor clips the shifted text to the slot, with some slack above and below for
		// glyph ascent and descent.
		context.method_44379(x, y - 3, x + w, y + 12);
		MenuKit.text(context, textRenderer, text, x - (int) Math.round(shift), y, color);
		context.method_44380();
	}

	private static double smooth(double t) {
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}

	/**
	 * The panel only counts as present once it is more than half open. This matches the threshold
	 * mouseClicked uses for its controls.
	 */
	private boolean insidePanel(double mx, double my) {
		return openAnim > 0.5f && mx >= panelX && my >= panelY
				&& mx < panelX + PANEL_W && my < panelY + PANEL_H;
	}

	/** Click routing: panel controls first, then any registered pill hit, then dismiss-on-outside. */
	public boolean mouseClicked(double mx, double my) {
		MediaState s = NowPlaying.state();
		if (s != null && openAnim > 0.5f) {
			// The seek and volume zones are tested before the generic hits, so a press starts a
			// drag instead of falling through to dismissal. The bounds are a little wider than the
			// drawn tracks to make them easier to grab.
			if (s.canSeek() && s.lengthMs() > 0
					&& mx >= seekX - 2 && mx <= seekX + seekW + 2 && my >= seekY - 5 && my <= seekY + 6) {
				drag = Drag.SEEK;
				dragValue = clamp((mx - seekX) / seekW);
				return true;
			}
			if (volW > 0 && s.volume() >= 0
					&& mx >= volX - 3 && mx <= volX + volW + 3 && my >= volY - 6 && my <= volY + 6) {
				drag = Drag.VOLUME;
				dragValue = clamp((mx - volX) / volW);
				NowPlaying.setVolume(dragValue);
				return true;
			}
		}
		// Buttons registered by the rows themselves (pill + panel).
		for (Hit hit : List.copyOf(hits)) {
			if (hit.contains(mx, my)) {
				VeloUiSounds.click(1.0f);
				hit.action().run();
				return true;
			}
		}
		if (insidePanel(mx, my)) return true; // swallow clicks inside the panel body
		// A click outside everything closes the panel and is consumed, so it does not also reach
		// whatever lies underneath.
		if (open) {
			open = false;
			return true;
		}
		return false;
	}

	public boolean mouseDragged(double mx, double my) {
		if (drag == Drag.SEEK) {
			dragValue = clamp((mx - seekX) / seekW);
			return true;
		}
		if (drag == Drag.VOLUME) {
			dragValue = clamp((mx - volX) / volW);
			NowPlaying.setVolume(dragValue);
			return true;
		}
		return false;
	}

	public boolean mouseReleased() {
		MediaState s = NowPlaying.state();
		// The seek is sent once, on release, using the length at that moment. If the state
		// disappeared mid-drag, nothing is sent.
		if (drag == Drag.SEEK && s != null) NowPlaying.seek((long) (dragValue * s.lengthMs()));
		boolean was = drag != Drag.NONE;
		drag = Drag.NONE;
		return was;
	}

	/** Scrolling over the pill or panel adjusts the player's volume when it is known. */
	public boolean mouseScrolled(double mx, double my, double amount) {
		MediaState s = NowPlaying.state();
		boolean over = (pillW > 0 && mx >= pillX && my >= pillY && mx < pillX + pillW && my < pillY + PILL_H)
				|| insidePanel(mx, my);
		// This also stays true for NaN, since only a definite negative means the volume is not
		// shared. Each notch moves the level by 5%, in the direction of the scroll only.
		if (over && s != null && !(s.volume() < 0)) {
			NowPlaying.setVolume(s.volume() + Math.signum(amount) * 0.05);
			return true;
		}
		return false;
	}

	/** Closes the panel. Returns whether the panel was open (and is now closed). */
	public boolean closePanel() {
		if (open) {
			open = false;
			return true;
		}
		return false;
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(1, v));
	}
}
