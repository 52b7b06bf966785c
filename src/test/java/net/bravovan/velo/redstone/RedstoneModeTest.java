/*
 * Drives Redstone Mode in a singleplayer creative world. Each test joins, gives the client an
 * overworld, creative mode and an integrated server holding one level, and leaves afterward. The
 * mode's edits are queued as server tasks and jobs. serverTicks advances them by running the
 * server tasks, RmJobs.serverTick on the level and one client tick. at then reads blocks back from
 * that level. Every test enters the mode and exits it again, and the one that changes path mode
 * restores it.
 */
package net.bravovan.velo.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.redstone.Placements;
import net.bravovan.velo.client.redstone.RedstoneMode;
import net.bravovan.velo.client.redstone.ReplaceProps;
import net.bravovan.velo.client.redstone.RmInput;
import net.bravovan.velo.client.redstone.RmJobs;
import net.bravovan.velo.client.redstone.RmOps;
import net.bravovan.velo.client.redstone.RmSettings;
import net.bravovan.velo.client.redstone.RmState;
import net.bravovan.velo.client.redstone.RmWorld;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.client.redstone.TickControls;
import net.bravovan.velo.client.redstone.Timeline;
import net.bravovan.velo.client.redstone.Wiring;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_11908;
import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Redstone Mode on the stand-in: a singleplayer creative world whose integrated server has one level.
 * RmJobs.serverTick stands in for RedstoneServerLevelMixin's hook at the head of every server level tick.
 */
class RedstoneModeTest {
    /**
     * at reports these two as minecraft:stone and minecraft:glass.
     */
    static final class_2248 STONE = block("stone"), GLASS = block("glass");

    private class_1132 server;
    private class_3218 level;

    /**
     * Puts a fresh block into the id table under the given name; later tests call it for further
     * ids.
     */
    private static class_2248 block(String id) {
        class_2248 b = new class_2248();
        class_7923.field_41175.entries.put(class_2960.method_60656(id), b);
        return b;
    }

    @BeforeEach
    void singleplayerCreative() {
        // Joining first gives the client a world and player to adjust.
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        class_5321<class_1937> overworld = class_5321.method_29179(null, class_2960.method_60656("overworld"));
        // The client world and the server level share one key, and the server's worlds map is
        // keyed by that key's id.
        client.field_1687.registryKey = overworld;
        client.field_1724.creative = true;
        server = new class_1132(() -> "Test World");
        level = new class_3218();
        level.registryKey = overworld;
        server.worlds.put(overworld.method_29177(), level);
        // Set last, once the level is in place.
        client.integratedServer = server;
    }

    /** Out of the world, with no integrated server left for the next test's world. */
    @AfterEach
    void leaveTheWorld() {
        // Cleared before leaving so the next test's setup installs a fresh server and level.
        GameFixture.client().integratedServer = null;
        GameFixture.play("leave");
    }

    /** One server tick: the queued server tasks, the jobs, then the client's queued tasks. */
    private void serverTicks(int n) {
        for (int i = 0; i < n; i++) {
            // The queued server tasks hold the mode's requests, so they run before the jobs, and
            // the client tick picks up results.
            server.runTasks();
            RmJobs.serverTick(level);
            GameFixture.play("tick 1");
        }
    }

    private String at(int x, int y, int z) {
        // Reads the server level, where the mode's edits land.
        return RmWorld.id(level.method_8320(new class_2338(x, y, z)));
    }

    /** The overlay (tool slot and panels) draws only while the mode is on. */
    @Test
    void theOverlayShowsOnlyWhileTheModeIsOn() {
        // The overlay's title appears in the rendered text only while the mode is on.
        assertFalse(GameFixture.play("render").contains("REDSTONE MODE"));
        RedstoneMode.enter();
        assertTrue(GameFixture.play("render").contains("REDSTONE MODE"));
        RedstoneMode.exit();
    }

    /** A left click in the world goes to RmInput while the mode is on, else to the game's doAttack. */
    @Test
    void aClickInTheWorldIsTheModesWhileItIsOnAndTheGamesWithItOff() {
        // Two clicks follow, one with the mode off and one with it on; a rise of exactly one
        // proves the second never reached the game.
        int attacks = GameFixture.client().attacks;
        assertTrue(GameFixture.play("click 10 10").contains("click button 0 -> game"));
        RedstoneMode.enter();
        assertTrue(GameFixture.play("click 10 10").contains("click button 0 -> taken before the game"));
        RedstoneMode.exit();
        assertEquals(attacks + 1, GameFixture.client().attacks);
    }

    @Test
    void copyPasteUndoRedoAndReplaceInTheSelection() throws Exception {
        RedstoneMode.enter();
        assertTrue(RedstoneMode.active() && RedstoneMode.canEdit());
        level.method_8652(new class_2338(0, 64, 0), STONE.method_9564(), 3);
        level.method_8652(new class_2338(1, 64, 0), STONE.method_9564(), 3);
        // Corners are inclusive: x 0 to 1 holds both stones, hence solidCount 2.
        RmState.cornerA = new int[] {0, 64, 0};
        RmState.cornerB = new int[] {1, 64, 0};

        RmOps.copy(false);
        // The copy completes only after a server tick.
        serverTicks(1);
        assertEquals(2, RmOps.clipboard().solidCount());

        // With origin x 10 the copies land at x 10 and 11; x 11 is checked.
        RmOps.paste(RmOps.clipboard(), 10, 64, 0);
        serverTicks(2);
        assertEquals("minecraft:stone", at(11, 64, 0));
        RmOps.undo();
        serverTicks(2);
        assertEquals("minecraft:air", at(11, 64, 0));
        RmOps.redo();
        serverTicks(2);
        assertEquals("minecraft:stone", at(11, 64, 0));

        // The selection still spans x 0 to 1, so the pasted stone at x 10 is outside it.
        RmOps.replace(List.of("minecraft:stone"), "minecraft:glass",
                new ReplaceProps.Options(true, true, ReplaceProps.Turn.NONE), 100);
        serverTicks(2);
        assertEquals("minecraft:glass", at(0, 64, 0));
        assertEquals("minecraft:stone", at(10, 64, 0), "outside the selection stays");

        RedstoneMode.exit();
        assertFalse(RedstoneMode.active());
        // Leaving the mode writes its state file into the config folder.
        assertTrue(Files.isRegularFile(VeloPaths.config().resolve("redstone-mode.json")));
    }

    @Test
    void selectionSavesAsVeloschemAndLitematicAndEitherLoadsBackAsAPlacement() throws Exception {
        RedstoneMode.enter();
        level.method_8652(new class_2338(0, 70, 0), STONE.method_9564(), 3);
        level.method_8652(new class_2338(0, 71, 0), GLASS.method_9564(), 3);
        RmState.cornerA = new int[] {0, 70, 0};
        RmState.cornerB = new int[] {0, 71, 0};

        // The same save, load and lock steps run for both formats.
        for (boolean litematic : new boolean[] {false, true}) {
            SchematicIO.saveSelection("tower", litematic);
            serverTicks(1);
            // Folder and extension follow the format: tower.veloschem or tower.litematic.
            Path file = (litematic ? SchematicIO.litematicFolder() : SchematicIO.veloFolder())
                    .resolve(litematic ? "tower.litematic" : "tower.veloschem");
            assertTrue(Files.isRegularFile(file), file.toString());

            SchematicIO.loadToClipboard(file);
            Placements.Placement ghost = null;
            // Loading does not finish at once; up to 200 client ticks 10 ms apart are polled until
            // a following placement appears.
            for (int i = 0; i < 200 && (ghost = Placements.following()) == null; i++) {
                Thread.sleep(10);
                GameFixture.play("tick 1");
            }
            assertNotNull(ghost, file.toString());
            // Offset (0, 1, 0) is the block above the origin, the glass that stood at y 71.
            assertEquals("minecraft:glass", RmWorld.id(ghost.clip.states[ghost.clip.index(0, 1, 0)]), file.toString());
            // A left click locks the ghost where it stands.
            assertTrue(RmInput.onAttack());
            assertTrue(ghost.locked);
            // Cleared so the next pass cannot pick up this placement.
            Placements.clear();
        }
        RedstoneMode.exit();
    }

    @Test
    void timelineRecordsTheAreaScrubsBackAndRestoresIt() {
        RedstoneMode.enter();
        RmState.cornerA = new int[] {20, 64, 0};
        RmState.cornerB = new int[] {20, 64, 0};
        // The key is read on a client tick and its request runs as a server task, so both must run
        // before the phase is checked.
        GameFixture.play("key K", "tick 1");
        server.runTasks();
        assertEquals(Timeline.Phase.RECORDING, Timeline.phase());
        // Two server ticks: the lamp block appears, then nothing changes (Timeline.onServerTick is the level-tick hook's call).
        level.method_8652(new class_2338(20, 64, 0), STONE.method_9564(), 3);
        Timeline.onServerTick(level);
        Timeline.onServerTick(level);
        // The second K stops recording and opens the replay; the two onServerTick calls gave two
        // frames.
        GameFixture.play("key K", "tick 1");
        assertTrue(Timeline.replayOpen());
        assertEquals(2, Timeline.frameCount());

        // Going back two frames reaches the state before the stone; the server tick applies it.
        Timeline.scrub(-2);
        serverTicks(1);
        assertEquals("minecraft:air", at(20, 64, 0), "scrubbed back before the change");
        Timeline.closeReplay();
        serverTicks(1);
        assertEquals("minecraft:stone", at(20, 64, 0), "closing restores the area");
        RedstoneMode.exit();
    }

    @Test
    void tickKeysFreezeStepAndSprintTheServerTickManager() {
        RedstoneMode.enter();
        // Each key needs a client tick to read it and the server tasks to reach the tick manager.
        GameFixture.play("key F7", "tick 1");
        server.runTasks();
        assertTrue(TickControls.frozen() && server.tickManager.frozen);
        // One step records one tick in both the tick manager and TickControls.
        GameFixture.play("key RIGHT", "tick 1");
        server.runTasks();
        assertEquals(1, server.tickManager.stepTicks);
        assertEquals(1, TickControls.stepped());
        // The same key again unfreezes.
        GameFixture.play("key F7", "tick 1");
        server.runTasks();
        assertFalse(server.tickManager.frozen);
        RedstoneMode.exit();
    }

    /** The Enter that closes a screen (a chat line sent, say) is not a confirm: the paste still waits for its click. */
    @Test
    void theEnterThatClosesAScreenDoesNotConfirmAPaste() {
        RedstoneMode.enter();
        level.method_8652(new class_2338(0, 80, 0), STONE.method_9564(), 3);
        RmState.cornerA = new int[] {0, 80, 0};
        RmState.cornerB = new int[] {0, 80, 0};
        RmOps.copy(false);
        serverTicks(1);
        // Pasting needs the clipboard filled by the copy and tick above.
        RmInput.startPaste();
        assertTrue(RmState.pasting);
        // A screen that closes itself and consumes one key code, passing every other key to the
        // default handling.
        GameFixture.client().method_1507(new class_437(class_2561.method_43470("Closes on Enter")) {
            @Override
            public boolean method_25404(class_11908 input) {
                if (input.comp_4795() != 257) return super.method_25404(input);
                method_25419();
                return true;
            }
        });
        // Hold and release fall on separate ticks, so the release arrives after the screen has
        // closed.
        GameFixture.play("tick 1", "hold ENTER", "tick 1", "release ENTER", "tick 1");
        assertTrue(RmState.pasting, "still waiting for the click");
        RedstoneMode.exit();
    }

    /** Go Through over a row of fences: each wire gets a support block under it in place of the fence. */
    @Test
    void aWireGoneThroughOverFencesGetsSupportBlocksUnderIt() throws Exception {
        RedstoneMode.enter();
        // redstone_wire only needs to be in the id table; its block is not kept.
        class_2248 andesite = block("andesite"), fence = block("oak_fence");
        block("redstone_wire");
        // Only the ends are solid; the fences between are not.
        andesite.method_9564().solid = true;
        // This row goes into the client's world, not the server level.
        class_1937 world = GameFixture.client().field_1687;
        world.method_8652(new class_2338(0, 90, 0), andesite.method_9564(), 3);
        world.method_8652(new class_2338(5, 90, 0), andesite.method_9564(), 3);
        for (int x = 1; x <= 4; x++) world.method_8652(new class_2338(x, 90, 0), fence.method_9564(), 3);
        // The setting is shared, so it is saved here and restored in finally.
        String mode = RmSettings.get().pathMode;
        RmSettings.get().pathMode = "Go Through";
        try {
            // Both ends clicked on their top face.
            RmState.wireStart = new int[] {0, 90, 0, 1};
            RmState.wireEnd = new int[] {5, 90, 0, 1};
            Wiring.plan(false);
            // Planning does not finish at once; client ticks are polled until a preview appears.
            for (int i = 0; i < 200 && Wiring.preview().isEmpty(); i++) {
                Thread.sleep(10);
                GameFixture.play("tick 1");
            }
            List<Wiring.Placement> plan = Wiring.preview();
            // One order-0 placement at y 90 for each fence at x 1 to 4, i.e. four.
            assertEquals(4, plan.stream().filter(p -> p.y() == 90 && p.order() == 0).count(), plan.toString());
        } finally {
            RmSettings.get().pathMode = mode;
            // Clears the plan so no preview carries into other tests.
            Wiring.reset();
            RedstoneMode.exit();
        }
    }

    /** Opening a recording while a replay is open keeps the world frozen for the new replay. */
    @Test
    void openingAnotherReplayKeepsTheWorldFrozen() {
        RedstoneMode.enter();
        RmState.cornerA = new int[] {22, 64, 0};
        RmState.cornerB = new int[] {22, 64, 0};
        GameFixture.play("key K", "tick 1");
        server.runTasks();
        level.method_8652(new class_2338(22, 64, 0), STONE.method_9564(), 3);
        Timeline.onServerTick(level);
        GameFixture.play("key K", "tick 1");
        // The server tick applies the replay's freeze.
        serverTicks(1);
        assertTrue(Timeline.replayOpen() && server.tickManager.frozen);

        // Reopens the latest recording while a replay is already open.
        Timeline.openReplay(Timeline.recordings().getLast());
        serverTicks(2);
        assertTrue(Timeline.replayOpen());
        assertTrue(server.tickManager.frozen, "the new replay keeps the world frozen");
        Timeline.closeReplay();
        serverTicks(1);
        RedstoneMode.exit();
    }
}
