/*
 * Drives the module drawer end to end through GameFixture: it registers a configurable probe
 * module, opens VeloDrawerScreen, scrolls and renders until the probe's card shows, clicks the
 * card's switch and then its body, flips a toggle in the ModuleConfigScreen that opens, and checks
 * that both the enable state and the setting reach the active saved profile. Two smaller tests
 * check that a sixty-character text setting reaches the settings screen's text box whole, and that
 * drawing the xp-bar scene preview leaves no clip set on the context.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;
import net.bravovan.velo.client.gui.widget.VeloModuleCard;
import net.bravovan.velo.client.gui.widget.VeloToggle;
import net.bravovan.velo.client.gui.window.ModuleConfigScreen;
import net.bravovan.velo.client.gui.window.ModuleScenes;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.bravovan.velo.profile.ModuleStateStore;
import net.bravovan.velo.profile.VeloProfileManager;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The module drawer: cards by category, a card's switch, the settings screen. */
class DrawerTest {

    /**
     * Minimal module with one toggle setting; sound starts true, so the single click on the Sound
     * toggle must turn it false, and the id drawer-probe is the key later read from the saved
     * profile.
     */
    static final class Probe extends AbstractModule implements Configurable {
        boolean sound = true;

        Probe() {
            // Placed in DEBUG, the category the test then selects in the drawer as "Debug".
            super("drawer-probe", "Drawer Probe", "test module", ModuleCategory.DEBUG, SafetyTag.ALWAYS_SAFE, false);
        }

        @Override
        public List<ConfigField> configFields() {
            // The lambdas read and write the field directly, so a change made in the settings
            // screen shows up as probe.sound.
            return List.of(new ConfigField.ToggleField("Sound", () -> sound, v -> sound = v));
        }
    }

    /**
     * Sends a click at an offset of dx, dy from the widget's method_46426 and method_46427 values,
     * e.g. a widget at 40, 100 clicked with 10, 10 goes out as "click 50 110"; returns the
     * fixture's reply text, which callers may check for "handled".
     */
    private static String click(class_339 w, int dx, int dy) {
        return GameFixture.play("click " + (w.method_46426() + dx) + " " + (w.method_46427() + dy));
    }

    @Test
    void theDrawerListsModulesByCategoryAndACardToggleAndItsSettingsAreSaved() throws Exception {
        GameFixture.start();
        class_310 client = GameFixture.client();
        Probe probe = new Probe();
        ModuleRegistry.register(probe);
        VeloDrawerScreen drawer = new VeloDrawerScreen();
        client.method_1507(drawer);
        drawer.testCategory("Debug");
        // The card is found by its message text among the open screen's children; orElseThrow
        // fails the test if no card was built for the probe.
        VeloModuleCard card = client.field_1755.method_25396().stream().filter(c -> c instanceof VeloModuleCard m
                && m.method_25369().getString().equals("Drawer Probe")).map(c -> (VeloModuleCard) c).findFirst().orElseThrow();
        // Other modules of the category may come first: scroll the list down to the probe's card.
        for (int i = 0; i < 20 && !card.field_22764; i++) {
            // Aimed 5 past the card's method_46426 at a fixed 120 with an amount of -3; the loop
            // stops after 20 tries so a card that never shows cannot hang the test.
            GameFixture.play("scroll " + (card.method_46426() + 5) + " 120 -3");
        }
        // Cards fade in one after another; draw until the probe's has appeared.
        String frame = "";
        // At most 40 frames 25 ms apart, about one second; the quoted name marks the card's label
        // as drawn in the render output.
        for (int i = 0; i < 40 && !frame.contains("\"Drawer Probe\""); i++) {
            frame = GameFixture.play("render");
            Thread.sleep(25);
        }
        // The last frame is the failure message, showing what was drawn when the card never
        // appeared.
        assertTrue(frame.contains("\"Drawer Probe\""), frame);

        // The switch is hit 4 in from the card's right edge (method_25368 minus 4) and 6 down, and
        // the fixture must report the click as handled.
        assertTrue(click(card, card.method_25368() - 4, 6).contains("handled"));
        assertTrue(probe.isEnabled(), "the switch turned the module on");

        // A click at 10, 10 lands on the card body, away from the switch, and replaces the drawer
        // with the module's settings screen.
        click(card, 10, 10);
        ModuleConfigScreen settings = assertInstanceOf(ModuleConfigScreen.class, client.field_1755);
        VeloToggle sound = client.field_1755.method_25396().stream().filter(c -> c instanceof VeloToggle t
                && t.method_25369().getString().equals("Sound")).map(c -> (VeloToggle) c).findFirst().orElseThrow();
        click(sound, 5, 5);
        assertFalse(probe.sound, "the setting reached the module");

        GameFixture.play("key escape");
        assertEquals(drawer, client.field_1755, "closing the settings goes back to the drawer");
        // Saving may be deferred, so pending writes are flushed before the active profile is read
        // back.
        VeloProfileManager.flushPending();
        ModuleStateStore.ModuleSnapshot saved = VeloProfileManager.loadByName(VeloProfileManager.activeName())
                .orElseThrow().modules().get("drawer-probe");
        assertTrue(saved.enabled());
        assertEquals(false, saved.fields().get("Sound"), "the change is in the saved profile");
        assertTrue(settings.method_25440().getString().contains("Drawer Probe"));
        client.method_1507(null); // closed again: later tests start with no screen open
    }

    @Test
    void aSixtyCharacterTextSettingStaysWholeInTheSettingsScreen() {
        GameFixture.start();
        class_310 client = GameFixture.client();
        // The first config field of custom-text is taken to be a TextField; the cast fails the
        // test otherwise.
        Module custom = ModuleRegistry.get("custom-text").orElseThrow();
        ConfigField.TextField line = (ConfigField.TextField) ((Configurable) custom).configFields().get(0);
        // The current value is kept and put back at the end, since the module is shared with other
        // tests.
        String before = line.get().get();
        // Exactly sixty characters, the length the test name states.
        String sixty = "XYZ {x} {y} {z} {facing} {time} | {fps} FPS | {ping} ms | ab";
        line.set().accept(sixty);
        client.method_1507(new ModuleConfigScreen(custom, () -> {}));
        // The first class_342 child must hold the whole value; a box that cut it short would
        // return fewer than sixty characters.
        class_342 box = client.field_1755.method_25396().stream().filter(c -> c instanceof class_342)
                .map(c -> (class_342) c).findFirst().orElseThrow();
        assertEquals(sixty, box.method_1882());
        line.set().accept(before);
        client.method_1507(null);
    }

    @Test
    void theXpBarScenePreviewLeavesNoClipBehind() {
        GameFixture.start();
        // A 400 by 300 class_332 is drawn into; an anonymous module with the id xp-bar is enough
        // to reach that preview, placed at 10, 10 with a size of 200 by 120.
        class_332 context = new class_332(400, 300);
        ModuleScenes.drawUnder(context, new AbstractModule("xp-bar", "XP Bar", "test module", ModuleCategory.HUD,
                SafetyTag.ALWAYS_SAFE, false) { }, 10, 10, 200, 120);
        assertNull(context.field_44659.method_70863(), "later drawing is not clipped to the preview");
    }
}
