/*
 * Checks the quality-of-life modules in a GameFixture world by feeding it text commands such as
 * join, tick, hold, key, chat and leave, then reading the client's options, player abilities, key
 * states and chat lines. Modules.get and Modules.set look a module up by id and change a named
 * setting. Most tests join first and play a tick after each change so the module's per-tick work
 * runs before the asserts. Modules, key bindings and the client are shared across tests, so tests
 * put back what they change, mostly in a finally block, and several switch client.integratedServer
 * between null for a server join and a class_1132 for a singleplayer world.
 */
package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.qol.AntiCoordsLeakModule;
import net.bravovan.velo.client.modules.qol.FreeLookModule;
import net.bravovan.velo.client.modules.qol.PhantomModule;
import net.bravovan.velo.client.modules.qol.ZoomModule;
import net.bravovan.velo.client.privacy.CoordScrambler;
import net.bravovan.velo.module.Module;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_3675;
import net.minecraft.class_5498;
import org.junit.jupiter.api.Test;

/** Zoom, free look, toggle sprint, fly speed, phantom and anti-coords-leak in a stand-in world. */
class QolModulesTest {

    @Test
    void zoomNarrowsTheViewWhileHeldSlowsTheMouseAndGivesTheFovBack() {
        Module zoom = Modules.get("zoom");
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        // The FOV starts at a known 70 so the zoomed and restored values can be checked as
        // numbers.
        client.field_1690.method_41808().method_41748(70);
        try {
            Modules.set(zoom, "Zoom Level", 2.0);
            GameFixture.play("hold key.velo-client.zoom", "tick"); // the zoom key kept down
            // 35 = 70 / 2 while the key is held at level 2.
            assertEquals(35, client.field_1690.method_41808().method_41753());
            // Mouse movement is scaled by the same level: 10 / 2 = 5.
            assertEquals(5.0, ZoomModule.look(0, 10.0), 1e-9);
            // The game never goes below 30.
            GameFixture.play("release key.velo-client.zoom", "tick");
            // Level 8 would give 70 / 8 = 8.75, so the 30 checked next shows the floor.
            Modules.set(zoom, "Zoom Level", 8.0);
            GameFixture.play("hold key.velo-client.zoom", "tick");
            assertEquals(30, client.field_1690.method_41808().method_41753());
        } finally {
            // Released in finally so a failed assert does not leave the zoom key held for later
            // tests.
            GameFixture.play("release key.velo-client.zoom", "tick", "leave");
        }
        // After release the original 70 is back and look passes 10 through unchanged.
        assertEquals(70, client.field_1690.method_41808().method_41753());
        assertEquals(10.0, ZoomModule.look(0, 10.0), 1e-9);
    }

    @Test
    void freeLookTurnsTheCameraNotThePlayer() {
        Module freeLook = Modules.get("free-look");
        class_310 client = GameFixture.client();
        client.field_1690.method_31043(class_5498.field_26664); // first person, whatever camera an earlier test left
        GameFixture.play("join");
        freeLook.setEnabled(true);
        try {
            // The key is pressed directly through method_23481; the tick that follows lets the
            // module see it.
            FreeLookModule.KEY.method_23481(true);
            GameFixture.play("tick");
            assertTrue(FreeLookModule.isActive());
            assertEquals(class_5498.field_26665, client.field_1690.method_31044());
            // The camera hook records where the camera faced; mouse movement then turns only the camera.
            FreeLookModule.captureBaseIfNeeded(90f, 10f);
            // Both calls return 0, so none of the movement reaches the player's own rotation.
            assertEquals(0.0, ZoomModule.look(0, 100.0));
            assertEquals(0.0, ZoomModule.look(1, -40.0));
            // 105 = 90 + 100 × 0.15 and, below, 4 = 10 − 40 × 0.15, the factor these checks imply
            // between mouse delta and degrees.
            assertEquals(105f, FreeLookModule.effectiveYaw(), 1e-4);
            assertEquals(4f, FreeLookModule.effectivePitch(), 1e-4);
            // With yaw and pitch 0 and a distance of 4, the camera sits 4 back, giving -4 as the
            // third value.
            double[] behind = FreeLookModule.cameraOffset(0f, 0f, 4.0);
            assertEquals(-4.0, behind[2], 1e-9);
        } finally {
            // The key is released and a tick played before the module is turned off, so free look
            // ends and the first-person view is back for the closing asserts.
            FreeLookModule.KEY.method_23481(false);
            GameFixture.play("tick");
            freeLook.setEnabled(false);
            GameFixture.play("leave");
        }
        assertFalse(FreeLookModule.isActive());
        assertEquals(class_5498.field_26664, client.field_1690.method_31044());
    }

    @Test
    void toggleSprintHoldsTheSprintKeyInAlwaysMode() {
        Module sprint = Modules.get("toggle-sprint");
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        Modules.set(sprint, "Mode", "Always");
        sprint.setEnabled(true);
        GameFixture.play("tick");
        // In Always mode one tick is enough for field_1867 to report held.
        assertTrue(client.field_1690.field_1867.method_1434());
        sprint.setEnabled(false);
        // Turning the module off lets the key go at once, with no tick needed.
        assertFalse(client.field_1690.field_1867.method_1434());
        // Switched to Toggle while on, then turned off: the key Always held is let go.
        sprint.setEnabled(true);
        GameFixture.play("tick");
        Modules.set(sprint, "Mode", "Toggle");
        sprint.setEnabled(false);
        GameFixture.play("leave");
        // Mode goes back to Always for later tests; the check after it shows that changing the
        // mode alone does not press the key.
        Modules.set(sprint, "Mode", "Always");
        assertFalse(client.field_1690.field_1867.method_1434());
    }

    @Test
    void flySpeedAppliesInSingleplayerOnlyResetsWhenOffAndFollowsTheCommand() {
        Module fly = Modules.get("fly-speed");
        // The default 3x, not what /flyspeed below left saved from an earlier run.
        Modules.set(fly, "Flying Speed", 3.0);
        class_310 client = GameFixture.client();
        GameFixture.play("join server play.example.net");
        // The server's own commands have arrived, and /flyspeed is not among them: Velo's answers it.
        client.method_1562().method_2886().register(LiteralArgumentBuilder.literal("spawn"));
        fly.setEnabled(true);
        try {
            GameFixture.play("tick");
            // On a server join with integratedServer null the speed stays at the game's 0.05.
            assertEquals(0.05F, client.field_1724.method_31549().flySpeed, 1e-6);
            client.integratedServer = new class_1132(() -> "Test World"); // a singleplayer world has its save data
            GameFixture.play("tick");
            // 0.15 = 0.05 × 3, the Flying Speed setting.
            assertEquals(0.15F, client.field_1724.method_31549().flySpeed, 1e-6);
            fly.setEnabled(false);
            GameFixture.play("tick");
            assertEquals(0.05F, client.field_1724.method_31549().flySpeed, 1e-6);
            // The command sets the multiplier and turns the module on.
            GameFixture.play("chat /flyspeed 4", "tick");
            assertTrue(fly.isEnabled());
            // 0.2 = 0.05 × 4, taken from the command's argument.
            assertEquals(0.2F, client.field_1724.method_31549().flySpeed, 1e-6);
        } finally {
            fly.setEnabled(false);
            client.integratedServer = null;
            GameFixture.play("leave");
        }
    }

    @Test
    void phantomTogglesOnItsKeyAndCommandAndActsInSingleplayerOnly() {
        Module phantom = Modules.get("phantom");
        class_310 client = GameFixture.client();
        // Binds the toggle to key code 80 so the fixture's "key P" presses it.
        PhantomModule.TOGGLE_KEY.method_1422(class_3675.class_307.field_1668.method_1447(80));
        GameFixture.play("join server play.example.net", "key P", "tick");
        // As in the fly speed test, the server's commands are in place without /phantom, so the
        // client's own command answers it.
        client.method_1562().method_2886().register(LiteralArgumentBuilder.literal("spawn"));
        try {
            assertTrue(phantom.isEnabled());
            java.util.UUID me = client.field_1724.method_5667();
            // On the server join, with no integrated server, even the player's own id does not
            // ignore redstone.
            assertFalse(PhantomModule.ignoresRedstone(me));
            // A class_1132 built with null is enough to count as a singleplayer world here.
            client.integratedServer = new class_1132(null);
            assertTrue(PhantomModule.ignoresRedstone(me));
            assertFalse(PhantomModule.ignoresRedstone(java.util.UUID.randomUUID()), "only for you");
            GameFixture.play("chat /phantom off");
            assertFalse(phantom.isEnabled());
        } finally {
            client.integratedServer = null;
            phantom.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    @Test
    void antiCoordsLeakMasksCoordinatesWhileHidingAndUniformsTheWater() {
        Module leak = Modules.get("anti-coords-leak");
        GameFixture.play("join");
        // The renderer's reload count is recorded so a reload caused by hiding can be seen.
        int reloads = GameFixture.client().field_1769.reloads;
        // "On" hides without waiting for a screen share to be seen.
        Modules.set(leak, "Hide Coordinates", AntiCoordsLeakModule.ON);
        GameFixture.play("tick");
        try {
            assertTrue(AntiCoordsLeakModule.hiding());
            assertTrue(AntiCoordsLeakModule.uniformWater());
            assertTrue(GameFixture.client().field_1769.reloads > reloads);
            String f3 = "Block: 120 64 -33";
            String shown = CoordScrambler.scramble(f3);
            // The scrambled text keeps the length, 17 characters here.
            assertEquals(f3.length(), shown.length());
            // Random digits: two draws both matching the real ones would be a one-in-a-trillion chance.
            assertTrue(!shown.equals(f3) || !CoordScrambler.scramble(f3).equals(f3), shown);
        } finally {
            // Put back to AUTO and enabled again, the state later tests expect; with AUTO, leaving
            // the world must end both hiding and uniform water.
            leak.setEnabled(false);
            Modules.set(leak, "Hide Coordinates", AntiCoordsLeakModule.AUTO);
            leak.setEnabled(true);
            GameFixture.play("leave");
        }
        assertFalse(AntiCoordsLeakModule.hiding());
        assertFalse(AntiCoordsLeakModule.uniformWater());
    }

    @Test
    void chatTweaksMergeRepeatedLinesIntoOneWithItsCountAndDropHiddenWords() {
        Module tweaks = Modules.get("chat-tweaks");
        GameFixture.play("join");
        class_338 chat = GameFixture.client().field_1705.method_1743();
        // The earlier enabled state is kept so the finally block can restore it rather than
        // forcing it off.
        boolean was = tweaks.isEnabled();
        tweaks.setEnabled(true);
        // The word is given as [AD] while the message starts with [ad], so the single added line
        // shows the match ignores case.
        Modules.set(tweaks, "Hide Messages With", "[AD]");
        try {
            int before = chat.lines().size();
            // What the game's addMessage runs into: the woven head hook of the chat tweaks.
            for (int i = 0; i < 3; i++) chat.method_44811(class_2561.method_43470("Server restarts soon"), null, null);
            chat.method_44811(class_2561.method_43470("[ad] Buy ranks now"), null, null);
            // Three repeats collapse into one line and the ad is dropped, so only one line is
            // added.
            assertEquals(before + 1, chat.lines().size());
            // The newest line is at index 0 and carries the repeat count as (3x).
            assertEquals("Server restarts soon (3x)", chat.lines().get(0).comp_893().getString());
            tweaks.setEnabled(false);
            chat.method_44811(class_2561.method_43470("Server restarts soon"), null, null);
            assertEquals(before + 2, chat.lines().size(), "off: every line is kept as it came");
        } finally {
            // The filter is emptied again so later tests see every chat line.
            Modules.set(tweaks, "Hide Messages With", "");
            tweaks.setEnabled(was);
            GameFixture.play("leave");
        }
    }
}
