/*
 * Asks for a file name and a format, then saves the current selection through SchematicIO and
 * closes. The format flag is static, so the last choice carries over to later windows. Picking a
 * format rebuilds the layout, which first reads the field's current text so the typed name
 * survives. The render layer draws the name label with the selection's block count and a note on
 * where the chosen format is saved.
 */
package net.bravovan.velo.client.redstone;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** Save the selection: a name field and the format choice. */
@Environment(EnvType.CLIENT)
public final class SchematicSaveScreen extends VeloWindow {

    private class_342 name;
    /**
     * Static, so it is shared by all instances and kept between openings of the window.
     */
    private static boolean litematic;

    public SchematicSaveScreen() {
        super(class_2561.method_43470("Save Schematic"), 360, 172);
    }

    /** Sets the format choice to Litematica (or back) and rebuilds the layout. */
    public void litematicForTour(boolean on) {
        litematic = on;
        // Rebuilds the layout so the format buttons show the new choice as selected.
        layoutContent();
    }

    @Override
    protected void layoutContent() {
        // Keeps text already typed across rebuilds. Only the first layout gets the default name,
        // "redstone-" followed by a month-day-hour-minute stamp.
        String value = this.name != null ? this.name.method_1882()
                : "redstone-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMdd-HHmm"));
        method_37067();
        this.name = new class_342(this.field_22793, contentX(), contentY() + 14, contentWidth(), 16,
                class_2561.method_43470("Name"));
        this.name.method_1880(64);
        this.name.method_1852(value);
        method_37063(this.name);
        method_48265(this.name);

        // Two columns with an 8-pixel gap. For a content width of 340, half = 166.
        int half = (contentWidth() - 8) / 2;
        method_37063(new VeloButton(contentX(), contentY() + 50, half, 18, class_2561.method_43470(".veloschem (Velo)"),
                b -> {
                    litematic = false;
                    layoutContent();
                }).selected(!litematic));
        method_37063(new VeloButton(contentX() + half + 8, contentY() + 50, half, 18,
                class_2561.method_43470(".litematic (Litematica)"), b -> {
                    litematic = true;
                    layoutContent();
                }).selected(litematic));

        method_37063(new VeloButton(contentX(), contentBottom() - 20, half, 20, class_2561.method_43470("Save"),
                b -> {
                    // The name is read from the field at click time and passed on as typed.
                    SchematicIO.saveSelection(this.name.method_1882(), litematic);
                    requestClose();
                }));
        method_37063(new VeloButton(contentX() + half + 8, contentBottom() - 20, half, 20,
                class_2561.method_43470("Cancel"), b -> requestClose()));
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(this.field_22793, "Name (" + RmState.volume() + " blocks)",
                contentX(), contentY() + 3, VeloUi.muted());
        // The note follows the current format choice and is trimmed to the content width.
        String where = litematic
                ? "Saved to schematics/ - friends without Velo can load it in Litematica"
                : "Saved to schematics/velo - keeps running clocks exactly; listed under Schematics > Velo";
        context.method_25303(this.field_22793, VeloUi.trim(where, contentWidth()),
                contentX(), contentY() + 38, VeloUi.muted());
    }
}
