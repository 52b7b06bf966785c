/*
 * Drives the pause menu through GameFixture's scripted commands. One test joins, presses Escape
 * and checks the rendered frame for each row label and for the first favourite quick toggle's
 * name, then clicks Toggle and expects that module's enabled state to flip. The other test feeds
 * four frames to ClipRecorder, opens the menu, clicks Save clip and polls rendered frames until
 * "Clip saved" appears. Both tests end with "leave" so a later test does not start inside a world.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.gui.title.HotspotButton;
import net.bravovan.velo.client.gui.title.QuickToggles;
import net.bravovan.velo.module.Module;
import net.minecraft.class_310;
import net.minecraft.class_433;
import org.junit.jupiter.api.Test;

/** The restyled pause menu: its rows, quick toggles and Save clip. */
class PauseMenuTest {

    /** Clicks the pause menu's shown hotspot with that label. */
    private static void click(String label) {
        // Picks the first HotspotButton among the open screen's elements whose label matches
        // exactly and whose shown flag field_22764 is set; orElseThrow fails the test if none
        // qualifies, for example when the row is hidden or the label is misspelled.
        HotspotButton button = GameFixture.client().field_1755.method_25396().stream().filter(b -> b instanceof HotspotButton h
                && h.method_25369().getString().equals(label) && h.field_22764).map(b -> (HotspotButton) b).findFirst().orElseThrow();
        // Clicks one pixel in from the values of method_46426 and method_46427, so the click lands
        // inside the button and not on its edge.
        GameFixture.play("click " + (button.method_46426() + 1) + " " + (button.method_46427() + 1));
    }

    @Test
    void thePauseMenuShowsItsRowsAndAQuickToggleFlipsItsModule() {
        // Labels are matched with their surrounding quotes, so a row name that only appears inside
        // a longer drawn string does not count.
        String frame = GameFixture.play("join", "key ESCAPE", "render");
        assertInstanceOf(class_433.class, GameFixture.client().field_1755);
        for (String row : new String[] {"menu.returnToGame", "Store", "Friends", "Report a bug", "Favorites", "Recent", "menu.disconnect"}) {
            assertTrue(frame.contains("\"" + row + "\""), row + " in\n" + frame);
        }
        // getFirst throws if there are no favourites; the test expects the Toggle hotspot to drive
        // this module.
        Module module = QuickToggles.favorites().getFirst();
        assertTrue(frame.contains("\"" + module.displayName() + "\""), "quick toggles: " + frame);

        // The state is read before the click, so the test holds whichever state the module starts
        // in.
        boolean before = module.isEnabled();
        click("Toggle");
        assertNotEquals(before, module.isEnabled(), module.id() + " flipped");
        GameFixture.play("leave");
    }

    @Test
    void saveClipSavesTheRecordedSecondsAsAClip() throws Exception {
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        // Gives the render target a 64 x 36 RGBA8 colour texture, so the recorder has frames to
        // read.
        client.method_1522().colorTexture = new GpuTexture("main", 0, TextureFormat.RGBA8, 64, 36);
        // Turns recording on; the matching call with false below turns it off again.
        ClipRecorder.configure(true, 10, 240, 5, 0.8f);
        // Four frames 120 ms apart give the recorder a short span of footage to save.
        for (int i = 0; i < 4; i++, Thread.sleep(120)) ClipRecorder.onFrameRendered();
        Thread.sleep(300); // the encoder threads finish the last frames
        GameFixture.play("key ESCAPE", "render");
        click("Save clip");
        boolean saved = false;
        // Polls up to 100 times, 50 ms apart (about five seconds), ticking and rendering each
        // round so the client can draw the result.
        for (int i = 0; i < 100 && !saved; i++, Thread.sleep(50)) { // the clip is written off the client thread
            saved = GameFixture.play("tick 1", "render").contains("\"Clip saved\"");
        }
        // Recording is switched off before the assertion, so a failure does not leave it on for
        // later tests.
        ClipRecorder.configure(false, 10, 240, 5, 0.8f);
        assertTrue(saved);
        GameFixture.play("leave");
    }
}
