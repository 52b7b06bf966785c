// Stand-in for the host game's net.minecraft.class_7529: only what the client code names; typed characters, Enter and
// Backspace edit the text at its end; drawing records the shown lines (the placeholder while empty).
package net.minecraft;

/** EditBoxWidget: a multi-line text field. */
public class class_7529 extends class_339 {
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;

    class_7529(int x, int y, int width, int height, class_2561 placeholder) { super(x, y, width, height, placeholder); }

    /** builder() */
    public static Builder method_71507() { return new Builder(); }

    /** setMaxLength(max) */
    public void method_44402(int max) { maxLength = max; }

    /** setText(text) */
    public void method_44400(String value) { text = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    /** getText() */
    public String method_44405() { return text; }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_25370() || !field_22763) return false;
        // Appends at the end, unlike the game's edit box, which inserts at the cursor and replaces
        // a selection.
        method_44400(text + Character.toString(input.comp_4793()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!method_25370() || !field_22763) return false;
        if (input.comp_4795() == 257) method_44400(text + "\n"); // Enter
        else if (input.comp_4795() == 259 && !text.isEmpty()) method_44400(text.substring(0, text.length() - 1)); // Backspace
        else return false;
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String[] lines = (text.isEmpty() ? method_25369().getString() : text).split("\n", -1);
        for (int i = 0; i < lines.length; i++) context.method_25303(null, lines[i], method_46426() + 4, method_46427() + 4 + i * 9, -1);
    }

    @Override
    protected void method_47399(class_6382 builder) { }

    /**
     * showBackground is ignored here.
     */
    public static final class Builder {
        private int x, y;

        /** x(x) */
        public Builder method_71508(int x) { this.x = x; return this; }

        /** y(y) */
        public Builder method_71512(int y) { this.y = y; return this; }

        /** showBackground(show) */
        public Builder method_71513(boolean show) { return this; }

        /** build(font, width, height, placeholder) */
        public class_7529 method_71509(class_327 font, int width, int height, class_2561 placeholder) {
            return new class_7529(x, y, width, height, placeholder);
        }
    }
}
