package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.module.Module;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** Issue 6 job 1: hits on a player feed the combat tracker and its hit effects; auto-gg answers a win. */
class PvpModulesTest {

    @Test
    void aConfirmedHitCountsTheComboPlaysTheHitSoundAndSpawnsParticles() {
        Module sounds = Modules.get("hit-sounds");
        Module particles = Modules.get("hit-particles");
        class_3414 ding = class_3414.method_47908(class_2960.method_60655("minecraft", "entity.arrow.hit_player"));
        class_7923.field_41172.entries.put(class_2960.method_60655("minecraft", "entity.arrow.hit_player"), ding);
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        class_746 target = new class_746();
        target.id = 42;
        target.x = 2.5;
        client.field_1687.entities.add(target);
        sounds.setEnabled(true);
        particles.setEnabled(true);
        try {
            // The swing, then the server's hurt on the target: the tracker confirms the hit on the next tick.
            AttackEntityCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, target, null);
            target.field_6235 = 10;
            GameFixture.play("tick");
            assertEquals(1, CombatTracker.combo());
            assertTrue(client.method_1483().played.stream().anyMatch(s -> s instanceof class_1109 p && p.sound == ding));
            assertFalse(client.field_1687.particles.isEmpty());
            // A hurt without a swing of ours is not our hit.
            int played = client.method_1483().played.size();
            target.field_6235 = 0;
            GameFixture.play("tick");
            target.field_6235 = 10;
            GameFixture.play("tick");
            assertEquals(1, CombatTracker.combo());
            assertEquals(played, client.method_1483().played.size());
        } finally {
            sounds.setEnabled(false);
            particles.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    @Test
    void autoGgSaysGgAfterAWinButNotWhenAPlayerTypesIt() {
        Module gg = Modules.get("auto-gg");
        Modules.set(gg, "Delay", 0);
        GameFixture.play("join server play.example.net");
        gg.setEnabled(true);
        try {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("Steve: you won lol"), false);
            String quiet = GameFixture.play("tick");
            assertFalse(quiet.contains("sent> gg"), quiet);
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("VICTORY! Your team won the game"), false);
            String out = GameFixture.play("tick");
            assertTrue(out.contains("sent> gg"), out);
        } finally {
            gg.setEnabled(false);
            GameFixture.play("leave");
        }
    }
}
