// Stand-in for the host game's net.minecraft.class_370: only what the client code names; no game logic.
package net.minecraft;

public class class_370 {
    public static class class_9037 {
        /** The toast type the client code names. */
        public static final class_9037 field_47588 = new class_9037();
    }

    /** add(manager, type, title, description): the toast is kept in the manager's list. */
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        // Only the text is kept; nothing is drawn.
        manager.shown.add(title.getString() + (description == null ? "" : ": " + description.getString()));
    }
}
