/*
 * Tests the widget toolkit on its own objects. VeloScrollRegion lays out, scrolls and clamps a
 * grid of fixed-size rows. VeloDraw queues, batches, clips and captures shapes on a bare 200 x 100
 * draw context. GlassPrefs writes glass.json, and ThemeManager reads the accent back from it. The
 * last test resets the prefs it changed.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import org.junit.jupiter.api.Test;

/** The toolkit's own rules: shapes, the scroll list, the theme read from the glass prefs. */
class ToolkitTest {

    /** A 20x40 list row (stands for a tile). */
    static final class Row extends class_339 {
        /**
         * Both overrides are empty, so only the 20 x 40 size matters to the grid.
         */
        Row() {
            super(0, 0, 20, 40, class_2561.method_43470("row"));
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        }

        @Override
        protected void method_47399(class_6382 builder) {
        }
    }

    @Test
    void scrollingALongListMovesItsRowsAndClampsAtBothEnds() {
        // Ten rows, two abreast: five lines of 40 + 10 gap = 240 px of content in a 100 px viewport.
        VeloScrollRegion list = new VeloScrollRegion(0, 50, 100, 100);
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Row row = new Row();
            rows.add(row);
            list.addRow(row);
        }
        list.layoutGrid(2, 20, 40, 10);
        // The first row starts at the top of the viewport, y 50.
        assertEquals(50, rows.get(0).method_46427());
        // Line tops are 50, 100, 150, 200 and 250; row 9 sits on the fifth line at 250, past the
        // viewport's end at 150.
        assertFalse(rows.get(9).field_22764, "the last line is below the viewport");

        // x 150 lies beyond the 100 px wide list, so the wheel is not taken and scroll returns
        // false.
        assertFalse(list.scroll(150, 60, -1), "a wheel outside the list is not taken");
        // The test runs layoutGrid again before reading positions so the rows reflect the new
        // offset.
        assertTrue(list.scroll(10, 60, -2));
        list.layoutGrid(2, 20, 40, 10);
        // Two notches moving 48 px means 24 px per notch.
        assertEquals(50 - 48, rows.get(0).method_46427(), "two notches move 48 px");

        assertTrue(list.scroll(10, 60, -100));
        list.layoutGrid(2, 20, 40, 10);
        // The furthest scroll is 240 - 100 = 140, so an overshoot stops with the page top at 50 -
        // 140 = -90.
        assertEquals(50 - 140, list.pageTop(), "clamped at the bottom: content 240 - viewport 100");
        // At the bottom, row 9's line is at 250 - 140 = 110, inside the viewport, while row 0 at
        // -90 is above it.
        assertTrue(rows.get(9).field_22764);
        assertFalse(rows.get(0).field_22764);

        assertTrue(list.scroll(10, 60, 100));
        list.layoutGrid(2, 20, 40, 10);
        assertEquals(50, list.pageTop(), "clamped at the top");
    }

    @Test
    void shapesAreQueuedBatchedAndDroppedOutsideTheScissor() {
        class_332 context = new class_332(200, 100);
        // Outside a batch, each shape becomes its own element.
        VeloDraw.fillRounded(context, 10, 10, 50, 20, 6, 0xFF336699);
        assertEquals(1, context.field_59826.elements().size());

        VeloDraw.beginBatch();
        VeloDraw.fillCircle(context, 20, 20, 5, 0xFFFFFFFF);
        VeloDraw.line(context, 0, 0, 30, 30, 2, 0xFFFFFFFF);
        VeloDraw.endBatch(context);
        // A circle and a line in one batch add a single element, bringing the total to two.
        assertEquals(2, context.field_59826.elements().size(), "a batch is one element");

        // The rounded shape below lies wholly outside this scissor area, so nothing is queued for
        // it.
        context.method_44379(100, 50, 150, 90);
        VeloDraw.fillRounded(context, 10, 10, 20, 20, 4, 0xFFFFFFFF);
        context.method_44380();
        assertEquals(2, context.field_59826.elements().size(), "outside the scissor nothing is queued");

        List<Integer> captured = new ArrayList<>();
        // While a capture callback is set, shapes are handed to it with their quad count and are
        // not queued; passing null ends the capture.
        VeloDraw.capture((xy, colors, count) -> captured.add(count), 0.45F, 2.0F);
        VeloDraw.strokeRect(context, 0, 0, 10, 10, 0xFFFFFFFF);
        VeloDraw.capture(null, 0.5F);
        assertEquals(List.of(4), captured, "a captured outline is four quads, not drawn");
        assertEquals(2, context.field_59826.elements().size());
    }

    @Test
    void theAccentChosenIsSavedToGlassJsonAndReadBackByTheTheme() throws Exception {
        GlassPrefs.setAccent(0xFF4C9AFF);
        // 140 is above the 0-100 range, so glass.json must hold the clamped value 100.
        GlassPrefs.setCorners(140);
        JsonObject saved = JsonParser.parseString(Files.readString(VeloPaths.config().resolve("glass.json"))).getAsJsonObject();
        assertEquals(0xFF4C9AFF, saved.get("accent").getAsInt());
        assertEquals(100, saved.get("corners").getAsInt(), "corners are kept within 0-100");

        assertEquals(0xFF4C9AFF, ThemeManager.active().accentStart());
        // onAccent picks the text colour from how light the accent is: this blue gives white, and
        // the yellow below gives near-black.
        assertEquals(0xFFFFFFFF, ThemeManager.active().onAccent(), "white text on a dark accent");
        GlassPrefs.setAccent(0xFFFFC93D);
        assertEquals(0xFF141416, ThemeManager.active().onAccent(), "dark text on a pale accent");
        // Reset so that later tests see the default glass prefs.
        GlassPrefs.reset();
    }
}
