/*
 * Exercises the PvP modules by acting out combat through the fixture. A swing is fired through the
 * attack callback, the server's hurt is mimicked by setting field_6235 on the struck player, and a
 * played tick lets the trackers see both. Assertions then read the static trackers, the sounds and
 * particles recorded by the client, and the text of a rendered frame. Each test joins a world and
 * enables its modules, then disables them and leaves in finally so module and tracker state does
 * not reach later tests.
 */
package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.pvp.TotemPopTracker;
import net.bravovan.velo.module.Module;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** Hits on a player feed the combat tracker, its HUDs, hit effects and fight recaps; auto-gg answers a win. */
class PvpModulesTest {

    @Test
    void aConfirmedHitFeedsTheComboTargetAndReachHudsTheHitSoundAndParticles() {
        Module sounds = Modules.get("hit-sounds");
        Module particles = Modules.get("hit-particles");
        Module comboHud = Modules.get("combo-counter");
        Module targetHud = Modules.get("target-hud");
        Module reach = Modules.get("reach-display");
        // The sound is looked up by id in the registry field_41172, so the test registers its own
        // instance under that id to compare by identity.
        class_3414 ding = class_3414.method_47908(class_2960.method_60655("minecraft", "entity.arrow.hit_player"));
        class_7923.field_41172.entries.put(class_2960.method_60655("minecraft", "entity.arrow.hit_player"), ding);
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        class_746 target = new class_746();
        target.id = 42;
        target.x = 2.5;
        target.name = "Steve";
        // The target must be in the world's entity list for ticks and HUDs to find it.
        client.field_1687.entities.add(target);
        // A real player is in the tab list.
        client.method_1562().playerList.put(target.uuid, new class_640(new GameProfile(target.uuid, "Steve")));
        sounds.setEnabled(true);
        particles.setEnabled(true);
        comboHud.setEnabled(true);
        targetHud.setEnabled(true);
        reach.setEnabled(true);
        // Turned on so the frame carries the "Reach 2.20" text asserted below.
        Modules.set(reach, "Show Last Hit Reach", true);
        try {
            // The swing, then the server's hurt on the target: the tracker confirms the hit on the next tick.
            AttackEntityCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, target, null);
            // The hurt is raised only after the swing, so one tick sees both.
            target.field_6235 = 10;
            GameFixture.play("tick");
            assertEquals(1, CombatTracker.combo());
            // played is the client's record of sounds; matching the same instance shows the
            // registered sound was the one used.
            assertTrue(client.method_1483().played.stream().anyMatch(s -> s instanceof class_1109 p && p.sound == ding));
            assertFalse(client.field_1687.particles.isEmpty());
            String frame = GameFixture.play("render");
            // Either form of the combo text passes.
            assertTrue(frame.contains("\"1 Combo\"") || frame.contains("\"1\""), frame);
            assertTrue(frame.contains("\"Steve\""), frame);
            // From the eye (0, 1.62, 0) to the near face of the target's box at x = 2.2.
            assertTrue(frame.contains("\"Reach 2.20\""), frame);
            // A hurt without a swing of ours is not our hit.
            GameFixture.play("join");
            // After joining again the world is new, so the target is added back.
            client.field_1687.entities.add(target);
            int played = client.method_1483().played.size();
            // field_6235 drops to 0 for a tick and then rises again, giving a fresh hurt with no
            // swing behind it.
            target.field_6235 = 0;
            GameFixture.play("tick");
            target.field_6235 = 10;
            GameFixture.play("tick");
            // Combo and sound count are unchanged, so the hurt without a swing was ignored.
            assertEquals(1, CombatTracker.combo());
            assertEquals(played, client.method_1483().played.size());
        } finally {
            sounds.setEnabled(false);
            particles.setEnabled(false);
            comboHud.setEnabled(false);
            targetHud.setEnabled(false);
            reach.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    /** The reach circle queued during the level render is drawn there, 72 segments. */
    @Test
    void theReachCircleIsDrawnInTheLevelWhileAPlayerIsNear() {
        Module reach = Modules.get("reach-display");
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        class_746 foe = new class_746();
        foe.id = 12;
        foe.x = 6;
        client.field_1687.entities.add(foe);
        client.field_1724.onGround = true;
        reach.setEnabled(true);
        try {
            String frame = GameFixture.play("render");
            // With the foe 6 blocks away, the level render carries the circle's 72 segments.
            assertTrue(frame.contains("world shapes 72"), frame);
            // At 20 blocks no shapes are drawn.
            foe.x = 20;
            assertTrue(GameFixture.play("render").contains("world shapes 0"), "nobody near: no circle");
        } finally {
            reach.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    @Test
    void autoGgSaysGgAfterAWinButNotWhenAPlayerTypesIt() {
        Module gg = Modules.get("auto-gg");
        // With a delay of 0 the gg goes out on the very next tick.
        Modules.set(gg, "Delay", 0);
        GameFixture.play("join server play.example.net");
        gg.setEnabled(true);
        try {
            // A player's chat line that mentions winning must not trigger it.
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("Steve: you won lol"), false);
            String quiet = GameFixture.play("tick");
            assertFalse(quiet.contains("sent> gg"), quiet);
            // A server line announcing the win does trigger it, and the reply shows in the tick's
            // output as sent> gg.
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("VICTORY! Your team won the game"), false);
            String out = GameFixture.play("tick");
            assertTrue(out.contains("sent> gg"), out);
        } finally {
            gg.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    @Test
    void aFightWonIsKeptAsARecapAndKOpensIt() {
        Module recap = Modules.get("fight-recap");
        class_310 client = GameFixture.client();
        GameFixture.play("join server play.example.net");
        class_746 me = client.field_1724;
        class_746 foe = new class_746();
        foe.id = 7;
        foe.x = 2;
        foe.name = "Alex";
        client.field_1687.entities.add(foe);
        client.method_1562().playerList.put(foe.uuid, new class_640(new GameProfile(foe.uuid, "Alex")));
        recap.setEnabled(true);
        try {
            // Each round is our swing with a hurt on Alex (4 health lost), then a hurt on us (3
            // lost), then both field_6235 values back at 0 so the next blow reads as new.
            for (int round = 0; round < 2; round++) {
                // We hit Alex, then Alex hits back; hurt times fall back between the blows.
                AttackEntityCallback.EVENT.invoker().interact(me, client.field_1687, class_1268.field_5808, foe, null);
                foe.field_6235 = 10;
                foe.health -= 4;
                GameFixture.play("tick");
                me.field_6235 = 10;
                me.health -= 3;
                GameFixture.play("tick");
                foe.field_6235 = 0;
                me.field_6235 = 0;
                GameFixture.play("tick");
            }
            // Alex dying ends the fight as a win on the next tick.
            foe.dead = true;
            GameFixture.play("tick");
            assertEquals("Alex", FightTracker.latest().opponent());
            assertEquals(FightTracker.Outcome.WON, FightTracker.latest().outcome());
            // Two rounds give two hits dealt.
            assertEquals(2, FightTracker.latest().hitsDealt());
            // Pressing K and ticking opens the recap screen, whose class name shows in the output.
            assertTrue(GameFixture.play("key K", "tick").contains("FightRecapScreen"));
        } finally {
            recap.setEnabled(false);
            // Joins, then leaves, so the fixture ends outside a world.
            GameFixture.play("join", "leave");
        }
    }

    /** The server's entity-status packet (35) reaches the tracker through the play handler's hook. */
    @Test
    void totemPopsAreCountedOncePerPopAndShownOnTheHud() throws Exception {
        Module pops = Modules.get("totem-pops");
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        class_746 foe = new class_746();
        foe.id = 9;
        foe.name = "Alex";
        client.field_1687.entities.add(foe);
        pops.setEnabled(true);
        try {
            class_2663 pop = new class_2663(foe, (byte) 35);
            // The packet is handed straight to the play handler's method_11148.
            client.method_1562().method_11148(pop);
            // The same pop reported twice within 40 ms counts once.
            client.method_1562().method_11148(pop);
            // Waiting past the 40 ms window makes the third report a new pop, two in total.
            Thread.sleep(50);
            client.method_1562().method_11148(pop);
            // Alex is the only player who popped, so the first entry is his.
            assertEquals(2, TotemPopTracker.visible(5, false).get(0).pops);
            assertTrue(GameFixture.play("render").contains("Alex"));
        } finally {
            pops.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    /** The effect is read from the enemy's potion swirls through the static accessor on class_1309. */
    @Test
    void enemyEffectsReadsAnEnemysEffectFromItsPotionSwirls() {
        Module effects = Modules.get("enemy-effects");
        // A particle type is registered and the speed effect's particle is built on it, so the
        // swirl can be mapped back to speed.
        net.minecraft.class_2396<net.minecraft.class_9381> swirl = new net.minecraft.class_2396<>();
        class_7923.field_41180.entries.put(class_2960.method_60656("entity_effect"), swirl);
        net.minecraft.class_1291 speed = new net.minecraft.class_1291();
        speed.particle = new net.minecraft.class_9381(swirl, 0.2F, 0.6F, 1.0F);
        class_7923.field_41174.entries.put(class_2960.method_60656("speed"), speed);
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        class_746 enemy = new class_746();
        enemy.id = 43;
        // The effect is present only as a swirl in the enemy's tracked data under field_49792;
        // nothing is applied to the enemy directly.
        enemy.method_5841().values.put(net.minecraft.class_1309.field_49792, java.util.List.of(speed.particle));
        client.field_1687.entities.add(enemy);
        effects.setEnabled(true);
        try {
            GameFixture.play("tick");
            // The tracker keys effects by their registry path, here speed.
            assertTrue(net.bravovan.velo.client.pvp.EnemyTracker.get(43).effects.containsKey("speed"));
        } finally {
            effects.setEnabled(false);
            GameFixture.play("leave");
        }
    }
}
