/*
 * Drives the Velo menu on GameFixture's shared client by playing keys, clicks and frames, and
 * checks which screen is open after each. The profiles test uses VeloProfileManager on the real
 * profile folder, so it first deletes names a past run may have left. It ends by saving the active
 * profile and closing the screen, leaving the client in the state it found.
 */
package net.bravovan.velo.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.window.MenuShell;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.profile.VeloProfileManager;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The Velo menu: the open-menu key, the rail entries and Back; the profiles screen. */
class MenuTest {

    @Test
    void theOpenMenuKeyOpensTheMenuAndEachRailEntryItsScreenAndBackReturns() {
        GameFixture.client().method_1507(null); // a screen an earlier test left open would take the key
        // The output's "screen" line names the class of the screen that opened.
        String out = GameFixture.play("key RIGHT_SHIFT", "tick 1");
        assertTrue(out.contains("screen " + ModMenuScreen.class.getName()), out);
        class_310 client = GameFixture.client();
        ModMenuScreen menu = (ModMenuScreen) client.field_1755;
        // The addons view needs Velo+, which nobody has here.
        assertFalse(ModMenuScreen.addonsAvailable());

        // Map.of gives no fixed order, so the pages may be visited in any order. Each visit starts
        // from the menu because Back has returned there.
        Map<String, Class<?>> pages = Map.of("profiles", ProfileScreen.class, "settings", SettingsTabScreen.class,
                "waypoints", WaypointsScreen.class, "queue", BackgroundQueueSessionsScreen.class,
                "schematics", SchematicsScreen.class, "skins", CapeEquipScreen.class); // skins: the Locker, its avatar in the default skin
        for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
            MenuShell.navigateForTour(menu, "modules", page.getKey());
            assertInstanceOf(page.getValue(), client.field_1755, page.getKey());
            // Each page is drawn once before Back, so drawing it is part of the test.
            GameFixture.play("render");
            GameFixture.play("key ESCAPE");
            assertEquals(menu, client.field_1755, "Back from " + page.getKey());
        }
        // Typed into the search box, the menu lists only the modules that match.
        class_342 search = (class_342) menu.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow();
        // Clicking 2 px inside the box's top-left corner focuses it, so the typed letters go into
        // the box.
        GameFixture.play("click " + (search.method_46426() + 2) + " " + (search.method_46427() + 2), "type zoom");
        assertEquals("zoom", search.method_1882());
        // The check that the list is not empty is needed because allMatch is true for an empty
        // list.
        assertTrue(!menu.shown().isEmpty() && menu.shown().stream().allMatch(m -> (m.displayName() + m.description()).toLowerCase().contains("zoom")));
        GameFixture.play("key ESCAPE");
        assertEquals(null, client.field_1755);
    }

    @Test
    void theProfilesScreenCreatesSwitchesRenamesAndDeletesProfiles() {
        GameFixture.start();
        class_310 client = GameFixture.client();
        Module module = ModuleRegistry.all().get(0);
        // The profile active on entry; the test switches back to it before deleting and ends with
        // it active.
        String first = VeloProfileManager.activeName();
        // An earlier run may have left these behind.
        VeloProfileManager.delete("Menu Test");
        VeloProfileManager.delete("Menu Test 2");
        ProfileScreen screen = new ProfileScreen(null);
        client.method_1507(screen);
        class_342 name = (class_342) screen.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow();

        // "Save as new" sits right of the name box, 14 px under the intro line.
        GameFixture.play("render");
        // The intro's drawn position is read from DrawLog after a frame, and the click on "Save as
        // new" is placed relative to it.
        DrawLog.Text intro = DrawLog.texts().stream().filter(t -> t.text().startsWith("Each profile keeps")).findFirst().orElseThrow();
        GameFixture.play("click " + (name.method_46426() + 2) + " " + (name.method_46427() + 2), "type Menu Test");
        // The +16 lands 2 px inside a button that starts 14 px below the intro, and the +210 lies
        // past the name box.
        GameFixture.play("click " + (intro.x() + 210) + " " + (intro.y() + 16));
        assertEquals("Menu Test", VeloProfileManager.activeName());
        // A change now belongs to the new profile only.
        module.setEnabled(!module.isEnabled());
        // The toggled state now belongs only to "Menu Test". Switching back to the first profile
        // must show the opposite state.
        boolean inNew = module.isEnabled();

        screen.switchTo(first);
        assertEquals(!inNew, module.isEnabled());
        screen.switchTo("Menu Test");
        assertEquals(inNew, module.isEnabled());

        name.method_1852("Menu Test 2");
        // rename takes its new name from the box set just above, and the active name follows the
        // rename from "Menu Test" to "Menu Test 2".
        screen.rename("Menu Test");
        assertEquals("Menu Test 2", VeloProfileManager.activeName());
        // Switching away first means the profile about to be deleted is no longer the active one.
        screen.switchTo(first);
        screen.delete("Menu Test 2");
        // Deleting asks first.
        assertInstanceOf(VeloConfirmScreen.class, client.field_1755);
        class_339 yes = (class_339) client.field_1755.method_25396().get(1);
        // The second child of the confirm screen is taken as the confirming button and is pressed
        // 4 px inside its corner.
        client.field_1755.method_25402(new class_11909(yes.method_46426() + 4, yes.method_46427() + 4, 0), false);
        // listProfileNames merges pending saves with the files, so a save still pending would also
        // fail this check.
        assertFalse(VeloProfileManager.listProfileNames().contains("Menu Test 2"));
        VeloProfileStore.saveActive();
        client.method_1507(null);
    }
}
