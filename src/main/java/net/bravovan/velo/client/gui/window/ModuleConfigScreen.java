/*
 * Builds the settings window for one module. An Enabled toggle sits fixed at the top, and under it
 * a scroll region holds one widget per config field. Header fields get no widget; they are drawn
 * as muted text. layoutContent rebuilds everything, recording each row's page offset in spots and
 * each header's in headerSpots. Scrolling re-applies those offsets, and the overlay draws the
 * headers relative to the list's page top. A key-bind row captures the next key press and then
 * rebuilds the layout so its label shows the new binding.
 */
package net.bravovan.velo.client.gui.window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloToggle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;

/**
 * A module's settings: one row per {@link ConfigField}, in a scrolling list, with the on/off
 * switch on top. Every change goes straight to the module; closing saves the active profile and
 * runs {@code onDone}.
 */
@Environment(EnvType.CLIENT)
public final class ModuleConfigScreen extends VeloWindow {

    private static final int ROW = 24;

    private final Module module;
    private final Runnable onDone;
    /**
     * headers and headerSpots are parallel lists: entry i of headerSpots is {x, y offset within
     * the page} for header i.
     */
    private final List<String> headers = new ArrayList<>();
    private final List<int[]> headerSpots = new ArrayList<>();
    private VeloScrollRegion list;
    /**
     * Holds one {x, page y} pair per widget row, in the same order the rows were given to
     * list.addRow.
     */
    private int[][] spots = new int[0][];
    /**
     * The page height is the sum of ROW for every widget row and header.
     */
    private int pageHeight;
    /** The key field waiting for a key press, or null. */
    private ConfigField.KeybindField listening;

    public ModuleConfigScreen(Module module, Runnable onDone) {
        super(class_2561.method_43470(module.displayName()), 420, 420);
        this.module = module;
        this.onDone = onDone;
    }

    @Override
    protected void layoutContent() {
        // Children are cleared first because this method runs again after a key is bound, and old
        // widgets would otherwise stay.
        method_37067();
        headers.clear();
        headerSpots.clear();
        int x = contentX();
        int w = contentWidth();
        method_37063(new VeloToggle(x, contentY(), w, class_2561.method_43470("Enabled"),
                module::isEnabled, on -> module.setEnabled(on)));
        // The list starts one ROW plus a 6-pixel gap below the toggle.
        int top = contentY() + ROW + 6;
        list = new VeloScrollRegion(x, top, w, contentBottom() - top);
        // Rows take the region's viewport width, not the full content width.
        int rw = list.viewportWidth();
        List<int[]> at = new ArrayList<>();
        int y = 0;
        List<ConfigField> fields = module instanceof Configurable c ? c.configFields() : List.of();
        // A module that is not Configurable, or that has no fields, gets a single message line at
        // page offset 4.
        if (fields.isEmpty()) {
            headers.add("This module has no settings.");
            headerSpots.add(new int[]{x, 4});
        }
        for (ConfigField field : fields) {
            class_339 row = rowFor(field, rw);
            if (row == null) {
                if (field instanceof ConfigField.HeaderField header) {
                    headers.add(header.label());
                    // A header takes a full ROW slot, with its text 8 pixels down, but adds
                    // nothing to spots, so the widget rows after it shift down.
                    headerSpots.add(new int[]{x, y + 8});
                    y += ROW;
                }
                continue;
            }
            // The row is registered here only for input; the scroll region draws it in renderRows.
            method_25429(row);
            list.addRow(row);
            at.add(new int[]{x, y});
            y += ROW;
        }
        spots = at.toArray(new int[0][]);
        pageHeight = y;
        list.layoutPositioned(spots, pageHeight);
    }

    /** The widget editing one field; null for a header. */
    private class_339 rowFor(ConfigField field, int w) {
        return switch (field) {
            case ConfigField.SliderField s -> new VeloSlider(0, 0, w, 20, s.label(), s.min(), s.max(), s.get(), s.set(),
                    v -> v, s.format());
            case ConfigField.ToggleField t -> new VeloToggle(0, 0, w, class_2561.method_43470(t.label()), t.get(), t.set());
            case ConfigField.ChoiceField c -> new VeloButton(0, 0, w, 20,
                    class_2561.method_43470(c.label() + ": " + c.get().get()), b -> {
                        // Cycles to the next option with wraparound. With options [A, B, C] and
                        // current C, (2 + 1) % 3 = 0 gives A. A value not in the list gives
                        // indexOf -1, so the next option is the first.
                        int i = c.options().indexOf(c.get().get());
                        String next = c.options().get((i + 1) % c.options().size());
                        c.set().accept(next);
                        // The label is updated in place because the layout is not rebuilt after a
                        // choice.
                        b.method_25355(class_2561.method_43470(c.label() + ": " + next));
                    });
            case ConfigField.ColorField c -> new VeloButton(0, 0, w, 20,
                    class_2561.method_43470(c.label() + ": " + String.format(Locale.ROOT, "#%06X", c.get().getAsInt() & 0xFFFFFF)),
                    b -> field_22787.method_1507(new VeloColorPickerScreen(this, c.label(), c.get().getAsInt(),
                            c.includeAlpha(), c.set())));
            case ConfigField.ActionButtonField a -> new VeloButton(0, 0, w, 20, class_2561.method_43470(a.label()),
                    b -> a.action().run());
            case ConfigField.KeybindField k -> new VeloButton(0, 0, w, 20,
                    class_2561.method_43470(k.label() + ": " + k.displayText().get()), b -> {
                        // Arms key capture: the next key press reaches method_25404 instead of the
                        // widgets.
                        listening = k;
                        b.method_25355(class_2561.method_43470(k.label() + ": press a key..."));
                    });
            case ConfigField.TextField t -> {
                class_342 box = new class_342(field_22793, 0, 0, w, 20, class_2561.method_43470(t.label()));
                // A chat line's length (256): the game's default of 32 would cut longer settings.
                box.method_1880(256);
                box.method_1852(t.get().get());
                box.method_47404(VeloUi.placeholder(t.placeholder() == null ? t.label() : t.placeholder()));
                // Each edit is pushed straight to the setter as the text changes.
                box.method_1863(t.set());
                yield box;
            }
            case ConfigField.ChordKeybindField k -> new VeloButton(0, 0, w, 20,
                    class_2561.method_43470(k.label() + ": " + k.get().get().size() + " keys"), b -> k.set().accept(List.of()));
            // null tells layoutContent to treat the field as a header.
            case ConfigField.HeaderField h -> null;
        };
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (listening != null) {
            // Escape clears the binding; any other key becomes it.
            listening.onKeyCodeChosen().accept(input.comp_4795() == 256 ? -1 : input.comp_4795());
            listening = null;
            // The rebuild replaces the "press a key..." label with the field's new display text.
            layoutContent();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The rows are re-positioned only when the region took the scroll, so widget hit areas
        // follow the scrolled page.
        if (list != null && list.scroll(mouseX, mouseY, vertical)) {
            list.layoutPositioned(spots, pageHeight);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
        if (list == null) return;
        list.renderRows(context, mouseX, mouseY, delta);
        list.renderScissorStart(context);
        // Header offsets are added to the page top so headers scroll with the rows. The scissor
        // clips them to the region.
        for (int i = 0; i < headers.size(); i++) {
            context.method_25303(field_22793, headers.get(i), headerSpots.get(i)[0], list.pageTop() + headerSpots.get(i)[1],
                    VeloUi.muted());
        }
        list.renderScissorEnd(context);
        list.renderScrollbarPage(context);
    }

    @Override
    protected void requestClose() {
        // This replaces the base close, so no close hooks run and no screen is set here; onDone
        // decides what follows.
        VeloProfileStore.saveActive();
        onDone.run();
    }
}
