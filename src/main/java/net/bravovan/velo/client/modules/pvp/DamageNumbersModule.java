package net.bravovan.velo.client.modules.pvp;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.bravovan.velo.client.pvp.NameTagLines;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.pvp.ServerHealth;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Floating numbers above players when they take damage or heal.
 *
 * <p>Damage is derived from health changes between ticks, using the value from
 * {@link ServerHealth} when there is one and the entity's own health otherwise.</p>
 */
@Environment(EnvType.CLIENT)
public final class DamageNumbersModule extends AbstractModule implements Configurable {

	/**
	 * Static so the tickAll and name-tag callbacks reach the module. The most recently constructed
	 * instance wins.
	 */
	private static DamageNumbersModule instance;

	/** An amount that stays on screen, plus the tick at which it fades. */
	@Environment(EnvType.CLIENT)
	private record Change(float amount, long untilTick) {}

	private final Map<Integer, Float> lastHealth = new HashMap<>();
	private final Map<Integer, Change> shown = new HashMap<>();
	private long tick;

	private boolean showHeals = true;

	private boolean asHearts = false;

	private double seconds = 1.5;
	/** Diagnostic: show where the current health number comes from. */
	private boolean showSource = false;

	public DamageNumbersModule() {
		super("damage-numbers", "Damage Numbers",
				"Shows the damage players take (and heal) above their heads for a moment after each hit.",
				ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
		instance = this;
		NameTagLines.register(-10, (id, hasScore) -> line(id));
	}

	/**
	 * Watch every other player's health; record a change when it drops or heals.
	 */
	public static void tickAll() {
		DamageNumbersModule m = instance;
		if (m == null || !m.isEnabled()) {
			return;
		}
		// A module-local counter that only advances while enabled, so untilTick values are
		// measured in these ticks.
		m.tick++;
		Map<Integer, Float> now = new HashMap<>();
		for (class_1309 player : PvpCompat.otherPlayers()) {
			Float shown = ServerHealth.get(player.method_5628());
			// Without a ServerHealth value, method_6032 and method_6067 are summed.
			float health = shown != null ? shown : player.method_6032() + player.method_6067();
			now.put(player.method_5628(), health);
			Float before = m.lastHealth.get(player.method_5628());
			// Skipped on a player's first sighting, for changes under 0.05, and at zero or lower
			// health.
			if (before == null || Math.abs(health - before) < 0.05F || health <= 0) {
				continue;
			}
			float delta = health - before; // negative = damage
			if (delta > 0 && !m.showHeals) {
				continue;
			}
			// Changes in the same direction while a number is still shown add up into one running number.
			Change previous = m.shown.get(player.method_5628());
			// Same-sign changes inside the display window add up, e.g. -3 then -2 shows -5. A
			// change of sign starts a new number.
			float total = previous != null && previous.untilTick() > m.tick
					&& Math.signum(previous.amount()) == Math.signum(delta) ? previous.amount() + delta : delta;
			// The display time in ticks is seconds * 20, e.g. 1.5 s gives 30 ticks.
			m.shown.put(player.method_5628(), new Change(total, m.tick + Math.round(m.seconds * 20)));
		}
		// Replaced wholesale, so players no longer listed lose their stored health and are treated
		// as new when they return.
		m.lastHealth.clear();
		m.lastHealth.putAll(now);
		// An entry stays until the tick passes its untilTick.
		m.shown.values().removeIf(c -> c.untilTick() < m.tick);
	}

	private static Object line(int entityId) {
		DamageNumbersModule m = instance;
		if (m == null || !m.isEnabled()) {
			return null;
		}
		Change change = m.shown.get(entityId);
		// In diagnostic mode a line is returned even when no change is shown.
		if (m.showSource) {
			// Diagnostic: always show where the health number comes from.
			Float server = ServerHealth.get(entityId);
			Float last = m.lastHealth.get(entityId);
			String source = server != null ? "server " + server
					: "entity " + (last == null ? "?" : String.format(Locale.ROOT, "%.1f", last));
			String damage = change == null ? "" : String.format(Locale.ROOT, "  %+.1f", change.amount());
			return PvpCompat.literal("[" + source + "]" + damage, 0xB8B8B8);
		}
		if (change == null) {
			return null;
		}
		float amount = m.asHearts ? change.amount() / 2F : change.amount();
		// Whole values drop the decimal: -4 shows "-4", and -2.5 shows "-2.5". In hearts mode -5
		// health becomes -2.5.
		String text = String.format(Locale.ROOT, amount % 1 == 0 ? "%+.0f" : "%+.1f", amount);
		int color = amount < 0 ? 0xFF5555 : 0x6FE39A;
		return PvpCompat.literal(text + (m.asHearts ? " ❤" : ""), color);
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(
				NameTagLines.heightField(),
				new ConfigField.ToggleField("Show Healing Too", () -> showHeals, v -> showHeals = v),
				new ConfigField.ToggleField("In Hearts (÷2)", () -> asHearts, v -> asHearts = v),
				new ConfigField.SliderField("Show For", 0.5, 5, () -> seconds, v -> seconds = Math.round(v * 2) / 2.0,
						v -> String.format(Locale.ROOT, "%.1fs", v)),
				new ConfigField.ToggleField("Show Health Source (Diagnostic)", () -> showSource, v -> showSource = v));
	}
}
