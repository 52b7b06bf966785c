/*
 * Draws one cell per active item cooldown from PvpCompat.cooldowns(), sorted so the shortest
 * remaining time comes first, laid out in a row or a column. render stores the number of cells it
 * drew in lastCount, and width() and height() derive the element size from it, so the reported
 * size follows the previous frame's count. drawOne draws each cell in one of four styles chosen by
 * the Style setting, with an optional seconds label underneath. When the list is empty and the HUD
 * editor is active, two sample cooldowns are shown instead.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Circular cooldown timers for every item cooldown the player has running - ender pearls, wind
 * charges, shields and the rest. The item icon sits in the middle of a ring that drains as the
 * cooldown ends. Multiple cooldowns are laid out in a row or column, shortest first.
 */
@Environment(EnvType.CLIENT)
public final class CooldownsModule extends AbstractModule implements HudModule, Configurable {

	/**
	 * drawOne matches these names as strings, and any other value falls through to the Ring
	 * branch.
	 */
	private static final List<String> STYLES = List.of("Ring", "Icon Fill", "Pie", "Bar");
	private static final List<String> LAYOUTS = List.of("Horizontal", "Vertical");
	/**
	 * Side length of one square cell in pixels; in a row, cells sit CELL + 4 apart.
	 */
	private static final int CELL = 26;

	private final HudPosition position = new HudPosition(0.50F, 0.72F);
	private String style = "Ring";
	private String layout = "Horizontal";
	private boolean showSeconds = true;
	private boolean showDecimal = true;

	private boolean showBackground = false;
	private boolean colorByProgress = true;
	private int ringColor = 0xFF7C5CFF;
	/**
	 * Cell count from the last render, never below 1, so the element keeps a nonzero size when no
	 * cooldown is running.
	 */
	private int lastCount = 1;

	public CooldownsModule() {
		super("cooldowns", "Cooldowns",
				"Circular cooldown timers for ender pearls, wind charges, shields and every other item cooldown.",
				ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
	}

	@Override
	public HudPosition position() {
		return position;
	}

	@Override
	public void render(class_332 context, int x, int y, float tickDelta) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return;
		}
		// Copied into a new list because sample entries may be added and the list is sorted in
		// place.
		List<PvpCompat.CooldownView> cooldowns = new ArrayList<>(PvpCompat.cooldowns());
		boolean preview = cooldowns.isEmpty() && HudSample.active();
		if (preview) {
			// Mock pearl + wind charge so the HUD editor has something to show.
			cooldowns.add(new PvpCompat.CooldownView("minecraft:ender_pearl",
					PvpCompat.itemStack("minecraft:ender_pearl"), 14, 20));
			cooldowns.add(new PvpCompat.CooldownView("minecraft:wind_charge",
					PvpCompat.itemStack("minecraft:wind_charge"), 4, 10));
		}
		// Counted before drawing, and includes the sample entries.
		lastCount = Math.max(1, cooldowns.size());
		cooldowns.sort((a, b) -> Integer.compare(a.remainingTicks(), b.remainingTicks()));

		boolean vertical = layout.equals("Vertical");
		for (int i = 0; i < cooldowns.size(); i++) {
			int cx = vertical ? x : x + i * (CELL + 4);
			// In a column each cell's step is 10 px taller when labels are shown, otherwise 4 px;
			// for example, the third cell with labels sits at y + 2 * 36 = y + 72.
			int cy = vertical ? y + i * (CELL + (showSeconds ? 10 : 4)) : y;
			drawOne(context, client, cooldowns.get(i), cx, cy, tickDelta);
		}
	}

	private void drawOne(class_332 context, class_310 client, PvpCompat.CooldownView cooldown,
			int x, int y, float tickDelta) {
		// Subtracting tickDelta smooths the countdown between ticks, and the clamp keeps a final
		// partial tick from going below zero.
		float remaining = Math.max(0, cooldown.remainingTicks() - tickDelta);
		// The share of the cooldown still left: 1 at the start and 0 when it ends. For example, 14
		// of 20 ticks with tickDelta 0 gives 0.7.
		float progress = Math.max(0, Math.min(1, remaining / cooldown.totalTicks()));
		float cx = x + CELL / 2F;
		float cy = y + CELL / 2F;
		int accent = colorByProgress ? progressColor(progress) : ringColor;
		if (showBackground) {
			VeloDraw.fillCircle(context, cx, cy, CELL / 2F, 0x99101014);
		}
		// Centres the 16 px item icon in the 26 px cell, 5 px in from each side.
		int iconX = x + (CELL - 16) / 2;
		int iconY = y + (CELL - 16) / 2;

		switch (style) {
			case "Icon Fill" -> {
				// Icon fully visible, a shade over its top that shrinks as the cooldown ends,
				// and a thin progress ring.
				context.method_51445(cooldown.icon(), iconX, iconY);
				// The shade height follows progress, so a progress of 0.7 covers round(11.2) = 11
				// of the icon's 16 rows.
				int covered = Math.round(16 * progress);
				if (covered > 0) {
					context.method_25294(iconX, iconY, iconX + 16, iconY + covered, 0xB0101014);
				}
				// Masking with 0x60FFFFFF lowers the accent's alpha to at most 0x60 while keeping
				// its RGB.
				VeloDraw.strokeArc(context, cx, cy, CELL / 2F - 1.5F, 1.5F, 0, 360, accent & 0x60FFFFFF);
			}
			case "Pie" -> {
				context.method_51445(cooldown.icon(), iconX, iconY);
				// The two angle values passed to fillPie add up to 360; for example, a progress of
				// 0.7 gives 108 and 252.
				float filled = 360 * (1 - progress);
				VeloDraw.fillPie(context, cx, cy, CELL / 2F - 1, filled, 360 * progress, 0xA0000000);
			}
			case "Bar" -> {
				context.method_51445(cooldown.icon(), iconX, iconY);
				int barWidth = CELL - 4;
				context.method_25294(x + 2, y + CELL - 3, x + 2 + barWidth, y + CELL - 1, 0x80000000);
				// The fill width scales with progress, so it shrinks to nothing as the cooldown
				// ends; on the 22 px track, a progress of 0.5 gives 11 px.
				context.method_25294(x + 2, y + CELL - 3, x + 2 + Math.round(barWidth * progress), y + CELL - 1, accent);
			}
			default -> {
				// "Ring": the icon plus a circular arc that drains as the cooldown ends.
				context.method_51445(cooldown.icon(), iconX, iconY);
				// A faint full ring is drawn first and the accent arc over it, so the drained part
				// stays visible as a dim outline.
				VeloDraw.strokeArc(context, cx, cy, CELL / 2F - 1.5F, 2.0F, 0, 360, 0x40FFFFFF);
				VeloDraw.strokeArc(context, cx, cy, CELL / 2F - 1.5F, 2.0F, 360 * (1 - progress), 360 * progress, accent);
			}
		}

		if (showSeconds) {
			float seconds = remaining / 20F;
			// Under 10 seconds with decimals on, one decimal place is shown; otherwise the seconds
			// round up, so 0.2 s left reads 0.2s or 1s and never 0s while time remains.
			String label = showDecimal && seconds < 10
					? String.format(Locale.ROOT, "%.1fs", seconds)
					: String.format(Locale.ROOT, "%.0fs", Math.ceil(seconds));
			int width = HudLook.measure(label);
			HudLook.draw(context, label, x + (CELL - width) / 2, y + CELL + 1, 0xFFFFFFFF);
		}
	}

	/** Green to red as the cooldown runs out. */
	private static int progressColor(float progress) {
		// Each channel moves linearly from the green values at progress 0 to the red values at
		// progress 1, so a fresh cooldown starts red; for example, 0.5 gives r = 0x6F + 0x90 * 0.5
		// = 0xB7.
		int r = (int) (0x6F + (0xFF - 0x6F) * progress);
		int g = (int) (0xE3 + (0x55 - 0xE3) * progress);
		int b = (int) (0x9A + (0x55 - 0x9A) * progress);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	@Override
	public int width() {
		// In a row the width is lastCount cells plus 4 px gaps between them; for example, 2 cells
		// give 2 * 30 - 4 = 56.
		return layout.equals("Vertical") ? CELL : lastCount * (CELL + 4) - 4;
	}

	@Override
	public int height() {
		int cell = CELL + (showSeconds ? 10 : 0);
		// A column uses the same per-cell step as render; a row is one cell tall plus 10 px of
		// label space when seconds are shown.
		return layout.equals("Vertical") ? lastCount * (CELL + (showSeconds ? 10 : 4)) : cell;
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(
				new ConfigField.ChoiceField("Style", STYLES, () -> style, v -> style = v),
				new ConfigField.ChoiceField("Layout", LAYOUTS, () -> layout, v -> layout = v),
				new ConfigField.ToggleField("Show Seconds", () -> showSeconds, v -> showSeconds = v),
				new ConfigField.ToggleField("Show Decimal (1.2s)", () -> showDecimal, v -> showDecimal = v),
				new ConfigField.ToggleField("Color By Progress", () -> colorByProgress, v -> colorByProgress = v),
				new ConfigField.ColorField("Ring Color", () -> ringColor, v -> ringColor = v, true),
				new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
	}
}
