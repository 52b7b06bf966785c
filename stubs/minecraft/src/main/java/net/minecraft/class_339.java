// Stand-in for the host game's net.minecraft.class_339 (ClickableWidget): stored bounds, message and flags; hands a
// click inside its bounds to onClick and its drawing to renderWidget. No game logic beyond that dispatch.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    protected boolean field_22762;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** renderWidget(DrawContext, mouseX, mouseY, delta) */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** appendClickableNarrations(NarrationMessageBuilder) */
    protected abstract void method_47399(class_6382 builder);

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** onClick(Click, doubled) */
    public void method_25348(class_11909 click, boolean doubled) {}

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Unlike the game's widget, which also requires a valid (by default left) button and plays
        // the click sound before onClick, this stub accepts any button and plays no sound.
        if (!field_22763 || !field_22764 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        method_25348(click, doubled);
        return true;
    }

    /** onDrag(Click, deltaX, deltaY) */
    protected void method_25349(class_11909 click, double dx, double dy) {}

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // Unlike the game, this stub passes a drag from any button to onDrag.
        if (!field_22763 || !field_22764) return false;
        method_25349(click, dx, dy);
        return true;
    }

    @Override
    public boolean method_25405(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759;
    }

    /** getX() / getY() / setX / setY */
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    /** getWidth() / getHeight() / setWidth / setHeight */
    public int method_25368() { return field_22758; }
    public int method_25364() { return field_22759; }
    public void method_25358(int width) { this.field_22758 = width; }
    public void method_53533(int height) { this.field_22759 = height; }
    /** getMessage() / setMessage */
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    /** isHovered() */
    public boolean method_49606() { return field_22762; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }
}
