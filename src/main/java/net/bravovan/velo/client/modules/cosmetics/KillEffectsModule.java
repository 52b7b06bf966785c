/*
 * Plays a kill effect where the opponent of a won fight was last seen. A client-tick hook stores
 * the opponent's position each tick that the fight tracker reports a fight. A fight-tracker
 * listener reads that position when a fight ends in a win. onKill first asks the kill-effect
 * manager to play the equipped effect; when nothing plays, it falls back to a free effect that
 * preview draws as particles through four pattern helpers.
 */
package net.bravovan.velo.client.modules.cosmetics;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Kill effects: when you win a fight, your equipped kill effect plays where your opponent fell.
 * A paid effect plays through the kill-effect renderer; a free one is a burst of game particles.
 */
@Environment(EnvType.CLIENT)
public final class KillEffectsModule extends AbstractModule implements Configurable, ModuleShortcut {
    /**
     * Set by the constructor so the static onKill can read the sound setting. It is null before
     * any module is built, and then sound plays.
     */
    private static KillEffectsModule instance;

    private boolean sound = true;
    /** The opponent's last seen feet position, updated every tick of a fight. */
    private double[] lastOpponent;

    /**
     * The hooks are registered here, not on enable. Tracking runs every tick whether or not the
     * module is on, and the listener checks isEnabled itself.
     */
    public KillEffectsModule() {
        super("kill-effects", "Kill Effects",
                "Play your equipped kill effect where your opponent falls.",
                ModuleCategory.COSMETICS, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(client -> track());
        FightTracker.addListener(recap -> {
            // The field is read once, so the null check and the three reads below see the same
            // array.
            double[] at = lastOpponent;
            // Only a won fight with a known position plays. A lost fight, any other outcome, or a
            // fight whose opponent was never found plays nothing.
            if (isEnabled() && recap.outcome() == FightTracker.Outcome.WON && at != null) {
                onKill(at[0], at[1], at[2]);
            }
        });
    }

    private void track() {
        // -1 marks "not in a fight", and a negative id skips the entity lookup.
        int id = FightTracker.inFight() ? FightTracker.opponentId() : -1;
        class_1297 opponent = id < 0 ? null : PvpCompat.entityById(id);
        // When the opponent can't be found, the stored position is left as it was, so the effect
        // plays where they were last seen.
        if (opponent != null) {
            lastOpponent = new double[]{PvpCompat.x(opponent), PvpCompat.y(opponent), PvpCompat.z(opponent)};
        }
    }

    /** Plays the equipped effect at a kill: the paid one if owned, else the equipped free one. */
    public static void onKill(double x, double y, double z) {
        boolean withSound = instance == null || instance.sound;
        // A true result means the manager played the equipped effect, so the free fallback is
        // skipped.
        if (KillFxManager.playEquipped(x, y, z, withSound)) return;
        String id = KillFxManager.equippedId();
        // Only ids that are keys of the manager's FREE map reach preview. A null or unknown id
        // plays nothing.
        if (id != null && KillFxManager.FREE.containsKey(id)) preview(id, x, y, z);
    }

    /** Plays a free effect (game particles) at the spot. Unknown ids play nothing. */
    public static void preview(String id, double x, double y, double z) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        // The mask drops the alpha byte so only the RGB part goes into the coloured particle
        // options below; for example, 0xFF3366CC becomes 0x3366CC.
        int rgb = KillFxManager.freeColor() & 0xFFFFFF;
        Random random = new Random();
        // Each case picks a particle, a pattern helper, a height above the feet and a count; the
        // burst cases also give a speed.
        switch (id) {
            case "free_lightning" -> column(world, class_2398.field_29644, random, x, y, z, 60);
            case "free_burst" -> burst(world, new class_2390(rgb, 1.5f), random, x, y + 1.0, z, 70, 0.35);
            case "free_soul" -> implode(world, class_2398.field_22246, random, x, y + 1.0, z, 50);
            case "free_totem" -> burst(world, class_2398.field_11220, random, x, y + 1.0, z, 80, 0.5);
            case "free_firework" -> burst(world, class_2398.field_29644, random, x, y + 2.0, z, 90, 0.3);
            case "free_void" -> implode(world, class_2398.field_11208, random, x, y + 1.0, z, 60);
            case "free_surge" -> burst(world, class_2398.field_29644, random, x, y + 0.5, z, 50, 0.6);
            case "free_confetti" -> rain(world, new class_2390(rgb, 1.2f), random, x, y + 3.0, z, 90);
            default -> { }
        }
    }

    /**
     * Sends count particles from one point in random directions. Yaw spans a full turn and pitch
     * spans -90° to +90°, so each velocity lies on a sphere whose radius is speed. For example,
     * yaw 0 and pitch 0 give (speed, 0, 0).
     */
    private static void burst(class_638 world, class_2394 particle, Random r, double x, double y, double z, int count, double speed) {
        for (int i = 0; i < count; i++) {
            double yaw = r.nextDouble() * Math.PI * 2, pitch = (r.nextDouble() - 0.5) * Math.PI;
            world.method_8406(particle, x, y, z, Math.cos(yaw) * Math.cos(pitch) * speed,
                    Math.sin(pitch) * speed, Math.sin(yaw) * Math.cos(pitch) * speed);
        }
    }

    /**
     * Places each particle at a random yaw on a ring 1.5 to 2.5 blocks out, up to one block above
     * or below. Its velocity is a tenth of that offset, pointed back at the centre; for example,
     * offset (2, 0.5, 0) moves at (-0.2, -0.05, 0).
     */
    private static void implode(class_638 world, class_2394 particle, Random r, double x, double y, double z, int count) {
        for (int i = 0; i < count; i++) {
            double yaw = r.nextDouble() * Math.PI * 2, radius = 1.5 + r.nextDouble();
            double dx = Math.cos(yaw) * radius, dz = Math.sin(yaw) * radius, dy = (r.nextDouble() - 0.5) * 2;
            // Started on a shell and sent inwards, so the particles pull into the spot.
            world.method_8406(particle, x + dx, y + dy, z + dz, -dx * 0.1, -dy * 0.1, -dz * 0.1);
        }
    }

    /**
     * Scatters particles in a thin shaft, up to 0.2 blocks to either side and 0 to 6 blocks above
     * the feet, each with a downward velocity of 0.2.
     */
    private static void column(class_638 world, class_2394 particle, Random r, double x, double y, double z, int count) {
        for (int i = 0; i < count; i++) {
            world.method_8406(particle, x + (r.nextDouble() - 0.5) * 0.4, y + r.nextDouble() * 6, z + (r.nextDouble() - 0.5) * 0.4,
                    0, -0.2, 0);
        }
    }

    /**
     * Scatters particles over a 3-by-3-block area one block deep from y, each drifting down at
     * 0.1.
     */
    private static void rain(class_638 world, class_2394 particle, Random r, double x, double y, double z, int count) {
        for (int i = 0; i < count; i++) {
            world.method_8406(particle, x + (r.nextDouble() - 0.5) * 3, y + r.nextDouble(), z + (r.nextDouble() - 0.5) * 3,
                    0, -0.1, 0);
        }
    }

    @Override
    public List<ConfigField> configFields() {
        // The only setting, read by onKill through the instance field.
        return List.of(new ConfigField.ToggleField("Play Sound", () -> sound, v -> sound = v));
    }

    @Override
    public String shortcutLabel() {
        return "Open Locker";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // Opens the cosmetics screen on its kill-effect tab, passing the given parent screen
        // through.
        class_310.method_1551().method_1507(CapeEquipScreen.open(parent, CapeEquipScreen.KILLFX_TAB));
    }
}
