package net.bravovan.velo.client.modules.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Renders the player's main inventory (and optionally the hotbar) as a small
 * grid on screen.
 *
 * <p>The grid is a fixed 9 columns of item slots. While a {@link HudSample}
 * preview is active it is drawn even when the inventory is unavailable or
 * empty. Hotbar display is a config toggle and is off by default.
 */
@Environment(EnvType.CLIENT)
public final class InventoryHudModule extends AbstractModule implements HudModule, Configurable {

	/** Slot size in pixels. */
	private static final int SLOT = 18;

	private final HudPosition position =
			new HudPosition(0.5f, 0.7f, HudPosition.Corner.BOTTOM_RIGHT);

	private boolean includeHotbar = false;
	private boolean showBackground = true;
	private boolean hideWhenEmpty = true;
	private boolean slotFrames = true;

	public InventoryHudModule() {
		super(
				"inventory-hud",
				"Inventory HUD",
				"Shows your inventory on screen so you see what you still have mid-fight.",
				ModuleCategory.PVP,
				SafetyTag.ALWAYS_SAFE,
				false);
	}

	@Override
	public HudPosition position() {
		return position;
	}

	@Override
	public void render(class_332 context, int x, int y, float tickDelta) {
		class_310 client = class_310.method_1551();
		List<class_1799> stacks = ClientCompat.inventoryStacks();
		boolean sample = HudSample.active();
		// A full inventory list needs 36 entries: 9 hotbar slots, then 27 main slots. Shorter
		// lists are skipped unless a preview is showing.
		if (stacks.size() < 36 && !sample) {
			return;
		}

		boolean any = false;
		// The scan starts at index 9 when the hotbar is hidden, so hotbar-only items don't keep
		// the panel visible.
		for (int i = includeHotbar ? 0 : 9; i < Math.min(36, stacks.size()); i++) {
			if (!stacks.get(i).method_7960()) {
				any = true;
				break;
			}
		}
		if (!any && hideWhenEmpty && !sample) {
			return;
		}

		if (showBackground) {
			VeloDraw.fillRounded(context, x, y, width(), height(), 5, 0x8F101014);
		}

		// Order in {@code stacks}: 9 hotbar slots then 27 main slots.
		int rows = includeHotbar ? 4 : 3;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < 9; col++) {
				// Row 0 of the panel is the top main-inventory row (index 9);
				// the optional hotbar row is appended underneath.
				int index = row < 3 ? 9 + row * 9 + col : col;
				int sx = x + 3 + col * SLOT;
				// The hotbar row (row 3) sits 3 px lower to set it apart from the main grid.
				// height() adds the same 3 px.
				int sy = y + 3 + row * SLOT + (row == 3 ? 3 : 0);
				if (slotFrames) {
					// Each frame is 17 px square, which leaves a 1 px gap between neighbouring
					// slots.
					context.method_25294(sx, sy, sx + SLOT - 1, sy + SLOT - 1, 0x30FFFFFF);
				}
				// Preview mode can reach here with fewer than 36 stacks, so missing indices are
				// drawn as empty slots instead of throwing.
				class_1799 stack = index < stacks.size() ? stacks.get(index) : class_1799.field_8037;
				if (!stack.method_7960()) {
					context.method_51445(stack, sx, sy);
					context.method_51431(client.field_1772, stack, sx, sy);
				}
			}
		}
	}

	@Override
	public int width() {
		// 3 px left padding plus nine 18 px slots plus 2 px right gives 167.
		return 3 + 9 * SLOT + 2;
	}

	@Override
	public int height() {
		// The extra 5 px is 3 px top padding plus 2 px bottom. For example, 3 rows give 54 + 5 =
		// 59, and 4 rows give 72 + 3 + 5 = 80.
		return (includeHotbar ? 4 * SLOT + 3 : 3 * SLOT) + 5;
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(
				new ConfigField.ToggleField("Include Hotbar", () -> includeHotbar, v -> includeHotbar = v),
				new ConfigField.ToggleField("Hide When Empty", () -> hideWhenEmpty, v -> hideWhenEmpty = v),
				new ConfigField.ToggleField("Slot Frames", () -> slotFrames, v -> slotFrames = v),
				new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
	}
}
