/*
 * Keeps hopper settings in instance fields edited through the config screen and, at the end of
 * every client tick, copies them into public static volatile fields that other code can read
 * without holding the module. The copy rounds and clamps the numbers, and sets the active flag
 * only while the module is enabled and the game is singleplayer, so readers see a settings change
 * at most one tick late.
 */
package net.bravovan.velo.client.modules.redstone;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Hopper / hopper-minecart tuning, applied where the game consults these values:
 * items moved per transfer (1–64), the transfer cooldown (8 game ticks = vanilla;
 * less is faster), whether hoppers pick up dropped items, and a switch that
 * turns off all hopper transfers. The settings are only active in singleplayer.
 * Off by default.
 */
@Environment(EnvType.CLIENT)
public final class HopperSpeedModule extends AbstractModule implements Configurable {

    /**
     * True only while the module is enabled in singleplayer; sync recomputes it every tick and
     * onDisable clears it at once.
     */
    public static volatile boolean active;
    public static volatile int itemsPerTransfer = 1;
    public static volatile int cooldown = 8;
    public static volatile boolean transfersOff;
    public static volatile boolean pickUpItems = true;
    public static volatile boolean minecarts = true;
    public static boolean repeating;

    private double items = 1;
    private double ticks = 8;
    private boolean off, pickup = true, carts = true;

    public HopperSpeedModule() {
        super("hopper-speed", "Hopper Speed", "Singleplayer: items per hopper transfer (1-64), "
            + "transfer cooldown, or no hopper transfers at all.", ModuleCategory.QOL,
            SafetyTag.ALWAYS_SAFE, false);
        // The listener runs on every client tick whether or not the module is enabled, so the
        // static fields keep tracking the settings even while inactive.
        ClientTickEvents.END_CLIENT_TICK.register(client -> sync());
    }

    private void sync() {
        active = isEnabled() && ClientCompat.isSingleplayer();
        // Rounds the slider value, then clamps to 1..64; for example 0.4 rounds to 0 and is raised
        // to 1.
        itemsPerTransfer = (int) Math.max(1, Math.min(64, Math.round(items)));
        // Rounds, then clamps to 0..200 ticks, so a negative value becomes 0.
        cooldown = (int) Math.max(0, Math.min(200, Math.round(ticks)));
        transfersOff = off;
        pickUpItems = pickup;
        minecarts = carts;
    }

    @Override
    public void onDisable() {
        // Clears the flag immediately, so readers stop applying the settings without waiting for
        // the next tick's sync.
        active = false;
    }

    @Override
    public List<ConfigField> configFields() {
        // Each slider setter rounds, so the stored values are whole numbers; the cooldown label
        // appends " (vanilla)" exactly at 8 ticks.
        return List.of(
            new ConfigField.SliderField("Items Per Transfer", 1, 64, () -> items, v -> items = Math.round(v), v -> String.valueOf((int) Math.round(v))),
            new ConfigField.SliderField("Transfer Cooldown (ticks)", 0, 40, () -> ticks, v -> ticks = Math.round(v), v -> Math.round(v) + (Math.round(v) == 8 ? " (vanilla)" : "")),
            new ConfigField.ToggleField("Disable All Hopper Transfers", () -> off, v -> off = v),
            new ConfigField.ToggleField("Hoppers Pick Up Dropped Items", () -> pickup, v -> pickup = v),
            new ConfigField.ToggleField("Hopper Minecarts Too", () -> carts, v -> carts = v));
    }
}
