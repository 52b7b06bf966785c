// Stand-in for the host game's net.minecraft.class_465 (HandledScreen): a screen over a screen handler's slots.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    private final T handler;
    /** x / y: where the panel starts */
    protected int field_2776;
    protected int field_2800;

    protected class_465(T handler, class_2561 title) {
        super(title);
        this.handler = handler;
    }

    /** getScreenHandler() */
    public T method_17577() { return handler; }
}
