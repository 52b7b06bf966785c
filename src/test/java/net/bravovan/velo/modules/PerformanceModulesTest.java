/*
 * Drives the performance modules through their settings and checks the static flags, counters and
 * files they expose to the game's hooks. Modules and their settings live in a registry shared by
 * the whole run. Each test therefore disables what it enabled and restores changed settings in
 * finally. Checks that need a world sit between a join and a leave of the fixture.
 */
package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;
import net.minecraft.class_1542;
import net.minecraft.class_638;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.performance.RenderCullingModule;
import net.bravovan.velo.client.modules.performance.RenderCullingModule.EntityKind;
import net.bravovan.velo.module.Module;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The boost flag, render culling and the launcher's experimental-mod choices. */
class PerformanceModulesTest {

    @Test
    void boostSwitchesTheTurboHooksAndRebuildsTheWorld() {
        Module boost = Modules.get("performance-boost");
        Modules.set(boost, "Leaf Culling Depth", 2);
        GameFixture.play("join");
        // Taken before enabling, so rebuilds are counted relative to whatever earlier tests left.
        int reloads = GameFixture.client().field_1769.reloads;
        try {
            boost.setEnabled(true);
            assertTrue(PerformanceBoostModule.turbo);
            assertTrue(PerformanceBoostModule.packetPacing);
            assertEquals(2, PerformanceBoostModule.leafCullDepth);
            // Enabling triggers exactly one world rebuild.
            assertEquals(reloads + 1, GameFixture.client().field_1769.reloads);
            // An option off keeps its hook off while turbo stays on; a new leaf depth rebuilds again.
            Modules.set(boost, "Pace Packet Handling", false);
            assertFalse(PerformanceBoostModule.packetPacing);
            Modules.set(boost, "Leaf Culling Depth", 3);
            assertEquals(3, PerformanceBoostModule.leafCullDepth);
            // Turning packet pacing off adds no rebuild; only the leaf-depth change adds one, for
            // two in total.
            assertEquals(reloads + 2, GameFixture.client().field_1769.reloads);
        } finally {
            boost.setEnabled(false);
            // Pacing is switched back on so the next test finds it on.
            Modules.set(boost, "Pace Packet Handling", true);
            GameFixture.play("leave");
        }
        // Once off, the turbo and HUD canvas flags and the leaf depth read false and 0, although
        // the depth setting still holds 3.
        assertFalse(PerformanceBoostModule.turbo);
        assertFalse(PerformanceBoostModule.hudCanvas);
        assertEquals(0, PerformanceBoostModule.leafCullDepth);
    }

    @Test
    void renderCullingHidesEachKindBeyondItsOwnDistance() {
        Module culling = Modules.get("render-culling");
        // While off, nothing is culled, even at a squared distance of a million.
        assertFalse(RenderCullingModule.cullEntity(EntityKind.ITEM, 1e6), "off culls nothing");
        assertNull(RenderCullingModule.active());
        culling.setEnabled(true);
        try {
            Modules.set(culling, "Dropped Items", 32);
            Modules.set(culling, "Armor Stands", 48);
            Modules.set(culling, "Signs", 16);
            // Distances come in squared: 31^2 is kept, 33^2 culled, and each kind has its own limit.
            assertFalse(RenderCullingModule.cullEntity(EntityKind.ITEM, 31 * 31));
            assertTrue(RenderCullingModule.cullEntity(EntityKind.ITEM, 33 * 33));
            // Armor stands have their own 48-block limit, so 33 blocks (1089 squared) is still
            // drawn.
            assertFalse(RenderCullingModule.cullEntity(EntityKind.ARMOR_STAND, 33 * 33));
            // With true the 16-block Signs limit applies and 17 blocks (289 squared) is culled;
            // with false it does not.
            assertTrue(RenderCullingModule.cullBlockEntity(true, 17 * 17));
            assertFalse(RenderCullingModule.cullBlockEntity(false, 17 * 17));
        } finally {
            culling.setEnabled(false);
        }
    }

    @Test
    void experimentalModTogglesWriteTheLaunchersChoiceFile() throws Exception {
        Module c2me = Modules.get("c2me");
        Module current = Modules.get("alternate-current");
        Path file = FabricLoader.getInstance().getConfigDir().resolve("velo-client/experimental-mods.properties");
        // Each toggle writes the file at once, so it can be read right after without restarting.
        c2me.setEnabled(true);
        current.setEnabled(true);
        // On then off leaves an explicit false entry rather than removing the key.
        current.setEnabled(false);
        String text = Files.readString(file);
        assertTrue(text.contains("c2me=true"), text);
        assertTrue(text.contains("alternate-current=false"), text);
        c2me.setEnabled(false);
    }

    @Test
    void antiFarmLagTicksFarItemsLessAndCapsTheItemsDrawnOnceItemsPileUp() {
        Module lag = Modules.get("anti-farm-lag");
        GameFixture.play("join");
        class_638 world = GameFixture.client().field_1687;
        // Two hundred items, all 20 blocks out on x and with distinct ids, make the pile the farm
        // check looks for.
        class_1542[] items = new class_1542[200];
        for (int i = 0; i < items.length; i++) {
            items[i] = new class_1542();
            items[i].world = world;
            items[i].id = i;
            items[i].x = 20;
            world.entities.add(items[i]);
        }
        Modules.set(lag, "Max Drawn Items", 100);
        lag.setEnabled(true);
        try {
            // Ticks are played before the check so the module has seen the items in the world's
            // entity list.
            GameFixture.play("tick 20");
            assertTrue(AntiFarmLagModule.itemFarm(), "200 items within 48 blocks");
            // 20 blocks out, past the detail range, an item ticks one game tick in three (woven tick hook).
            for (int i = 0; i < 3; i++) items[i].method_5773();
            // Each of the three far items is ticked once and only one of them advances, matching
            // one tick in three.
            assertEquals(1, items[0].ticks + items[1].ticks + items[2].ticks);
            // At 5 blocks the item is inside the detail range and is not throttled.
            items[3].x = 5;
            items[3].method_5773();
            assertEquals(1, items[3].ticks, "near items tick as usual");
            // The item visibility pass: past the detail range only the first 100 are drawn.
            AntiFarmLagModule.beginItemFrame();
            for (int i = 0; i < 100; i++) assertTrue(AntiFarmLagModule.takeItemBudget(30 * 30));
            // The 101st far item is refused.
            assertFalse(AntiFarmLagModule.takeItemBudget(30 * 30));
            // An item at 10 blocks is still drawn after the budget is spent, since near items do
            // not draw on it.
            assertTrue(AntiFarmLagModule.takeItemBudget(10 * 10));
        } finally {
            lag.setEnabled(false);
            // The cap goes back to 1000 so later tests see it.
            Modules.set(lag, "Max Drawn Items", 1000);
            GameFixture.play("leave");
        }
        // Disabling also clears the farm flag.
        assertFalse(AntiFarmLagModule.itemFarm());
    }
}
