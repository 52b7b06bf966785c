/*
 * Asks for one line of text and passes the trimmed value to a callback: a null return closes the
 * window, and any other return is shown in red under the field while the window stays open.
 * Confirmation comes from the confirm pill or key codes 257 and 335. Pills are rebuilt every
 * render and tested in method_25402, and any edit clears the displayed error.
 */
package net.bravovan.velo.client.gui.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

/** Small themed single-line text prompt. */
@Environment(EnvType.CLIENT)
public final class PackPromptScreen extends VeloWindow {
    private final String message;
    private final String initial;
    private final String confirmLabel;
    private final Function<String, String> onConfirm;
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private class_342 field;
    /**
     * Current text, kept so that a re-layout restores what was typed rather than initial.
     */
    private String value;
    private String error = "";

    /** {@code onConfirm} returns an error message to stay open (displayed inline), or {@code null} to close. */
    public PackPromptScreen(class_437 parent, String title, String message, String initial,
                            String confirmLabel, Function<String, String> onConfirm) {
        super(class_2561.method_43470(title), 300, 136);
        this.message = message;
        this.initial = initial;
        this.value = initial;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        // The field is recreated on every layout and reseeded from value, falling back to initial
        // when value is null.
        method_37067();
        field = new class_342(field_22793, contentX() + 6, contentY() + 20, contentWidth() - 12, 14,
                class_2561.method_43470("Name"));
        field.method_1858(false);
        field.method_1880(64);
        field.method_1852(value != null ? value : initial);
        // Any edit clears the previous error, so an old message doesn't stay beside changed text.
        field.method_1863(v -> {
            value = v;
            error = "";
        });
        method_37063(field);
        method_48265(field);
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        MenuKit.text(context, field_22793, MenuKit.ui(message), x, y, 0xffb3a8a9);
        VeloStyle.drawInputField(context, x, y + 14, contentWidth(), 22, field != null && field.method_25370(), false);
        if (!error.isEmpty()) {
            MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(error, contentWidth())), x, y + 42, 0xffff7a7e);
        }
        // Two equal pills with an 8 px gap; for example, a content width of 288 gives pills 140 px
        // wide.
        int bw = (contentWidth() - 8) / 2;
        int by = contentBottom() - 18;
        hits.add(VeloUi.pill(context, x, by, bw, 18, "Cancel", 0, mouseX, mouseY, this::requestClose));
        hits.add(VeloUi.pill(context, x + bw + 8, by, bw, 18, confirmLabel, 1, mouseX, mouseY, this::confirm));
    }

    private void confirm() {
        // A null value is passed as an empty string, and surrounding spaces are trimmed before the
        // callback sees the text.
        String result = onConfirm.apply(value == null ? "" : value.trim());
        if (result != null) {
            error = result;
        } else {
            requestClose();
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Key codes 257 and 335 confirm exactly as the pill does; any other key goes to super.
        if (input.comp_4795() == 257 || input.comp_4795() == 335) {
            confirm();
            return true;
        }
        return super.method_25404(input);
    }
}
