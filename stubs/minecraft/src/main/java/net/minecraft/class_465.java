// Stand-in for the host game's net.minecraft.class_465 (HandledScreen): a screen over a screen handler's slots.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    /** handler */
    protected final T field_2797;
    /** x / y: where the panel starts */
    protected int field_2776;
    protected int field_2800;
    /** backgroundWidth / backgroundHeight */
    protected int field_2792 = 176;
    protected int field_2779 = 166;

    protected class_465(T handler, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    /** getScreenHandler() */
    public T method_17577() { return field_2797; }
}
