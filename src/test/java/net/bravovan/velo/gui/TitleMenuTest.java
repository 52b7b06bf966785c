/*
 * Reaches the title screen by joining and then leaving a world, checks the rendered frame for the
 * Store, Discover and menu.multiplayer rows, then clicks the Store hotspot and expects a
 * StoreScreen to open.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.HotspotButton;
import net.minecraft.class_310;
import net.minecraft.class_442;
import org.junit.jupiter.api.Test;

/** The restyled title screen: its rows and cards, and the Store row opening the Store. */
class TitleMenuTest {

    @Test
    void theTitleDeckShowsItsRowsAndTheStoreRowOpensTheStore() {
        class_310 client = GameFixture.client();
        String frame = GameFixture.play("join", "leave", "render"); // leaving a world shows the title screen
        assertInstanceOf(class_442.class, client.field_1755);
        assertTrue(frame.contains("\"Store\"") && frame.contains("\"Discover\"") && frame.contains("\"menu.multiplayer\""), frame);

        // Only a HotspotButton with field_22763 set and the exact label Store qualifies; the click
        // lands one pixel inside it.
        HotspotButton store = client.field_1755.method_25396().stream().filter(b -> b instanceof HotspotButton h && h.field_22763
                && h.method_25369().getString().equals("Store")).map(b -> (HotspotButton) b).findFirst().orElseThrow();
        GameFixture.play("click " + (store.method_46426() + 1) + " " + (store.method_46427() + 1));
        assertInstanceOf(StoreScreen.class, client.field_1755);
    }
}
