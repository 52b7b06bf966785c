// Stand-in for the host game's net.minecraft.class_342 (TextFieldWidget): stored text, limit, placeholder and
// change listener; typed characters and Backspace edit the text at its end; drawing records the shown text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;
    private class_2561 placeholder;
    private boolean drawsBackground = true;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setText(text): cut to the length limit; tells the listener. */
    public void method_1852(String value) {
        String v = value == null ? "" : value;
        text = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (listener != null) listener.accept(text);
    }

    /** getText() */
    public String method_1882() { return text; }
    /** getCursor(): the stand-in edits at the end, so the cursor is there. */
    public int method_1881() { return text.length(); }
    /** The cursor last set with setCursor (stored; the stand-in edits at the end). */
    public int cursorSet = -1;
    /** setCursor(cursor, shiftDown) */
    public void method_1883(int cursor, boolean shift) { cursorSet = cursor; }

    /** drawsBackground() */
    public boolean method_1851() { return drawsBackground; }

    /** setMaxLength(max) */
    public void method_1880(int max) {
        maxLength = max;
        if (text.length() > max) method_1852(text);
    }

    /** setChangedListener(listener) */
    public void method_1863(Consumer<String> changed) { listener = changed; }

    /** setPlaceholder(text) */
    public void method_47404(class_2561 text) { placeholder = text; }

    /** setDrawsBackground(draws) */
    public void method_1858(boolean draws) { drawsBackground = draws; }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_25370() || !field_22763) return false;
        // Any character is appended at the end. The game inserts only valid characters at the
        // cursor, replacing a selection.
        method_1852(text + Character.toString(input.comp_4793()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!method_25370() || !field_22763) return false;
        if (input.comp_4795() == 259 && !text.isEmpty()) { // Backspace
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String shown = text.isEmpty() && placeholder != null ? placeholder.getString() : text;
        context.method_25303(null, shown, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, -1);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, class_2561.method_43470(text));
    }
}
