package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.hud.CpsTracker;
import net.bravovan.velo.module.Module;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** HUD modules draw their values in a frame of the stand-in world. */
class HudModulesTest {

    @Test
    void hudModulesDrawArrowsCustomTextWithPlaceholdersAndTheModuleList() {
        Module arrows = Modules.get("arrow-counter");
        Module text = Modules.get("custom-text");
        Module list = Modules.get("module-list");
        class_1792 arrow = new class_1792();
        // Registered under minecraft:arrow so the counter can find the item by that id.
        class_7923.field_41178.entries.put(class_2960.method_60655("minecraft", "arrow"), arrow);
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        client.field_1724.method_31548().slots.add(new class_1799(arrow, 12));
        client.field_1724.x = 100.7;
        client.field_1724.health = 17F;
        // {x} of 100.7 shows as 100 and {health} of 17F as 17. An unknown placeholder such as
        // {nothing} stays as written.
        Modules.set(text, "Line 1", "X {x} HP {health} {nothing}");
        arrows.setEnabled(true);
        text.setEnabled(true);
        list.setEnabled(true);
        try {
            String frame = GameFixture.play("render");
            assertTrue(frame.contains("\"12\""), frame);
            assertTrue(frame.contains("X 100 HP 17 {nothing}"), frame);
            // Zoom is on by default, so the list names it.
            assertTrue(frame.contains("\"Zoom\""), frame);
            arrows.setEnabled(false);
            assertFalse(GameFixture.play("render").contains("\"12\""));
        } finally {
            arrows.setEnabled(false);
            text.setEnabled(false);
            list.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    /** The camera's yaw is not wrapped by the game: turned left past north, the compass still reads 0..359. */
    @Test
    void directionShowsTheHeadingForAnUnwrappedYaw() {
        Module direction = Modules.get("direction-hud");
        GameFixture.play("join");
        // Expected heading: (-400 + 180) = -220, which wraps to -220 + 360 = 140.
        GameFixture.client().field_1773.method_19418().yaw = -400F;
        direction.setEnabled(true);
        try {
            assertTrue(GameFixture.play("render").contains("\"140\u00B0\""));
        } finally {
            direction.setEnabled(false);
            // Yaw goes back to 0 so later renders start facing the default way.
            GameFixture.client().field_1773.method_19418().yaw = 0F;
            GameFixture.play("leave");
        }
    }

    /**
     * The clicks-per-second window behind {cps}. Clicks come from the game window's mouse callback, which the
     * stand-in has no window for, so they are fed where the callback feeds them.
     */
    @Test
    void cpsCountsTheClicksOfTheLastSecondOnly() throws Exception {
        // click is private and static, so it is called by reflection with a null target. It takes
        // the click time in milliseconds.
        var click = CpsTracker.class.getDeclaredMethod("click", long.class);
        click.setAccessible(true);
        // Click times are relative to now, so 500 ms and 10 ms ago fall inside the one-second
        // window.
        long now = System.currentTimeMillis();
        click.invoke(null, now - 1500);
        click.invoke(null, now - 1200);
        click.invoke(null, now - 500);
        click.invoke(null, now - 10);
        // The clicks 1.5 s and 1.2 s ago are out of the window.
        assertEquals(2, CpsTracker.leftCps());
    }
}
