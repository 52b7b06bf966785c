/*
 * Drives the one shared game through Game.play, feeding it text commands such as key, click, drag,
 * hold, release, look, focus, tick, render and quit. Each test then checks either what the
 * launcher printed, such as render lines of the form text x,y "..." or fov and cape lines, or the
 * game and module fields those commands changed. The game, its open screen and every module's
 * state live once per JVM, so each test starts from no screen and one tick. Tests that switch a
 * module on only for their own checks switch it off again before later assertions could see it.
 * Work that finishes in the background is polled for rather than waited on.
 */
package net.bravovan.legacy;

import static net.bravovan.legacy.Game.mc;
import static net.bravovan.legacy.Game.module;
import static net.bravovan.legacy.Game.play;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;

import net.minecraft.client.unnamed.Vec3;
import net.minecraft.unmapped.C_02954055;
import net.minecraft.unmapped.C_16311865;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23708450;
import net.minecraft.unmapped.C_24654288;
import net.minecraft.unmapped.C_26934808;
import net.minecraft.unmapped.C_30281404;
import net.minecraft.unmapped.C_88708284;
import net.bravovan.legacy.feature.LegacyModule;
import net.bravovan.legacy.feature.Modules;
import net.bravovan.legacy.feature.PvpFeatures;
import net.bravovan.legacy.feature.Setting;
import net.bravovan.legacy.gui.Badge;
import net.bravovan.legacy.menu.HudEditScreen;
import net.bravovan.legacy.menu.LockerScreen;
import net.bravovan.legacy.menu.VeloMenuScreen;
import net.bravovan.legacy.mixin.LivingRendererHitColorMixin;
import net.bravovan.legacy.net.VeloNetwork;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The legacy client's jobs, played on the stand-in game as a player would. */
class LegacyJobsTest {

    @BeforeEach
    void inGameWithNoScreen() throws Exception {
        // Passing null drops any screen a previous test left open, since tests run in no fixed
        // order against the same game; the tick runs the game once in that state before the test's
        // first command.
        mc().m_52715402(null);
        play("tick");
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, then asks once more so a
     * timeout fails on the condition's final answer instead of passing unnoticed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void startRegistersModulesAndStartsTheNetworkAndStopSavesTheModules() throws Exception {
        assertEquals(17, Modules.all().size());
        // the network's first tick finds the offline account: no session, and it says why
        await(() -> VeloNetwork.status().startsWith("Offline account"));
        assertNull(VeloNetwork.sessionToken());
        Path saved = Game.DIR.resolve(".velo-client/legacy-modules.json");
        // Deleting the file first means that finding it after quit proves the quit wrote it,
        // rather than some earlier save.
        Files.deleteIfExists(saved);
        module("clock").setEnabled(true);
        // The quit prints a line containing "stopped" and writes one entry per module, so the file
        // holds 17 keys and clock's enabled flag as set just above.
        assertTrue(play("quit").contains("stopped"));
        JsonObject o = Json.read(saved);
        assertEquals(17, o.entrySet().size());
        assertTrue(o.getAsJsonObject("clock").get("enabled").getAsBoolean());
    }

    @Test
    void rightShiftOpensTheMenuWhereCardsToggleDotsOpenSettingsAndEditHudDragsAndClosesIt() throws Exception {
        play("key RSHIFT");
        assertInstanceOf(VeloMenuScreen.class, mc().f_70816363);
        LegacyModule sprint = module("toggle-sprint");
        boolean was = sprint.enabled();
        // Clicks are in the game's scaled screen; a click on a card's body flips the module, so
        // enabled becomes the opposite of was.
        play("click 100 70");                 // the Toggle Sprint card
        assertEquals(!was, sprint.enabled());
        // The render after the "..." click shows the settings page with its back button and the
        // Show On HUD option; the next assertion proves that this click did not also toggle the
        // module.
        String settings = play("click 200 88", "render");   // its "..."
        assertTrue(settings.contains("\"< Back\"") && settings.contains("\"Show On HUD\""), settings);
        assertEquals(!was, sprint.enabled());
        play("key ESCAPE", "click 370 20");  // back to the grid, then Edit HUD
        assertInstanceOf(HudEditScreen.class, mc().f_70816363);
        LegacyModule fps = module("fps");
        // The drag moves 100 right and 50 down, so the FPS element at 2,2 ends at 102,52;
        // positions are stored as fractions of the 427 by 240 area, giving 102/427 and 52/240.
        play("drag 4 4 104 54");              // grabbed 2,2 px inside the element at 2,2
        assertEquals(102f / 427, fps.hx, 1e-6);
        assertEquals(52f / 240, fps.hy, 1e-6);
        // Escape in the HUD editor goes back to the menu, not straight to the game.
        play("key ESCAPE");
        assertInstanceOf(VeloMenuScreen.class, mc().f_70816363);
        play("key RSHIFT");                   // the press that closes it does not reopen it
        assertNull(mc().f_70816363);
    }

    @Test
    void hudModulesDrawTheirReadingsAtTheirPlaces() throws Exception {
        // These enable states stay set after the test, because the modules are shared by the whole
        // run.
        for (String id : new String[]{"coordinates", "ping", "clock", "reach-display", "armor-status", "potion-status"})
            module(id).setEnabled(true);
        var player = mc().f_28396371;
        // Position 10.5, 64, -4.2 with yaw 0 prints as XYZ 10 64 -5 facing S: each coordinate is
        // rounded down, so -4.2 becomes -5.
        player.f_78826675 = 10.5;
        player.f_31030949 = 64;
        player.f_97691941 = -4.2;
        player.f_80130373 = 0;
        // The single entry in the player list gets ping 42, which the ping module prints as 42 ms.
        mc().m_55181026().players.values().iterator().next().ping = 42;
        // Slot 3 of f_52412003 gets an iron helmet built with 100 and 33, and the armour status
        // prints what is left: 100 - 33 = 67.
        player.f_29439708.f_52412003[3] = new C_88708284("iron_helmet", 100, 33);
        // The instance is never stored, so only its constructor's work matters here; it carries
        // the name potion.moveSpeed that the potion line prints.
        new C_26934808(1, "potion.moveSpeed");
        // Paired with the 1 given above, 1800 prints as 1:30, which is ninety seconds at twenty
        // ticks a second, and the last 1 prints as level 2.
        player.effects.add(new C_30281404(1, 1800, 1));
        // The hit sits at eye height, 64 + 1.62 = 65.62, with the same x and a z 3 further on,
        // from -4.2 to -1.2, so the reach display reads 3.00 once the click records it.
        mc().f_81460813 = new C_24654288(C_24654288.C_25850426.f_19478796, new Vec3(10.5, 65.62, -1.2));
        play("click 200 120");                // a hit 3 blocks from the eyes
        String out = play("render");
        assertTrue(out.contains("text 5,75 \"XYZ 10 64 -5  S\""), out);
        assertTrue(out.contains("text 5,25 \"42 ms\""), out);
        assertTrue(out.contains("text 5,85 \"3.00 blocks\""), out);
        // The one click of this test is the 1 before the bar.
        assertTrue(out.contains("text 5,15 \"1 | 0 CPS\""), out);
        assertTrue(out.contains("text 21,106 \"67\""), out);          // helmet durability left
        assertTrue(out.contains("text 2,144 \"potion.moveSpeed 2  \u00a771:30\""), out);
        // The time of day changes between runs, so only the clock's position and opening quote are
        // matched.
        assertTrue(out.contains("text 404,229 \""), out);             // the clock
        assertTrue(out.contains("text 34,36 \"W\""), out);            // keystrokes
    }

    @Test
    void zoomAndFreelookChangeTheViewTheGameIsHanded() throws Exception {
        // Holding C hands the game an fov of 17.5 and sets f_49392766 while held; release brings
        // back 70.0 and clears it.
        assertTrue(play("hold C", "render").contains("fov 17.5"));
        assertTrue(mc().f_58088711.f_49392766);
        assertTrue(play("release C", "render").contains("fov 70.0"));
        assertFalse(mc().f_58088711.f_49392766);

        module("freelook").setEnabled(true);
        float yaw = mc().f_28396371.f_80130373;
        // The look of 20 goes to PvpFeatures.Freelook.yaw, which ends 3 above the player's
        // unchanged yaw, while f_33865429 reads 1 until the key is released and a tick runs.
        play("hold LMENU", "tick", "look 20 0");
        assertEquals(1, mc().f_58088711.f_33865429);                 // third person while looking
        assertEquals(yaw, mc().f_28396371.f_80130373);               // the body does not turn
        assertEquals(yaw + 3f, PvpFeatures.Freelook.yaw, 1e-4);
        play("release LMENU", "tick");
        assertEquals(0, mc().f_58088711.f_33865429);
        // Switched back off so later tests get the normal view and a body that turns with the
        // mouse.
        module("freelook").setEnabled(false);
    }

    @Test
    void fullbrightSprintAndFpsModulesSetTheGameOptions() throws Exception {
        var o = mc().f_58088711;
        // The gamma in force beforehand is kept to show that switching off restores it, rather
        // than some fixed value.
        float gamma = o.f_38408446;
        module("fullbright").setEnabled(true);
        assertEquals(100f, o.f_38408446);
        module("fullbright").setEnabled(false);
        assertEquals(gamma, o.f_38408446);

        module("toggle-sprint").setEnabled(true);
        // The sprint key reads as held only after a tick has run; switching the module off
        // releases it at once, with no tick.
        play("tick");
        assertTrue(o.f_50204069.m_70603120());
        module("toggle-sprint").setEnabled(false);
        assertFalse(o.f_50204069.m_70603120());

        // After a tick, losing focus sets f_35709851 to 15, and regaining focus brings back 120.
        play("focus off", "tick");
        assertEquals(15, o.f_35709851);                              // Dynamic FPS, tabbed out
        play("focus on", "tick");
        assertEquals(120, o.f_35709851);

        // fps-boost must save the options exactly once and cause one reload; that reload count
        // covers the whole shared game, so it assumes no reload happened before this point.
        int saves = o.saves;
        module("fps-boost").setEnabled(true);
        assertFalse(o.f_76039125 || o.f_53941007);
        assertEquals(0, o.f_03019041);
        assertTrue(o.f_95039331);
        assertEquals(saves + 1, o.saves);
        assertEquals(1, mc().f_48619021.reloads);
    }

    @Test
    void oldAnimationsRestartTheSwingWhileBlockingAndHitColorTintsArmourAndTheHurtFlash() throws Exception {
        module("old-animations").setEnabled(true);
        var player = mc().f_28396371;
        // With useCount above zero and -100 held through the tick, the tick sets f_02492148 and
        // writes -1 to f_06061990; afterwards the key is released and useCount reset so that later
        // tests start idle.
        player.useCount = 5;
        player.f_02492148 = false;
        C_23708450.m_57566831(-100, true);                          // attack held while using
        play("tick");
        C_23708450.m_57566831(-100, false);
        player.useCount = 0;
        assertTrue(player.f_02492148);
        assertEquals(-1, player.f_06061990);
        // The answer of m_88635831 follows the modules: true with old-animations on, false once it
        // is off, then true again under hit-color.
        assertTrue(new C_02954055().m_88635831());                  // 1.7 red armour
        module("old-animations").setEnabled(false);
        assertFalse(new C_02954055().m_88635831());
        // With both modules off the redirect passes each value through unchanged.
        assertArrayEquals(new float[]{1f, 0f, 0f, 0.3f}, hurtFlash());   // the game's red
        LegacyModule hit = module("hit-color");
        hit.setEnabled(true);
        assertTrue(new C_02954055().m_88635831());
        ((Setting.Slider) hit.settings.get(1)).set(51);             // Green
        ((Setting.Slider) hit.settings.get(3)).set(60);             // Strength
        // Green 51 gives 51 / 255 = 0.2 and Strength 60 gives 0.6, while red and blue keep 1 and
        // 0.
        assertArrayEquals(new float[]{1f, 0.2f, 0f, 0.6f}, hurtFlash());
        // Switched off so later hurt flashes and armour checks are the game's own again.
        hit.setEnabled(false);
    }

    /** The game's four puts of the hurt flash, through the redirect the stand-in weaver cannot weave. */
    private static float[] hurtFlash() throws Exception {
        // The redirect is private, so it is called through reflection with setAccessible.
        Method put = LivingRendererHitColorMixin.class.getDeclaredMethod("velo$flash", FloatBuffer.class, float.class);
        put.setAccessible(true);
        org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
        // The annotation is read from the class file with ASM; an AnnotationNode's values list
        // alternates names and values, so index 1 is the value of the first attribute, the method
        // string.
        new org.objectweb.asm.ClassReader(LivingRendererHitColorMixin.class.getName()).accept(node, 0);
        String target = ((java.util.List<?>) node.methods.stream().filter(m -> m.name.equals("velo$flash")).findFirst().orElseThrow()
                .invisibleAnnotations.get(0).values.get(1)).get(0).toString();
        // Fails when the method string no longer names a method declared on C_71252617 by name
        // plus descriptor; with require = 0 the mixin itself would skip such a miss without an
        // error.
        assertTrue(java.util.Arrays.stream(net.minecraft.unmapped.C_71252617.class.getDeclaredMethods()) // the renderer's own method
                .anyMatch(m -> target.equals(m.getName() + org.objectweb.asm.Type.getMethodDescriptor(m))), target);
        FloatBuffer flash = FloatBuffer.allocate(4);
        // The four puts go into one buffer in order, so its position reads 0 to 3 and picks red,
        // green, blue and strength in turn; the empty anonymous subclass is needed only because
        // the mixin class is abstract.
        for (float v : new float[]{1f, 0f, 0f, 0.3f}) put.invoke(new LivingRendererHitColorMixin() {}, flash, v);
        return flash.array();
    }

    @Test
    void lockerListsLocalCloaksEquipsOneAndHidesUnownedStoreCloaks() throws Exception {
        // The menu is opened directly rather than by key, and its Locker button is then clicked.
        mc().m_52715402(new VeloMenuScreen());
        play("click 300 20");                                        // Locker
        assertInstanceOf(LockerScreen.class, mc().f_70816363);
        String out = play("render");
        assertTrue(out.contains("\"Mine Clo\"") && out.contains("\"None\""), out);
        assertFalse(out.contains("Store Cloak"), out);              // unpaid: the wallet owns nothing
        // Equipping writes the cape id to cosmetics-cape.json under the account folder of the
        // player's own uuid.
        play("click 110 60");                                        // the Mine Cloak card
        String uuid = net.bravovan.legacy.cape.Capes.ownUuid();
        JsonObject equipped = Json.read(Game.DIR.resolve(".velo-client/config/accounts/" + uuid + "/cosmetics-cape.json"));
        assertEquals("mine", Json.string(equipped, "equippedCapeId"));
        mc().m_52715402(null);
        // The cloak texture appears later, so the render is polled; a render that throws counts as
        // not yet.
        await(() -> {
            try { return play("render").contains("cape minecraft:dynamic/velo_cloak_"); } catch (Exception e) { return false; }
        });
    }

    @Test
    void theTabListMakesRoomForTheOwnBadgeWhoseTexturesLoad() {
        // Steve's name gets two leading spaces, which leave room for the badge drawn beside it.
        var self = mc().m_55181026().players.values().iterator().next();
        assertEquals("  Steve", new C_16311865().m_63541474(self));
        // Drawing kinds 1 and 2 loads badge.png and badge_plus.png into the loaded map, where
        // their widths of 32 and 48 are checked.
        Badge.draw(1, 0, 0);
        Badge.draw(2, 0, 0);
        var loaded = mc().m_65924382().loaded;
        assertEquals(32, loaded.get(new C_22168528("velo-client", "textures/gui/badge.png")).getWidth());
        assertEquals(48, loaded.get(new C_22168528("velo-client", "textures/gui/badge_plus.png")).getWidth());
    }
}
