/*
 * Checks the theme screen's accent swatches, the colour picker and the confirm dialog by driving
 * them through the fixture's render, click and key commands. Positions come either from the
 * rendered frame, which at() parses for drawn texts, or from the widget list, which press()
 * searches by label. Each dialog test checks that closing returns field_1755 to the parent it was
 * given, and whether the callback ran.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.glass.ThemeScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_310;
import net.minecraft.class_339;
import org.junit.jupiter.api.Test;

/** The theme screen and the two small dialogs. */
class DialogsTest {

    /** Where the last frame drew a text: {x, y}. */
    private static int[] at(String frame, String text) {
        // Matches lines of the form text X,Y "label" with the label quoted literally. The first
        // match wins, and a missing text fails with the whole frame in the message.
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text) + "\"").matcher(frame);
        assertTrue(m.find(), text + " not drawn:\n" + frame);
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private static void press(class_310 client, String label) {
        class_339 button = client.field_1755.method_25396().stream().filter(c -> c instanceof class_339 w
                && w.method_25369().getString().equals(label)).map(c -> (class_339) c).findFirst().orElseThrow();
        // Clicks 3 pixels right of and below the position method_46426 and method_46427 give, so
        // the click lands inside the widget's corner.
        GameFixture.play("click " + (button.method_46426() + 3) + " " + (button.method_46427() + 3));
    }

    @Test
    void theThemeChoiceIsSavedToGlassJsonAndReadBackByTheWidgets() throws Exception {
        class_310 client = GameFixture.client();
        GlassPrefs.reset();
        client.method_1507(new ThemeScreen(null));
        String frame = GameFixture.play("render");
        // The swatch row: SWATCHES plus the custom cell across the content width, as the screen lays it out.
        int[] title = at(frame, "Accent colour");
        int[] name = at(frame, "White");
        int x = title[0] - 2;
        // The row's width runs from the title's left edge to the end of the last swatch name,
        // counting six pixels per character plus a 2-pixel margin on each side.
        int w = name[0] + "White".length() * 6 + 2 - x;
        float spacing = (w - 24f) / (GlassPrefs.SWATCHES.length + 1);
        int blue = 6;
        // Cell i's centre sits at x + 12 + spacing * i + spacing / 2. With x = 98 and a spacing of
        // 20, index 6 clicks at 98 + 12 + 120 + 10 = 240, 36 pixels below the title.
        GameFixture.play("click " + Math.round(x + 12 + spacing * blue + spacing / 2f) + " " + (title[1] + 16 + 20));

        assertEquals(GlassPrefs.SWATCHES[blue], JsonParser.parseString(
                Files.readString(VeloPaths.config().resolve("glass.json"))).getAsJsonObject().get("accent").getAsInt());
        assertEquals(GlassPrefs.SWATCHES[blue], ThemeManager.active().accentStart());
        assertEquals(GlassPrefs.SWATCHES[blue], MenuKit.accent(), "the widgets' accent");
        // Reset again so later tests see the default prefs.
        GlassPrefs.reset();
    }

    @Test
    void theColourPickerHandsItsColourBackAndCancelChangesNothing() {
        class_310 client = GameFixture.client();
        ThemeScreen parent = new ThemeScreen(null);
        int[] picked = {0};
        client.method_1507(new VeloColorPickerScreen(parent, "Accent colour", 0xFFFF0000, false, c -> picked[0] = c));
        press(client, "Cancel");
        assertEquals(parent, client.field_1755);
        // picked still holds 0, its starting value, so Cancel never called the callback.
        assertEquals(0, picked[0]);

        VeloColorPickerScreen picker = new VeloColorPickerScreen(parent, "Accent colour", 0xFF336699, false, c -> picked[0] = c);
        client.method_1507(picker);
        press(client, "Done");
        assertEquals(parent, client.field_1755);
        // With nothing changed, Done hands back the colour the picker was opened with.
        assertEquals(0xFF336699, picked[0]);
    }

    @Test
    void theConfirmDialogRunsItsActionOnlyWhenConfirmed() {
        class_310 client = GameFixture.client();
        ThemeScreen parent = new ThemeScreen(null);
        AtomicBoolean done = new AtomicBoolean();
        client.method_1507(new VeloConfirmScreen(parent, "Delete cloak", "Delete it?", "Delete", () -> done.set(true)));
        GameFixture.play("key escape");
        assertEquals(parent, client.field_1755);
        assertFalse(done.get(), "a cancelled dialog changes nothing");

        client.method_1507(new VeloConfirmScreen(parent, "Delete cloak", "Delete it?", "Delete", () -> done.set(true)));
        assertInstanceOf(VeloConfirmScreen.class, client.field_1755);
        press(client, "Delete");
        assertEquals(parent, client.field_1755);
        assertTrue(done.get());
    }
}
