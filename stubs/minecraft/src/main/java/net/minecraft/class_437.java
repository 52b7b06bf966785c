// Stand-in for the host game's net.minecraft.class_437 (Screen): stored size, title and children; init on open,
// input handed to the children, drawing handed to the drawables. No game logic beyond that dispatch.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_4068, class_364 {
    /** title */
    protected final class_2561 field_22785;
    /** ROTATING_PANORAMA_RENDERER: the title panorama menus draw behind them. */
    public static final class_8519 field_49503 = new class_8519();
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    /** width / height */
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    /** drawables */
    private final List<class_4068> field_33816 = new ArrayList<>();
    private class_364 focusedChild;
    private boolean focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
        this.field_22787 = class_310.method_1551();
        this.field_22793 = field_22787 == null ? null : field_22787.field_1772;
    }

    /** getTitle() */
    public class_2561 method_25440() { return field_22785; }

    /** getTextRenderer() */
    public class_327 method_64506() { return field_22793; }

    /** init(width, height): stores the size, drops the old children and runs init(). */
    public void method_25423(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        if (field_22787 == null) field_22787 = class_310.method_1551();
        if (field_22793 == null && field_22787 != null) field_22793 = field_22787.field_1772;
        method_37067();
        method_25426();
    }

    /** init() */
    protected void method_25426() {}

    /** tick() */
    public void method_25393() {}

    /** removed() */
    public void method_25432() {}

    /** close(): back to no screen. */
    public void method_25419() { field_22787.method_1507(null); }

    /** shouldCloseOnEsc() */
    public boolean method_25422() { return true; }

    /** shouldPause() */
    public boolean method_25421() { return true; }

    /** renderBackground(DrawContext, mouseX, mouseY, delta) */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : List.copyOf(field_33816)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** addDrawableChild(widget) */
    /** renderWithTooltip(DrawContext, mouseX, mouseY, delta): the background, then the screen (the game's frame). */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        // method_25420 draws nothing in this stub, unlike the game's Screen, which darkens or
        // blurs the backdrop behind the screen before its widgets are drawn.
        method_25420(context, mouseX, mouseY, delta);
        method_25394(context, mouseX, mouseY, delta);
    }

    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        field_33816.add(widget);
        children.add(widget);
        return widget;
    }

    /** addSelectableChild(element) */
    protected <T extends class_364> T method_25429(T element) {
        children.add(element);
        return element;
    }

    /** addDrawable(drawable) */
    protected <T extends class_4068> T method_37060(T drawable) {
        field_33816.add(drawable);
        return drawable;
    }

    /** remove(element) */
    protected void method_37066(class_364 element) {
        children.remove(element);
        field_33816.remove(element);
    }

    /** clearChildren() */
    protected void method_37067() {
        children.clear();
        field_33816.clear();
        focusedChild = null;
    }

    /** children() */
    public List<? extends class_364> method_25396() { return children; }

    /** getFocused() / setFocused(element) */
    public class_364 method_25399() { return focusedChild; }

    public void method_25395(class_364 child) {
        if (focusedChild != null && focusedChild != child) focusedChild.method_25365(false);
        focusedChild = child;
        if (child != null) child.method_25365(true);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return focusedChild != null && focusedChild.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        return focusedChild != null && focusedChild.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(x, y) && child.method_25401(x, y, horizontal, vertical)) return true;
        }
        return false;
    }

    /** keyPressed: Escape closes a screen that allows it; other keys go to the focused child. */
    @Override
    public boolean method_25404(class_11908 input) {
        // Only Escape is handled here; unlike the game's Screen, Tab and the arrow keys do not
        // move focus between children in this stub, so they only reach the focused child.
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focusedChild != null && focusedChild.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) {
        return focusedChild != null && focusedChild.method_16803(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return focusedChild != null && focusedChild.method_25400(input);
    }

    @Override
    public boolean method_25405(double x, double y) { return true; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }

    /** setInitialFocus(element) */
    protected void method_48265(class_364 element) { method_25395(element); }
}
